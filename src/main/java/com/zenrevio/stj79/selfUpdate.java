/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenrevio.stj79;

public class selfUpdate {
}

/*
 * Force-upgrade field of a package header, from code -00 or -01, else _invalid.
 */
package com.zenrevio.stj79.Protocol_PACKAGE;

public enum ForceUpgradeFlag {
    _invalid,
    _00,
    _01
}

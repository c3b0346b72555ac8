/*
 * Firmware count a package header declares, from 1 to 11, or _invalid.
 */
package com.zenrevio.stj79.Protocol_PACKAGE;

public enum FirmCountFlag {
    _invalid,
    _01,
    _02,
    _03,
    _04,
    _05,
    _06,
    _07,
    _08,
    _09,
    _10,
    _11
}

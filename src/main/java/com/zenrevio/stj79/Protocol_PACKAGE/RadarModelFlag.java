/*
 * Radar model decoded from header codes -01 to -04, or _invalid.
 */
package com.zenrevio.stj79.Protocol_PACKAGE;

public enum RadarModelFlag {
    _79_3,
    _60_3,
    _79_1,
    _60_1,
    _invalid
}

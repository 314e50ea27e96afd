/*
 * Speed versus accuracy choices for tracking, held as lowercase strings. toString returns the
 * string and equalsStr compares it ignoring case, so "Fast" matches FAST.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackSpeedAccuracyMode implements EnumUtils.StringComparable {
    ACCURATE("accurate"),
    BALANCED("balanced"),
    FAST("fast");

    private final String cval;

    TrackSpeedAccuracyMode(String cval) {
        this.cval = cval;
    }

    @Override
    public String toString() {
        return cval;
    }

    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(cval);
    }
}

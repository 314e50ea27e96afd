/*
 * Values for the motion optimization tracking setting, each a full dotted string that toString
 * returns and equalsStr matches ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackMotionOptimization implements EnumUtils.StringComparable {
    DISABLED("track.motion_optimization.disabled"),
    HISTORY_SHORT("track.motion_optimization.history_short"),
    HISTORY_LONG_ACCURATE("track.motion_optimization.history_long.accurate"),
    HISTORY_LONG_FAST("track.motion_optimization.history_long.fast");

    private final String cval;

    TrackMotionOptimization(String cval) {
        this.cval = cval;
    }

    @Override
    public String toString() {
        return cval;
    }

    /**
     * Matches only the whole dotted value: "track.motion_optimization.history_short" matches
     * HISTORY_SHORT, but neither the bare "history_short" nor the constant name does.
     */
    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(cval);
    }
}

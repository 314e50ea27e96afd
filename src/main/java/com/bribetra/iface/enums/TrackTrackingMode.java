/*
 * Tracking modes held as full dotted strings. toString returns the string and equalsStr matches it
 * ignoring case, so the short form "liveness_dot" on its own matches neither constant.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackTrackingMode implements EnumUtils.StringComparable {
    OBJECT_TRACKING("track.tracking_mode.object_tracking"),
    LIVENESS_DOT("track.tracking_mode.liveness_dot"),;

    private final String cval;

    TrackTrackingMode(String cval) {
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

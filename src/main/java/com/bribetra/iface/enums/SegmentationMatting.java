/*
 * Maps two matting settings to string values. toString returns the value and equalsStr matches it
 * ignoring case, so "MATTING_GLOBAL" matches GLOBAL but "GLOBAL" alone does not.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum SegmentationMatting implements EnumUtils.StringComparable {
    OFF("matting_off"),
    GLOBAL("matting_global");

    private final String str;

    SegmentationMatting(String s) {
        str = s;
    }

    @Override
    public String toString() {
        return str;
    }

    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(str);
    }
}

/*
 * Five face detection modes, each carrying a lowercase token such as "fast_e1". toString returns
 * the token, and equalsStr compares against it ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FacedetSpeedAccuracyMode implements EnumUtils.StringComparable  {
    ACCURATE           ("accurate"), 
    BALANCED           ("balanced"), 
    FAST               ("fast"),
    FAST_E1            ("fast_e1"),
    ACCURATE_SERVER    ("accurate_server");
    
    private final String cval;
    
    private FacedetSpeedAccuracyMode(String str) {
        this.cval = str;
    }

    @Override
    public String toString() {
        return this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
        // "fast" matches only FAST and not FAST_E1, since the comparison covers the whole string.
        return id.equalsIgnoreCase(this.cval);  
    }
}

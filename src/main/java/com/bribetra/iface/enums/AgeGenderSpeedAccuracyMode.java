/*
 * Maps two speed/accuracy choices to lowercase text tokens. toString returns the token, and
 * equalsStr matches it ignoring case, so the uppercase constant name also matches.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum AgeGenderSpeedAccuracyMode implements EnumUtils.StringComparable  {
    ACCURATE                   ("accurate"), 
    FAST                       ("fast");
    
    private final String cval;
    
    private AgeGenderSpeedAccuracyMode(String str) {
        this.cval = str;
    }

    @Override
    public String toString() {
        return this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
        // Throws NullPointerException when id is null, because the call is made on the argument.
        return id.equalsIgnoreCase(this.cval);  
    }
}

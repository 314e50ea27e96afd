/*
 * Four template extraction modes, each carrying a lowercase text token. toString returns the
 * token, and equalsStr matches it ignoring case, so the constant name also matches.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceTemplateExtractionSpeedAccuracyMode implements EnumUtils.StringComparable {
    ACCURATE                   ("accurate"), 
    BALANCED                   ("balanced"), 
    FAST                       ("fast"),
    ACCURATE_SERVER            ("accurate_server");
    
    private final String str;
    
    private FaceTemplateExtractionSpeedAccuracyMode(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return this.str;
    }

    @Override
    public boolean equalsStr(String id) {
        // Requires the whole token: "accurate" matches ACCURATE but not ACCURATE_SERVER. A null id
        // throws NullPointerException.
        return id.equalsIgnoreCase(this.str);  
    }
}

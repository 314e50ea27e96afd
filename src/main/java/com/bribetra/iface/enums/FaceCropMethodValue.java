/*
 * Carries lowercase text tokens for the same five crop methods named in FaceCropMethod. Each token
 * is its constant name in lowercase, so equalsStr accepts both.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceCropMethodValue implements EnumUtils.StringComparable {
    TOKEN_FRONTAL            ("token_frontal"), 
    FULL_FRONTAL             ("full_frontal"), 
    FULL_FRONTAL_EXTENDED    ("full_frontal_extended"), 
    TOKEN_NOT_FRONTAL        ("token_not_frontal"), 
    TOKEN_FRONTAL_EXTENDED   ("token_frontal_extended");
    
    private final String cval;
    
    private FaceCropMethodValue(String str) {
        this.cval = str;
    }

    @Override
    public String toString() {
        return this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
        // Throws NullPointerException for a null id. Otherwise a match needs the full token, not a
        // prefix.
        return id.equalsIgnoreCase(this.cval);  
    }

}

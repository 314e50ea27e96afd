/*
 * A two-state flag with NOT_OK as 0 and OK as 1. equalsInt compares the number, and equalsStr
 * compares the constant name ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceAttributeDependenciesStatus implements EnumUtils.IHasNativeValue ,EnumUtils.IntComparable, EnumUtils.StringComparable {  
    NOT_OK     (0),
    OK         (1);
    
    
            
    private final int cval;

    private FaceAttributeDependenciesStatus(int c) {
        this.cval = c;
    }
    
    @Override
    public boolean equalsInt(int id) {
        return id == this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
        // Matches "ok" or "OK" but not "1". A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
    
    @Override
    public final int getNativeValue() {
        return this.cval;
    }
}

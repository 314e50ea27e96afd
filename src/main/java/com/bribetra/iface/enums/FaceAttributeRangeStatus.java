/*
 * Three outcomes numbered -1, 0 and 1 in ascending order, so the sign of the native value
 * separates TOO_LOW, IN_RANGE and TOO_HIGH. equalsInt matches the number, and equalsStr matches
 * the constant name.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceAttributeRangeStatus implements EnumUtils.IHasNativeValue ,EnumUtils.IntComparable, EnumUtils.StringComparable {       
    TOO_LOW         (-1),
    IN_RANGE        (0),
    TOO_HIGH        (1);
    
    
            
    private final int cval;

    private FaceAttributeRangeStatus(int c) {
        this.cval = c;
    }
    
    @Override
    public boolean equalsInt(int id) {
        return id == this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
        // Accepts "in_range" but not "0". A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
    
    @Override
    public final int getNativeValue() {
        return this.cval;
    }
}

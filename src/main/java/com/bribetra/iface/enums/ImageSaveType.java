/*
 * Numbers four image file formats 0 to 3 in declaration order, so each native value equals its
 * ordinal. equalsInt matches the number, and equalsStr matches the name ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum ImageSaveType implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
                             
    BMP                        (0),
    JPG                        (1),
    PNG                        (2),
    TIFF                       (3);
        
    private final int cval;

    private ImageSaveType(int c) {
        this.cval = c;
    }
    
    @Override
    public final int getNativeValue() {
        return this.cval;
    }

    @Override
    public boolean equalsInt(int id) {
     return id == this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
         // Accepts "png" for PNG but not an extension with a dot, such as ".png". A null id throws
         // NullPointerException.
         return id.equalsIgnoreCase(this.name());  
    }
}

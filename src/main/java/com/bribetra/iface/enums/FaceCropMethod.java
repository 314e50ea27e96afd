/*
 * Numbers five crop methods 0 to 4 in declaration order. FaceCropMethodValue declares the same
 * five names in the same order with text tokens instead of numbers. equalsInt matches the number,
 * and equalsStr matches the name ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceCropMethod  implements EnumUtils.IHasNativeValue,EnumUtils.IntComparable, EnumUtils.StringComparable {
    TOKEN_FRONTAL            (0),
    FULL_FRONTAL             (1),
    FULL_FRONTAL_EXTENDED    (2),
    TOKEN_NOT_FRONTAL        (3),
    TOKEN_FRONTAL_EXTENDED   (4);
  
    private final int cval;

    private FaceCropMethod(int c) {
        this.cval = c;
    }

    @Override
    public int getNativeValue() {
        return this.cval;
    }

    @Override
    public boolean equalsInt(int id) {
         return id == this.cval;
    }

    @Override
    public boolean equalsStr(String id) {
         return id.equalsIgnoreCase(this.name());  
    }
}

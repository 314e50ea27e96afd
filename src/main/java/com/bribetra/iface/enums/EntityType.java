/*
 * Gives six entity kinds the numbers 0 to 5 in declaration order, so each native value equals its
 * ordinal. equalsInt matches that number, while equalsStr matches the constant name ignoring case.
 * For example, equalsStr("face") is true for FACE, but equalsStr("1") is false.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum EntityType implements EnumUtils.IHasNativeValue,EnumUtils.IntComparable, EnumUtils.StringComparable {
    FACE_HANDLER               (0),
    FACE                       (1),
    PEDESTRIAN_HANDLER         (2),
    PEDESTRIAN                 (3),
    OBJECT_HANDLER             (4),
    OBJECT                     (5);
  
    private final int cval;

    private EntityType(int c) {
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
         // Compares against name() and not against cval. A null id throws NullPointerException.
         return id.equalsIgnoreCase(this.name());  
    }
}

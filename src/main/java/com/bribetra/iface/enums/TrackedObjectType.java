/*
 * Kinds of tracked object with native int codes read through getNativeValue. equalsInt tests the
 * code and equalsStr the constant name ignoring case, e.g. "general_rect" or 1 for GENERAL_RECT.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackedObjectType implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    FACE(0),
    GENERAL_RECT(1);

    private final int cval;

    TrackedObjectType(int cval) {
        this.cval = cval;
    }

    @Override
    public int getNativeValue() {
        return cval;
    }

    @Override
    public boolean equalsInt(int id) {
        return id == cval;
    }

    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(name());
    }
}

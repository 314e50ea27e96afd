/*
 * Selects which face of a tracked object is meant, using fixed native int codes 0 to 2. equalsInt
 * matches the code and equalsStr matches the constant name, ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackedObjectFaceType implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    LAST(0),
    LAST_DISCOVERY(1),
    BEST_DISCOVERY(2);

    /**
     * Set explicitly, so reordering the constants would not shift the codes the way ordinal()
     * would.
     */
    private final int cval;

    TrackedObjectFaceType(int cval) {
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

/*
 * Lists segmentation output image kinds with fixed native int codes 0 to 2, compared by code
 * through equalsInt or by constant name, ignoring case, through equalsStr, e.g. "masked" matches
 * MASKED.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum SegmentationImageType implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    MASK(0),
    MASKED(1),
    MASKED_ALPHA(2);

    /**
     * Set explicitly, so reordering the constants would not change the code as it would ordinal().
     */
    private final int cval;

    SegmentationImageType(int cval) {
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

/*
 * Tracked object states with native int codes 0 to 4 in declaration order. equalsInt compares the
 * code and equalsStr the constant name ignoring case, so "lost" and 4 both match LOST.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum TrackedObjectState implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    CLEAN(0),
    TRACKED(1),
    SUSPEND(2),
    COVERED(3),
    LOST(4);

    private final int cval;

    TrackedObjectState(int cval) {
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

    /**
     * Calls equalsIgnoreCase on id, so a null id throws NullPointerException rather than returning
     * false.
     */
    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(name());
    }
}

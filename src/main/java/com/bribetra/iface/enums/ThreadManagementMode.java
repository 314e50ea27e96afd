/*
 * Thread management modes carrying lowercase string values. toString yields the value and
 * equalsStr compares it ignoring case, so "MAX_PARALLEL" also matches, since each name and value
 * differ only in case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum ThreadManagementMode implements EnumUtils.StringComparable {
    SINGLE("single"),
    MAX_PARALLEL("max_parallel"),
    MIN_MEMORY("min_memory");

    private final String str;

    ThreadManagementMode(String s) {
        str = s;
    }

    @Override
    public String toString() {
        return str;
    }

    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(str);
    }
}

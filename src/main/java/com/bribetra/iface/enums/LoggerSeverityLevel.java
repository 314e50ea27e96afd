package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

/**
 * Severity levels from DEBUG at -1 to FATAL at 3, rising in declaration order, so each ordinal is
 * its native value plus one. equalsInt compares the number, and equalsStr compares the name
 * ignoring case.
 */
public enum LoggerSeverityLevel implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    
    DEBUG   (-1),
    INFO    (0),
    WARNING (1),
    ERROR   (2),
    FATAL   (3);

    private final int cval;

    private LoggerSeverityLevel(int c) {
        this.cval = c;
    }
    
    @Override
    public final int getNativeValue() {
        return cval;
    }

    @Override
    public boolean equalsInt(int id) {
        return id == this.cval;
    }

    @Override
    public boolean equalsStr(String id) {        
        // "warning" matches WARNING, but "1" does not. A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
}

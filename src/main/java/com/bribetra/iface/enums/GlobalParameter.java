/*
 * Maps parameter constants to dotted text keys. toString returns the key, and equalsStr compares a
 * string against the key ignoring case, not against the constant name.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum GlobalParameter implements EnumUtils.StringComparable {
    THREAD_NUM                   ("global.thrd.num"), 
    THREAD_MANAGEMENT_MODE       ("global.thrd.management_mode"), 
    GPU_ENABLED                  ("global.gpu.enabled"),
    GPU_DEVICE_ID                ("global.gpu.device_id"),
    MIN_VALID_IMAGE_SIZE         ("global.fd.min_valid_image_size"),
    /**
     * The only key that does not start with "global.".
     */
    GET_LIST_OF_ALL_PARAMS       ("pa.get_list_of_all_params");
    
    private final String str;
    
    private GlobalParameter(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return this.str;
    }

    @Override
    public boolean equalsStr(String id) {
        // equalsStr("GLOBAL.THRD.NUM") is true for THREAD_NUM, but equalsStr("THREAD_NUM") is
        // false, because the dotted key differs from the name. A null id throws
        // NullPointerException.
        return id.equalsIgnoreCase(this.str);  
    }
}

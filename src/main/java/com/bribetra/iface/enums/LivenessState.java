/*
 * Numbers five liveness progress states 0 to 4 in declaration order. The names combine in-progress
 * or finished with enough or not enough. equalsInt compares the number, and equalsStr compares the
 * name ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum LivenessState implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable,EnumUtils.StringComparable  {
    /**
     * NOT_STARTED is 0, so a zero code maps here and not to a finished or in-progress state.
     */
    NOT_STARTED                 (0),
    FINISHED_NOT_ENOUGH         (1),
    FINISHED_ENOUGH             (2),
    INPROGRESS_NOT_ENOUGH       (3),
    INPROGRESS_ENOUGH           (4);
   
    private final int cval;
                            
    private LivenessState(int c) {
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
        // Name based: "finished_enough" matches FINISHED_ENOUGH, but "2" does not.
        return id.equalsIgnoreCase(this.name());  
    }
}

/*
 * Numbers facial landmark points 0 to 22, with UNKNOWN at -1 declared first. equalsInt compares
 * the number, and equalsStr compares the constant name ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceFeatureId implements EnumUtils.IHasNativeValue,EnumUtils.IntComparable,EnumUtils.StringComparable {
    
    /**
     * Because UNKNOWN (-1) comes first, every native value is its ordinal minus one. For example,
     * NOSE_TIP has ordinal 9 and native value 8, so ordinal() cannot stand in for
     * getNativeValue().
     */
    UNKNOWN                    (-1),
    RIGHT_EYE_OUTER_CORNER     (0),
    RIGHT_EYE_CENTRE           (1),
    RIGHT_EYE_INNER_CORNER     (2),
    LEFT_EYE_INNER_CORNER      (3),
    LEFT_EYE_CENTRE            (4),
    LEFT_EYE_OUTER_CORNER      (5),
    NOSE_ROOT                  (6),
    NOSE_RIGHT_BOTTOM          (7),
    NOSE_TIP                   (8),
    NOSE_LEFT_BOTTOM           (9),
    NOSE_BOTTOM                (10),
    MOUTH_RIGHT_CORNER         (11),
    MOUTH_CENTER               (12),
    MOUTH_LEFT_CORNER          (13),
    MOUTH_UPPER_EDGE           (14),
    MOUTH_LOWER_EDGE           (15),
    RIGHT_EYEBROW_OUTER_END    (16),
    RIGHT_EYEBROW_INNER_END    (17),
    LEFT_EYEBROW_INNER_END     (18),
    LEFT_EYEBROW_OUTER_END     (19),
    FACE_RIGHT_EDGE            (20),
    FACE_CHIN_TIP              (21),
    /**
     * The last value is 22, giving 23 numbered points plus UNKNOWN.
     */
    FACE_LEFT_EDGE             (22);    
 
    
    private final int cval;
    
    private FaceFeatureId(int c) {
        this.cval = c;
    }
    
    @Override
    public final int getNativeValue()  {
        return this.cval;
    }
    
    @Override
    public boolean equalsInt(int id) {
        return id == this.cval;
    }
    @Override
    public boolean equalsStr(String id) {
        // "nose_tip" matches NOSE_TIP, but "8" does not. A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
}

/*
 * Lists face attribute identifiers numbered 0 to 40 with no gaps, in declaration order, so
 * getNativeValue always equals ordinal(). Several of these names appear as clause names inside
 * ConditionString expressions. equalsInt matches the number, and equalsStr matches the constant
 * name ignoring case. Adding a constant anywhere except just before LAST_ITEM breaks the match
 * between ordinal and number unless every later value is shifted too.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceAttributeId implements EnumUtils.IHasNativeValue,EnumUtils.IntComparable,EnumUtils.StringComparable  {
   
    SHARPNESS                      (0),
    BRIGHTNESS                     (1),
    CONTRAST                       (2),
    UNIQUE_INTENSITY_LEVELS        (3),
    SHADOW                         (4),
    NOSE_SHADOW                    (5),
    SPECULARITY                    (6),
    EYE_GAZE                       (7),
    EYE_STATUS_R                   (8),
    EYE_STATUS_L                   (9),
    GLASS_STATUS                   (10),
    HEAVY_FRAME                    (11),
    MOUTH_STATUS                   (12),
    BACKGROUND_UNIFORMITY          (13),
    AGE                            (14),
    RED_EYE_R                      (15),
    RED_EYE_L                      (16),
    ROLL                           (17),
    YAW                            (18),
    PITCH                          (19),
    GENDER                         (20),
    SEGMENTATION_MASK              (21),
    CROP                           (22),
    TEMPLATE                       (23),
    EYE_DISTANCE                   (24),
    FACE_CONFIDENCE                (25),
    FACE_VERIFICATION_CONFIDENCE   (26),
    FACE_RELATIVE_AREA             (27),
    FACE_RELATIVE_AREA_IN_IMAGE    (28),
    /**
     * ROLL_ANGLE, PITCH_ANGLE and YAW_ANGLE are separate identifiers from ROLL, YAW and PITCH (17
     * to 19), and each has its own number.
     */
    ROLL_ANGLE                     (29),
    PITCH_ANGLE                    (30),
    YAW_ANGLE                      (31),
    FACE_SIZE                      (32),
    PASSIVE_LIVENESS               (33),
    /**
     * These five _RAW names are the ones used by
     * ConditionString.IFACE_CONDITIONS_PASSIVE_LIVENESS.
     */
    BRIGHTNESS_RAW                 (34),
    CONTRAST_RAW                   (35),
    SHADOW_RAW                     (36),
    SHARPNESS_RAW                  (37),
    UNIQUE_INTENSITY_LEVELS_RAW    (38),
    MASK                           (39),
    /**
     * Its value, 40, equals the number of constants declared before it.
     */
    LAST_ITEM                      (40); 
    
    private final int cval;

    private FaceAttributeId(int c) {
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
        // Name based: "yaw" matches YAW but "18" does not. A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
}

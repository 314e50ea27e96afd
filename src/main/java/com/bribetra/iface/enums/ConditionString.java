/*
 * Holds named condition expressions as single strings. Each expression is made of clauses joined
 * by "&&", and each clause pairs an attribute name with two numbers in angle brackets, the smaller
 * first. The attribute names are spelled like FaceAttributeId constants. toString returns the
 * whole expression, and equalsStr compares a given string against the whole expression ignoring
 * case. Several constants carry identical text, so matching by string cannot tell them apart.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum ConditionString implements EnumUtils.StringComparable {
    /**
     * The widest set, with nineteen clauses. Any new clause must keep the NAME:<low;high> shape
     * and be joined with "&&" and no spaces, because equalsStr compares text exactly apart from
     * case.
     */
    IFACE_CONDITIONS_ICAO_ALL                       ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"
                                                    + "&&SHARPNESS:<0;10000>"
                                                    + "&&BRIGHTNESS:<-5000;5000>"
                                                    + "&&CONTRAST:<-5000;5000>"
                                                    + "&&UNIQUE_INTENSITY_LEVELS:<0;10000>"
                                                    + "&&SHADOW:<-200;10000>"
                                                    + "&&NOSE_SHADOW:<-80;10000>"
                                                    + "&&SPECULARITY:<-100;10000>"
                                                    + "&&HEAVY_FRAME:<-10000;300>"
                                                    + "&&MOUTH_STATUS:<0;10000>"
                                                    + "&&BACKGROUND_UNIFORMITY:<-4000;10000>"
                                                    + "&&ROLL:<-5000;5000>"
                                                    + "&&EYE_STATUS_R:<0;10000>"
                                                    + "&&EYE_STATUS_L:<0;10000>"
                                                    + "&&RED_EYE_R:<-10000;0>"
                                                    + "&&RED_EYE_L:<-10000;0>"
                                                    + "&&EYE_GAZE:<-400;10000>"), 
    /**
     * Its clauses are a subset of IFACE_CONDITIONS_ICAO_ALL with the same bounds. It leaves out
     * NOSE_SHADOW, HEAVY_FRAME, BACKGROUND_UNIFORMITY, both RED_EYE clauses and EYE_GAZE.
     */
    IFACE_CONDITIONS_ICAO_TINY                      ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"
                                                    + "&&SHARPNESS:<0;10000>"
                                                    + "&&BRIGHTNESS:<-5000;5000>"
                                                    + "&&CONTRAST:<-5000;5000>"
                                                    + "&&UNIQUE_INTENSITY_LEVELS:<0;10000>"
                                                    + "&&SHADOW:<-200;10000>"
                                                    + "&&SPECULARITY:<-100;10000>"
                                                    + "&&MOUTH_STATUS:<0;10000>"
                                                    + "&&ROLL:<-5000;5000>"
                                                    + "&&EYE_STATUS_R:<0;10000>"
                                                    + "&&EYE_STATUS_L:<0;10000>"),
    /**
     * Uses only the _RAW attribute names, and several of its bounds, such as 230400, lie outside
     * the -10000 to 10000 span that every other constant here stays within.
     */
    IFACE_CONDITIONS_PASSIVE_LIVENESS               ("BRIGHTNESS_RAW:<25600;230400>"
                                                    + "&&CONTRAST_RAW:<18000;96000>"
                                                    + "&&SHADOW_RAW:<0;119000>"
                                                    + "&&SHARPNESS_RAW:<18200;1000000000>"
                                                    + "&&UNIQUE_INTENSITY_LEVELS_RAW:<166;1000000000>"),
    /**
     * IFACE_CONDITIONS_TEMPLATE_EXTRACTION, IFACE_CONDITIONS_AGE and IFACE_CONDITIONS_FACE_SIZE
     * carry exactly the same one-clause text. Editing one of them does not change the others.
     */
    IFACE_CONDITIONS_TEMPLATE_EXTRACTION            ("FACE_CONFIDENCE:<600;10000>"),
    IFACE_CONDITIONS_AGE                            ("FACE_CONFIDENCE:<600;10000>"),
    /**
     * IFACE_CONDITIONS_GENDER, IFACE_CONDITIONS_GLASS_STATUS, IFACE_CONDITIONS_SEGMENTATION_MASK
     * and IFACE_CONDITIONS_CROP share this same three-clause text.
     */
    IFACE_CONDITIONS_GENDER                         ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"),
    IFACE_CONDITIONS_GLASS_STATUS                   ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"),
    IFACE_CONDITIONS_SEGMENTATION_MASK              ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"),
    IFACE_CONDITIONS_CROP                           ("FACE_CONFIDENCE:<600;10000>"
                                                    + "&&YAW:<-5100;5000>"
                                                    + "&&PITCH:<-5500;4500>"),
    IFACE_CONDITIONS_FACE_SIZE                      ("FACE_CONFIDENCE:<600;10000>");

    
    
    /**
     * The complete expression built by concatenating the literals when the class loads. Both
     * toString and equalsStr read it.
     */
    private final String str;
    
    private ConditionString(String str) {
        this.str = str;
    }

    @Override
    public boolean equalsStr(String id) {
        // A single clause such as "YAW:<-5100;5000>" never matches a multi-clause constant,
        // because the whole text must be equal. For the shared texts, more than one constant
        // returns true. A null id throws NullPointerException.
        return id.equalsIgnoreCase(this.str);  
    }

    
    @Override
    public String toString() {
        // Returns the condition text rather than the constant name, so string concatenation and
        // String.valueOf yield the expression. Use name() to get the identifier.
        return this.str;
    }
}

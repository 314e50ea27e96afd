/*
 * Names the configuration keys as enum constants, each carrying a dotted string key that toString
 * returns and equalsStr matches. The constant name and the key differ, so code that turns text
 * into a constant has to go through equalsStr or toString rather than name() or valueOf. Keys
 * sharing a leading prefix are declared together, and the comments below mark the tracking, object
 * counter and pedestrian groups.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

/**
 * Implements StringComparable so a caller can test a text key against a constant whatever the
 * letter case of that text.
 */
public enum Parameter implements EnumUtils.StringComparable {
    FACEDET_SPEED_ACCURACY_MODE("fd.speed_accuracy_mode"),
    FACEDET_CONFIDENCE_THRESHOLD("fd.face_confidence_threshold"),
    MIN_VALID_FACE_SIZE("fd.min_valid_face_size"),
    FACETMPLEXT_SPEED_ACCURACY_MODE("fte.speed_accuracy_mode"),
    AGEGENDER_SPEED_ACCURACY_MODE("ag.speed_accuracy_mode"),
    BACKGROUND_COLOR("img.background_color"),
    GET_LIST_OF_ALL_PARAMS("pa.get_list_of_all_params"),
    FACE_CROP_FULLFRONTAL_EXTENDED_SCALE("img.face_crop_full_frontal_extended_scale"),
    FACE_CROP_TOKEN_FRONTAL_EXTENDED_SCALE("img.face_crop_token_frontal_extended_scale"),
    SEGMENTATION_MATTING_TYPE("hss.matting_type"),
    FACE_DET_MAX_IMAGE_SIZE("fd.max_image_size"),
    FACE_ATTRIBUTE_COND_SHARPNESS("faceattr.condition.sharpness"),
    FACE_ATTRIBUTE_COND_BRIGHTNESS("faceattr.condition.brightness"),
    FACE_ATTRIBUTE_COND_CONTRAST("faceattr.condition.contrast"),
    FACE_ATTRIBUTE_COND_UNIQUE_INTENSITY_LEVELS("faceattr.condition.unique_intensity_level"),
    FACE_ATTRIBUTE_COND_SHADOW("faceattr.condition.shadow"),
    FACE_ATTRIBUTE_COND_NOSE_SHADOW("faceattr.condition.nose_shadow"),
    FACE_ATTRIBUTE_COND_SPECULARITY("faceattr.condition.specularity"),
    FACE_ATTRIBUTE_COND_EYE_GAZE("faceattr.condition.eye_gaze"),
    FACE_ATTRIBUTE_COND_EYE_STATUS_R("faceattr.condition.eye_status_r"),
    FACE_ATTRIBUTE_COND_EYE_STATUS_L("faceattr.condition.eye_status_l"),
    FACE_ATTRIBUTE_COND_GLASS_STATUS("faceattr.condition.glass_status"),
    FACE_ATTRIBUTE_COND_HEAVY_FRAME("faceattr.condition.heavy_frame"),
    FACE_ATTRIBUTE_COND_MOUTH_STATUS("faceattr.condition.mouth_status"),
    FACE_ATTRIBUTE_COND_BACKGROUND_UNIFORMITY("faceattr.condition.background_uniformity"),
    FACE_ATTRIBUTE_COND_AGE("faceattr.condition.age"),
    FACE_ATTRIBUTE_COND_RED_EYE_R("faceattr.condition.red_eye_r"),
    FACE_ATTRIBUTE_COND_RED_EYE_L("faceattr.condition.red_eye_l"),
    FACE_ATTRIBUTE_COND_ROLL("faceattr.condition.roll"),
    FACE_ATTRIBUTE_COND_YAW("faceattr.condition.yaw"),
    FACE_ATTRIBUTE_COND_PITCH("faceattr.condition.pitch"),
    FACE_ATTRIBUTE_COND_ROLL_ANGLE("faceattr.condition.roll_angle"),
    FACE_ATTRIBUTE_COND_PITCH_ANGLE("faceattr.condition.pitch_angle"),
    FACE_ATTRIBUTE_COND_YAW_ANGLE("faceattr.condition.yaw_angle"),
    FACE_ATTRIBUTE_COND_GENDER("faceattr.condition.gender"),
    FACE_ATTRIBUTE_COND_SEGMENTATION_MASK("faceattr.condition.segmentation_mask"),
    FACE_ATTRIBUTE_COND_CROP("faceattr.condition.crop"),
    FACE_ATTRIBUTE_COND_TEMPLATE("faceattr.condition.template"),
    FACE_ATTRIBUTE_COND_EYE_DISTANCE("faceattr.condition.eye_distance"),
    FACE_ATTRIBUTE_COND_FACE_CONFIDENCE("faceattr.condition.face_confidence"),
    FACE_ATTRIBUTE_COND_FACE_SIZE("faceattr.condition.face_size"),
    FACE_ATTRIBUTE_COND_PASSIVE_LIVENESS("faceattr.condition.passive_liveness"),
    FACE_ATTRIBUTE_COND_BRIGHTNESS_RAW("faceattr.condition.brightness_raw"),
    FACE_ATTRIBUTE_COND_CONTRAST_RAW("faceattr.condition.contrast_raw"),
    FACE_ATTRIBUTE_COND_SHADOW_RAW("faceattr.condition.shadow_raw"),
    FACE_ATTRIBUTE_COND_SHARPNESS_RAW("faceattr.condition.sharpness_raw"),
    FACE_ATTRIBUTE_COND_UNIQUE_INTENSITY_LEVELS_RAW("faceattr.condition.unique_intensity_levels_raw"),

    // Tracking parameters
    TRACK_MIN_FACE_SIZE("track.fd.min_face_size"),
    TRACK_MAX_FACE_SIZE("track.fd.max_face_size"),
    TRACK_FACE_DISCOVERY_FREQUENCE_MS("track.fd.discovery_frequence_ms"),
    TRACK_DEEP_TRACK("track.deep_track"),
    TRACK_MOTION_OPTIMIZATION("track.motion_optimization"),
    TRACK_TRACKING_MODE("track.tracking_mode"),
    TRACK_MIN_DOT_POSITION_COUNT("track.min_liveness_dot_positions"),
    TRACK_SPEED_ACCURACY_MODE("track.speed_accuracy_mode"),

    // Object counter parameters
    COUNT_CONFIDENCE_THRESHOLD("oc.face_confidence_threshold"),
    COUNT_REDETECT_TIME_DELTA("oc.time_delta"),
    COUNT_MATCH_THRESHOLD("oc.face_match_threshold"),
    COUNT_TEMPLATE_MERGE("oc.template_merge"),
    COUNT_REQUIRE_MOVEMENT("oc.require_movement"),

    // Pedestrian parameters
    MIN_VALID_PEDESTRIAN_SIZE("pd.min_valid_pedestrian_size"),
    PEDESTRIAN_DET_CONFIDENCE_THRESHOLD("pd.pedestrian_confidence_threshold"),
    PEDESTRIAN_DET_MAX_IMAGE_SIZE("pd.max_image_size"),

    /**
     * Declared last and outside the marked groups, even though its key has the same prefix as the
     * first few constants. Its position only affects ordinal() and the order of values(), not its
     * key.
     */
    FACE_CROP_METHOD("fd.face_crop_method");

    /**
     * The key used as this constant's text form, fixed at construction so each constant stands for
     * exactly one key.
     */
    private final String str;

    Parameter(String s) {
        str = s;
    }

    /**
     * Returns the dotted key instead of the constant name, so concatenation or logging of
     * FACE_DET_MAX_IMAGE_SIZE yields "fd.max_image_size".
     */
    @Override
    public String toString() {
        return str;
    }

    /**
     * Compares the key without regard to case, not the constant name. For MIN_VALID_FACE_SIZE,
     * "FD.Min_Valid_Face_Size" gives true but "MIN_VALID_FACE_SIZE" gives false. A null id throws
     * NullPointerException, because the call is made on id.
     */
    @Override
    public boolean equalsStr(String id) {
        return id.equalsIgnoreCase(str);
    }
}

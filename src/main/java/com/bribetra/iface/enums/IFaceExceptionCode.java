/*
 * Numbers error codes by category. OK is 0 and UNKNOWN is -1. Codes 101 to 199 are the generic
 * code of each category, and the specific codes of a category sit in their own hundreds block.
 * getNativeValue returns the number, equalsInt compares it, and equalsStr compares the constant
 * name ignoring case. The numbers have gaps, so ordinal() cannot replace getNativeValue().
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum IFaceExceptionCode implements EnumUtils.IHasNativeValue, EnumUtils.IntComparable, EnumUtils.StringComparable {
    
    /// <summary>
    /// GENERAL
    /// </summary>
    UNKNOWN                             (-1),
    /**
     * Zero is the only non-error value. Every other constant except UNKNOWN is positive.
     */
    OK                                  (0),
    /**
     * Each generic code 10N pairs with the specific block N00 to N99. For example, PARAM_GENERIC
     * is 104 and its specific codes are 401 to 419, while TRACKING_GENERIC is 110 and its specific
     * codes are 1001 and 1002.
     */
    GENERIC                             (101),
    MEMORY_GENERIC                      (102),
    INIT_GENERIC                        (103),
    PARAM_GENERIC                       (104),
    IO_GENERIC                          (105),
    LICENSE_INTEGRATION_GENERIC         (106),
    /**
     * No code 107 and no 7xx block are declared, so ALGORITHM_GENERIC is 108 with specific codes
     * in 8xx.
     */
    ALGORITHM_GENERIC                   (108),
    VERIFICATION_GENERIC                (109),
    TRACKING_GENERIC                    (110),
    LIVENESS_GENERIC                    (111),
    /**
     * OTHER_GENERIC is 199, and its specific codes start at 9901 rather than following the 10N
     * pattern.
     */
    OTHER_GENERIC                       (199),
    
    /// <summary>
    /// MEMORY
    /// </summary>    
    MEMORY_READ_FROM_NULL               (201),

    /// <summary>
    /// INIT
    /// </summary>    
    INIT_ENTITY                         (301),
    INIT_SOLVER                         (302),
    INIT_CASCADE                        (303),
    INIT_NUM_FACES                      (304),
    INIT_OBJECT_HANDLER                 (305),

    /// <summary>
    /// PARAM
    /// </summary>    
    PARAM_FACE_HANDLER                  (401),
    PARAM_FACE                          (402),
    PARAM_FEATURE                       (403),
    PARAM_IMAGE_FORMAT                  (404),
    /**
     * 405 is not declared, so PARAM_FACE_SIZE is 406.
     */
    PARAM_FACE_SIZE                     (406),
    PARAM_USER                          (407),
    PARAM_NORM                          (408),
    PARAM_OUT_OF_IMAGE                  (409),
    PARAM_INDEX_OUT                     (410),
    PARAM_BUFFER_SIZE                   (411),
    PARAM_READ_ONLY                     (412),
    PARAM_NO_SCORE                      (413),
    PARAM_CONDITION_SYNTAX              (414),
    PARAM_GPU_DEVICE_NOT_AVAILABLE      (415),
    PARAM_INVALID_PARAM_VALUE           (416),
    PARAM_NOT_FOUND                     (417),
    PARAM_ENTITY                        (418),
    PARAM_TRACKING_MASK                 (419),
  
    /// <summary>
    /// IO
    /// </summary>
    IO_LOAD_FILE                        (501),
    IO_SAVE_EXISTS                      (502),
    IO_SAVE_EMPTY                       (503),
    IO_RENAME                           (504),
    IO_SAVE_FAILS                       (505),

    /// <summary>
    /// LICENSE INTEGRATION
    /// </summary> 
    LICENSE_ALREADY_INITIALIZED         (601),
    LICENSE_ALREADY_UNINITIALIZED       (602),

    /// <summary>
    /// ALGORITHM
    /// </summary> 
    ALGORITHM_UNINITIALIZED             (801),
    ALGORITHM_WRONG_PARAM               (802),
    ALGORITHM_NOT_AVAILABLE             (803),
    ALGORITHM_IMPOSSIBLE_TO_SOLVE       (804),

    /// <summary>
    /// VERIFICATION
    /// </summary> 
    VERIFICATION_VERSION                (901),
    VERIFICATION_INCOMPATIBLE           (902),
    VERIFICATION_CORRUPTED              (903),

    /// <summary>
    /// TRACKING
    /// </summary> 
    TRACKING_FACE_NOT_AVAILABLE         (1001),
    TRACKING_INCONSISTENT_IMAGE_DIMENSIONS(1002),

    /// <summary>
    /// LIVENESS
    /// </summary> 
    LIVENESS_DOT_POSITION_REDUNDANT_DEFINITION     (1101),
    LIVENESS_DOT_POSITION_NOT_VALID                (1102),
    LIVENESS_NO_FACE                               (1103),
    LIVENESS_TOO_MANY_FACES                        (1104),

    /// <summary>
    /// OTHER
    /// </summary> 
    OTHER_IMGPROC                       (9901),
    OTHER_DATPROC                       (9902);
           
    
    private final int cval;
    
    /**
     * Codes must stay unique, because equalsInt compares only the number and two constants with
     * the same code would both match.
     */
    private IFaceExceptionCode(int val) {
        this.cval = val;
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
        // "io_load_file" matches IO_LOAD_FILE, but "501" does not. A null id throws
        // NullPointerException.
        return id.equalsIgnoreCase(this.name());  
    }
}

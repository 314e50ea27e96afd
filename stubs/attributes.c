/*
 * STAND-IN, not the real SDK (see iface_stub.h): face attributes and quality conditions.
 *
 * Measured over the face's region (detect.c), sampled one point per pixel, in grey
 * (0.114 B + 0.587 G + 0.299 R). Raw measures:
 *   SHARPNESS(_RAW)                1000 * mean |4-neighbour Laplacian| of the grey values
 *   BRIGHTNESS(_RAW)               1000 * mean grey value
 *   CONTRAST(_RAW)                 1000 * standard deviation of the grey values
 *   UNIQUE_INTENSITY_LEVELS(_RAW)  number of distinct grey values (0-256)
 *   SHADOW(_RAW)                   1000 * |mean grey of the region's left half - right half|
 *   EYE_DISTANCE                   eye distance in pixels
 *   ROLL, ROLL_ANGLE               angle of the eye line in degrees (clockwise in the image)
 *   FACE_CONFIDENCE                the face's confidence, 0-10000
 *   FACE_SIZE                      width of the face region in pixels
 *   FACE_RELATIVE_AREA             area of the face region / area of the image
 *   FACE_RELATIVE_AREA_IN_IMAGE    share of the face region that lies in the image
 * The normalized value is (raw - offset) * scale, held to -10000..10000, with the offset and
 * scale of the table below; a _RAW id normalizes like the attribute it measures. Every other
 * attribute (age, gender, glasses, gaze, mask, yaw, pitch and the rest) needs the real engine's
 * models and gives ALGORITHM_NOT_AVAILABLE.
 */
#include "iface_stub.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { M_NONE, M_SHARP, M_BRIGHT, M_CONTRAST, M_LEVELS, M_SHADOW, M_EYE, M_ROLL, M_CONF, M_SIZE, M_AREA, M_INSIDE };

static const struct {
    const char *name, *key; /* key: the Parameter.FACE_ATTRIBUTE_COND_* string, or NULL */
    int measure;
    float offset, scale;
} ATTRS[] = {
    {"SHARPNESS", "faceattr.condition.sharpness", M_SHARP, 10000, 1.0f / 3},
    {"BRIGHTNESS", "faceattr.condition.brightness", M_BRIGHT, 127500, 10000.0f / 127500},
    {"CONTRAST", "faceattr.condition.contrast", M_CONTRAST, 48000, 10000.0f / 48000},
    {"UNIQUE_INTENSITY_LEVELS", "faceattr.condition.unique_intensity_level", M_LEVELS, 128, 10000.0f / 128},
    {"SHADOW", "faceattr.condition.shadow", M_SHADOW, 32000, -10000.0f / 32000},
    {"NOSE_SHADOW", "faceattr.condition.nose_shadow", M_NONE, 0, 0},
    {"SPECULARITY", "faceattr.condition.specularity", M_NONE, 0, 0},
    {"EYE_GAZE", "faceattr.condition.eye_gaze", M_NONE, 0, 0},
    {"EYE_STATUS_R", "faceattr.condition.eye_status_r", M_NONE, 0, 0},
    {"EYE_STATUS_L", "faceattr.condition.eye_status_l", M_NONE, 0, 0},
    {"GLASS_STATUS", "faceattr.condition.glass_status", M_NONE, 0, 0},
    {"HEAVY_FRAME", "faceattr.condition.heavy_frame", M_NONE, 0, 0},
    {"MOUTH_STATUS", "faceattr.condition.mouth_status", M_NONE, 0, 0},
    {"BACKGROUND_UNIFORMITY", "faceattr.condition.background_uniformity", M_NONE, 0, 0},
    {"AGE", "faceattr.condition.age", M_NONE, 0, 0},
    {"RED_EYE_R", "faceattr.condition.red_eye_r", M_NONE, 0, 0},
    {"RED_EYE_L", "faceattr.condition.red_eye_l", M_NONE, 0, 0},
    {"ROLL", "faceattr.condition.roll", M_ROLL, 0, 10000.0f / 30},
    {"YAW", "faceattr.condition.yaw", M_NONE, 0, 0},
    {"PITCH", "faceattr.condition.pitch", M_NONE, 0, 0},
    {"GENDER", "faceattr.condition.gender", M_NONE, 0, 0},
    {"SEGMENTATION_MASK", "faceattr.condition.segmentation_mask", M_NONE, 0, 0},
    {"CROP", "faceattr.condition.crop", M_NONE, 0, 0},
    {"TEMPLATE", "faceattr.condition.template", M_NONE, 0, 0},
    {"EYE_DISTANCE", "faceattr.condition.eye_distance", M_EYE, 0, 1},
    {"FACE_CONFIDENCE", "faceattr.condition.face_confidence", M_CONF, 0, 1},
    {"FACE_VERIFICATION_CONFIDENCE", NULL, M_NONE, 0, 0},
    {"FACE_RELATIVE_AREA", NULL, M_AREA, 0, 10000},
    {"FACE_RELATIVE_AREA_IN_IMAGE", NULL, M_INSIDE, 0, 10000},
    {"ROLL_ANGLE", "faceattr.condition.roll_angle", M_ROLL, 0, 1},
    {"PITCH_ANGLE", "faceattr.condition.pitch_angle", M_NONE, 0, 0},
    {"YAW_ANGLE", "faceattr.condition.yaw_angle", M_NONE, 0, 0},
    {"FACE_SIZE", "faceattr.condition.face_size", M_SIZE, 0, 1},
    {"PASSIVE_LIVENESS", "faceattr.condition.passive_liveness", M_NONE, 0, 0},
    {"BRIGHTNESS_RAW", "faceattr.condition.brightness_raw", M_BRIGHT, 127500, 10000.0f / 127500},
    {"CONTRAST_RAW", "faceattr.condition.contrast_raw", M_CONTRAST, 48000, 10000.0f / 48000},
    {"SHADOW_RAW", "faceattr.condition.shadow_raw", M_SHADOW, 32000, -10000.0f / 32000},
    {"SHARPNESS_RAW", "faceattr.condition.sharpness_raw", M_SHARP, 10000, 1.0f / 3},
    {"UNIQUE_INTENSITY_LEVELS_RAW", "faceattr.condition.unique_intensity_levels_raw", M_LEVELS, 128, 10000.0f / 128},
    {"MASK", NULL, M_NONE, 0, 0},
};
#define ATTR_COUNT ((int) (sizeof ATTRS / sizeof ATTRS[0]))

static int is_raw_id(int id) {
    return strstr(ATTRS[id].name, "_RAW") != NULL;
}

const char *attribute_key(int index) {
    for (int id = 0; id < ATTR_COUNT; id++) {
        if (ATTRS[id].key && ATTRS[id].measure != M_NONE && index-- == 0) {
            return ATTRS[id].key;
        }
    }
    return NULL;
}

static const char *default_range(int id) {
    return is_raw_id(id) ? "<0;1000000000>" : "<-10000;10000>";
}

const char *attribute_default_range(const char *key) {
    for (int id = 0; id < ATTR_COUNT; id++) {
        if (ATTRS[id].key && ATTRS[id].measure != M_NONE && strcmp(ATTRS[id].key, key) == 0) {
            return default_range(id);
        }
    }
    return NULL;
}

typedef struct {
    int inside;
    double mean, std, sharp, shadow;
    int levels;
} Stats;

static void region_stats(const Face *f, Stats *s) {
    Frame fr;
    face_frame(f, &fr);
    memset(s, 0, sizeof *s);
    int gw = (int) lroundf(2.5f * fr.d), gh = (int) lroundf(3.125f * fr.d);
    gw = gw < 8 ? 8 : gw > 400 ? 400 : gw;
    gh = gh < 10 ? 10 : gh > 500 ? 500 : gh;
    double sum = 0, sum2 = 0, left = 0, right = 0;
    int nleft = 0, nright = 0, nsharp = 0, seen[256] = {0};
    for (int j = 0; j < gh; j++) {
        for (int i = 0; i < gw; i++) {
            float x, y;
            region_point(&fr, i, j, gw, gh, &x, &y);
            int px = (int) x, py = (int) y;
            if (x < 0 || y < 0 || px >= f->img.w || py >= f->img.h) {
                continue;
            }
            float g = grey(&f->img, px, py);
            s->inside++;
            sum += g;
            sum2 += (double) g * g;
            seen[(int) lroundf(g)] = 1;
            if (i < gw / 2) {
                left += g;
                nleft++;
            } else {
                right += g;
                nright++;
            }
            if (px > 0 && py > 0 && px < f->img.w - 1 && py < f->img.h - 1) {
                s->sharp += fabsf(4 * g - grey(&f->img, px - 1, py) - grey(&f->img, px + 1, py)
                                  - grey(&f->img, px, py - 1) - grey(&f->img, px, py + 1));
                nsharp++;
            }
        }
    }
    if (s->inside) {
        s->mean = sum / s->inside;
        s->std = sqrt(fmax(0, sum2 / s->inside - s->mean * s->mean));
        s->sharp = nsharp ? s->sharp / nsharp : 0;
        s->shadow = nleft && nright ? fabs(left / nleft - right / nright) : 0;
        for (int g = 0; g < 256; g++) {
            s->levels += seen[g];
        }
    }
}

/* The share of the face region that lies in the image, measured on a grid. */
static float inside_share(const Face *f) {
    Frame fr;
    face_frame(f, &fr);
    int in = 0, steps = 20;
    for (int j = 0; j < steps; j++) {
        for (int i = 0; i < steps; i++) {
            float x, y;
            region_point(&fr, i, j, steps, steps, &x, &y);
            in += x >= 0 && y >= 0 && x < f->img.w && y < f->img.h;
        }
    }
    return (float) in / (steps * steps);
}

/* The raw measure of attribute id. */
static int measure(const Face *f, int id, float *raw) {
    if (id < 0 || id >= ATTR_COUNT) {
        return PARAM_INDEX_OUT;
    }
    Frame fr;
    face_frame(f, &fr);
    Stats s;
    int m = ATTRS[id].measure;
    if (m >= M_SHARP && m <= M_SHADOW) {
        region_stats(f, &s);
        if (!s.inside) {
            return ALGORITHM_IMPOSSIBLE_TO_SOLVE;
        }
    }
    switch (m) {
    case M_SHARP: *raw = (float) (1000 * s.sharp); break;
    case M_BRIGHT: *raw = (float) (1000 * s.mean); break;
    case M_CONTRAST: *raw = (float) (1000 * s.std); break;
    case M_LEVELS: *raw = (float) s.levels; break;
    case M_SHADOW: *raw = (float) (1000 * s.shadow); break;
    case M_EYE: *raw = fr.d; break;
    case M_ROLL: *raw = atan2f(fr.ey, fr.ex) * 180 / (float) M_PI; break;
    case M_CONF: *raw = f->conf; break;
    case M_SIZE: *raw = 2.5f * fr.d; break;
    case M_AREA: *raw = 2.5f * 3.125f * fr.d * fr.d / ((float) f->img.w * f->img.h); break;
    case M_INSIDE: *raw = inside_share(f); break;
    default: return ALGORITHM_NOT_AVAILABLE;
    }
    return OK;
}

int attribute_raw(const Face *f, int id, float *raw) {
    return measure(f, id, raw);
}

static float normalize(int id, float raw) {
    float v = (raw - ATTRS[id].offset) * ATTRS[id].scale;
    return v < -10000 ? -10000 : v > 10000 ? 10000 : v;
}

/* The value that conditions and ranges compare: raw for the _RAW ids, normalized otherwise. */
static int compared_value(const Face *f, int id, float *value) {
    int rc = measure(f, id, value);
    if (rc == OK && !is_raw_id(id)) {
        *value = normalize(id, *value);
    }
    return rc;
}

int IFACE_GetFaceAttributeRaw(void *face, void *handler, int id, float *value) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    return ret(f ? measure(f, id, value) : rc);
}

int IFACE_GetFaceAttribute(void *face, void *handler, int id, float *value) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (f && (rc = measure(f, id, value)) == OK) {
        *value = normalize(id, *value);
    }
    return ret(rc);
}

int IFACE_GetFaceAttributeDependenciesStatus(void *face, void *handler, int id, int *status) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f) {
        return ret(rc);
    }
    if (id < 0 || id >= ATTR_COUNT) {
        return ret(PARAM_INDEX_OUT);
    }
    *status = ATTRS[id].measure != M_NONE && inside_share(f) == 1.0f;
    return OK;
}

static int parse_range(const char *text, float *low, float *high) {
    char tail;
    int used = 0;
    if (sscanf(text, " <%f;%f%c%n", low, high, &tail, &used) != 3 || tail != '>') {
        return 0;
    }
    while (text[used] == ' ') {
        used++;
    }
    return text[used] == 0;
}

int IFACE_GetFaceAttributeRangeStatus(void *face, void *handler, int id, int *status) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    float value, low, high;
    if (!f || (rc = compared_value(f, id, &value)) != OK) {
        return ret(rc);
    }
    const char *range = ATTRS[id].key ? param_get(handler, ATTRS[id].key) : default_range(id);
    if (!range || !parse_range(range, &low, &high)) {
        return ret(PARAM_INVALID_PARAM_VALUE);
    }
    *status = value < low ? -1 : value > high ? 1 : 0;
    return OK;
}

typedef struct {
    int isEvaluated, attributeId;
    float value;
    int isRaw;
    float rangeMin, rangeMax;
} ConditionsInfo;

static int evaluate(void *face, void *handler, const char *expr, int *count, ConditionsInfo *info, int failFast) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f) {
        return ret(rc);
    }
    if (!expr || !count) {
        return ret(PARAM_CONDITION_SYNTAX);
    }
    int capacity = *count, n = 0, stop = 0;
    const char *clause = expr;
    while (!stop) {
        const char *end = strstr(clause, "&&");
        size_t length = end ? (size_t) (end - clause) : strlen(clause);
        char text[256];
        if (length == 0 || length >= sizeof text) {
            return ret(PARAM_CONDITION_SYNTAX);
        }
        memcpy(text, clause, length);
        text[length] = 0;
        char *colon = strchr(text, ':');
        if (!colon) {
            return ret(PARAM_CONDITION_SYNTAX);
        }
        *colon = 0;
        char name[64];
        if (sscanf(text, " %63s", name) != 1) {
            return ret(PARAM_CONDITION_SYNTAX);
        }
        int id = 0;
        while (id < ATTR_COUNT && strcmp(ATTRS[id].name, name) != 0) {
            id++;
        }
        ConditionsInfo c = {0, id, 0, 0, 0, 0};
        if (id == ATTR_COUNT || !parse_range(colon + 1, &c.rangeMin, &c.rangeMax)) {
            return ret(PARAM_CONDITION_SYNTAX);
        }
        c.isRaw = is_raw_id(id);
        c.isEvaluated = compared_value(f, id, &c.value) == OK;
        if (!c.isEvaluated) {
            c.value = 0;
        }
        if (info) {
            if (n >= capacity) {
                return ret(PARAM_BUFFER_SIZE);
            }
            info[n] = c;
        }
        n++;
        stop = !end || (failFast && c.isEvaluated && (c.value < c.rangeMin || c.value > c.rangeMax));
        clause = end ? end + 2 : clause;
    }
    *count = n;
    return OK;
}

int IFACE_EvaluateConditions(void *face, void *handler, const char *expr, int *count, ConditionsInfo *info) {
    return evaluate(face, handler, expr, count, info, 0);
}

int IFACE_EvaluateConditionsFailFast(void *face, void *handler, const char *expr, int *count, ConditionsInfo *info) {
    return evaluate(face, handler, expr, count, info, 1);
}

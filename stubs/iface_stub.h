/*
 * STAND-IN, not the real SDK. The real face-recognition engine is a whole engine that can't be
 * had here; this plain C library (built into libiface.so) lets the Java wrapper run. It computes
 * its answers from the pixels and calls it is given with simple image arithmetic, not with the
 * engine's models. Its licence check always refuses.
 *
 * Shared declarations of the stand-in's files.
 */
#ifndef IFACE_STUB_H
#define IFACE_STUB_H

#include <stdint.h>
#include <stddef.h>

/* Codes of IFaceExceptionCode that the stand-in returns. */
enum {
    OK = 0, PARAM_GENERIC = 104, IO_GENERIC = 105,
    PARAM_FACE_HANDLER = 401, PARAM_FACE = 402, PARAM_FEATURE = 403, PARAM_IMAGE_FORMAT = 404,
    PARAM_INDEX_OUT = 410, PARAM_BUFFER_SIZE = 411, PARAM_READ_ONLY = 412,
    PARAM_CONDITION_SYNTAX = 414, PARAM_INVALID_PARAM_VALUE = 416, PARAM_NOT_FOUND = 417,
    PARAM_ENTITY = 418, PARAM_TRACKING_MASK = 419,
    IO_LOAD_FILE = 501, IO_SAVE_FAILS = 505, LICENSE_ALREADY_UNINITIALIZED = 602,
    ALGORITHM_NOT_AVAILABLE = 803, ALGORITHM_IMPOSSIBLE_TO_SOLVE = 804,
    VERIFICATION_VERSION = 901, VERIFICATION_INCOMPATIBLE = 902, VERIFICATION_CORRUPTED = 903,
    TRACKING_FACE_NOT_AVAILABLE = 1001, TRACKING_INCONSISTENT_IMAGE_DIMENSIONS = 1002,
    LIVENESS_DOT_POSITION_REDUNDANT_DEFINITION = 1101, LIVENESS_DOT_POSITION_NOT_VALID = 1102,
    LIVENESS_NO_FACE = 1103, LIVENESS_TOO_MANY_FACES = 1104,
    LICENSE_NOT_PRESENT = 50001
};

/* Entity kinds, as EntityType numbers them. */
enum { E_FACE_HANDLER = 0, E_FACE = 1, E_OBJECT_HANDLER = 4, E_OBJECT = 5 };

#define ENTITY_MAGIC 0x1FACE5u
#define FEATURE_COUNT 23

typedef struct Param {
    char *key;
    char *value;
    struct Param *next;
} Param;

typedef struct {
    uint32_t magic;
    int type;
    Param *params;
} Head;

typedef struct {
    int w, h;
    uint8_t *bgr; /* w * h * 3 bytes */
} Img;

typedef struct {
    Head head;
    int valid;                 /* 0 for a face that nothing has filled yet */
    float rx, ry, lx, ly;      /* right eye (image left) and left eye */
    float conf;                /* 0-10000 */
    int computed;              /* 1: feature points follow from the eyes; 0: only the set ones */
    int has[FEATURE_COUNT];
    float px[FEATURE_COUNT], py[FEATURE_COUNT], pconf[FEATURE_COUNT];
    Img img;                   /* copy of the image the face came from */
} Face;

typedef struct { float x, y, w, h; } Box;

typedef struct {
    float dotx, doty, eyex, eyey;
} DotRecord;

typedef struct {
    Head head;
    int state, type, id;
    Box box;
    float score;
    int64_t time_appear, time_lost;
    int ntraj;
    Box *traj;
    int64_t *traj_time;
    Face *last, *discovery, *best; /* NULL while the object has no face */
    int ndots;
    DotRecord *dots;
} Object;

typedef struct {
    Head head;
    Head *face_handler;
    int next_id;
    int frame_w, frame_h;
    int n_override;
    Object **override_objects;
    Box *override_boxes;
    Img mask;                  /* mask.bgr != NULL while a mask waits for the next frame */
    int dot_pending;
    int dotx, doty;
    int64_t dot_time;
    int dot_ever;
} ObjectHandler;

/* A detected candidate: bounding box and confidence. */
typedef struct {
    int x0, y0, x1, y1;        /* inclusive */
    float conf;
} Candidate;

/* A face's frame: the eyes' midpoint, the unit vector along the eye line, the eye distance. */
typedef struct { float cx, cy, ex, ey, d; } Frame;

/* core.c */
int ret(int code);                              /* logs a failing code, returns it */
int is_entity(const void *p, int type);
const char *param_get(const void *entity, const char *key);   /* set value or default */
int param_float(const void *entity, const char *key, float *out);
void face_clear(Face *f);
void face_copy(Face *dst, const Face *src);
Face *face_new(void);
void face_free(Face *f);
void object_clear(Object *o);
int object_copy(Object *dst, const Object *src);

/* image.c */
int img_copy(Img *dst, const uint8_t *bgr, int w, int h);
void img_free(Img *img);
float grey(const Img *img, int x, int y);       /* 0.114 B + 0.587 G + 0.299 R */

/* detect.c */
int detect(const uint8_t *bgr, int w, int h, Candidate **out);
/* The longer side of the candidate's box / the shorter side of the image. */
float relative_size(const Candidate *c, int w, int h);
void face_frame(const Face *f, Frame *fr);
void frame_point(const Frame *fr, float u, float v, float *x, float *y);
/* The centre of cell (i, j) of a columns x rows grid over the face region. */
void region_point(const Frame *fr, int i, int j, int columns, int rows, float *x, float *y);
Face *face_arg(void *face, void *handler, int *rc); /* the filled face, or NULL with *rc set */
int face_fill_detected(Face *f, const uint8_t *bgr, int w, int h, const Candidate *c);
void bg_colour(const uint8_t *bgr, int w, int h, float bg[3]);
int is_foreground(const uint8_t *p, const float bg[3]);
int face_serialize(const Face *f, uint8_t *buf, size_t cap, size_t *size);
int face_deserialize(Face *f, const uint8_t *buf, size_t size);

/* attributes.c */
int attribute_raw(const Face *f, int id, float *raw);
const char *attribute_key(int index);                 /* the index-th condition key with a default */
const char *attribute_default_range(const char *key); /* NULL for a key that has none */

/* template.c */
int template_size(void);
int template_create(const Face *f, uint8_t *out);
int template_match(const uint8_t *t1, const uint8_t *t2, float *score);

#endif

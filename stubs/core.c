/*
 * STAND-IN, not the real SDK (see iface_stub.h): entities, error messages, the logger, the
 * licence functions (which always refuse), version and hardware id, and parameters.
 */
#include "iface_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- error messages and the logger ---- */

static const struct { int code; const char *text; } MESSAGES[] = {
    {-1, "Unknown error"}, {0, "OK"}, {101, "Generic error"}, {102, "Generic memory error"},
    {103, "Generic initialization error"}, {104, "Generic parameter error"},
    {105, "Generic input/output error"}, {106, "Generic licence integration error"},
    {108, "Generic algorithm error"}, {109, "Generic verification error"},
    {110, "Generic tracking error"}, {111, "Generic liveness error"}, {199, "Other error"},
    {201, "Read from a NULL pointer"}, {301, "Entity could not be initialized"},
    {302, "Solver could not be initialized"}, {303, "Cascade could not be initialized"},
    {304, "Invalid number of faces"}, {305, "Object handler could not be initialized"},
    {401, "Invalid face handler"}, {402, "Invalid face"}, {403, "Invalid or missing face features"},
    {404, "Unsupported or invalid image format"}, {406, "Invalid face size"},
    {407, "Invalid user parameter"}, {408, "Invalid normalization"},
    {409, "Position out of the image"}, {410, "Index out of range"},
    {411, "Buffer too small"}, {412, "Parameter is read-only"}, {413, "No score available"},
    {414, "Condition syntax error"}, {415, "GPU device not available"},
    {416, "Invalid parameter value"}, {417, "Parameter not found"}, {418, "Invalid entity"},
    {419, "Invalid tracking mask"}, {501, "File could not be loaded"},
    {502, "File already exists"}, {503, "Nothing to save"}, {504, "File could not be renamed"},
    {505, "File could not be saved"}, {601, "Licence already initialized"},
    {602, "Licence not initialized"}, {801, "Algorithm not initialized"},
    {802, "Wrong algorithm parameter"}, {803, "Algorithm not available in this stand-in"},
    {804, "Impossible to solve"}, {901, "Unsupported template version"},
    {902, "Incompatible templates"}, {903, "Corrupted template"},
    {1001, "Face not available for the object"}, {1002, "Inconsistent image dimensions"},
    {1101, "Liveness dot position already defined for this time stamp"},
    {1102, "Invalid liveness dot position"}, {1103, "No face found for liveness"},
    {1104, "Too many faces found for liveness"}, {9901, "Image processing error"},
    {9902, "Data processing error"},
};

static const char *message(int code) {
    if (code >= 50000 && code <= 50100) {
        return "Licence error: no valid licence is present (this stand-in accepts none)";
    }
    for (size_t i = 0; i < sizeof MESSAGES / sizeof MESSAGES[0]; i++) {
        if (MESSAGES[i].code == code) {
            return MESSAGES[i].text;
        }
    }
    return "Unknown error";
}

static char *log_path;

int ret(int code) {
    if (code != OK && log_path) {
        FILE *f = fopen(log_path, "a");
        if (f) {
            fprintf(f, "ERROR %d: %s\n", code, message(code));
            fclose(f);
        }
    }
    return code;
}

int IFACE_GetErrorMessage(int code, int size, char *buf) {
    if (!buf || size <= 0) {
        return ret(PARAM_BUFFER_SIZE);
    }
    snprintf(buf, (size_t) size, "%s", message(code));
    return OK;
}

int IFACE_SetLogger(int level, const char *path) {
    if (!path) {
        return ret(PARAM_GENERIC);
    }
    FILE *f = fopen(path, "a");
    if (!f) {
        return ret(IO_SAVE_FAILS);
    }
    fclose(f);
    free(log_path);
    /* LoggerSeverityLevel above ERROR (2): failures are not logged */
    log_path = level > 2 ? NULL : strdup(path);
    return OK;
}

/* ---- licence, version, hardware id ---- */

int IFACE_Init(void) {
    return ret(LICENSE_NOT_PRESENT);
}

int IFACE_InitWithLicence(const char *data, int size) {
    (void) data;
    (void) size;
    return ret(LICENSE_NOT_PRESENT);
}

int IFACE_GetLicenseValue(const char *item, char *value, int *size) {
    (void) item;
    (void) value;
    (void) size;
    return ret(LICENSE_NOT_PRESENT);
}

int IFACE_Terminate(void) {
    return ret(LICENSE_ALREADY_UNINITIALIZED);
}

int IFACE_GetVersionInfo(int *major, int *minor, int *build) {
    if (!major || !minor || !build) {
        return ret(PARAM_GENERIC);
    }
    *major = 1;
    *minor = 0;
    *build = 0;
    return OK;
}

const char *IFACE_GetProductString(void) {
    return "IFace stand-in 1.0.0 (plain C replacement of the native SDK for development and tests)";
}

int IFACE_GetHardwareId(char *buf, int *size) {
    char source[256] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (!f || !fgets(source, sizeof source, f)) {
        gethostname(source, sizeof source - 1);
    }
    if (f) {
        fclose(f);
    }
    uint64_t hash = 1469598103934665603ull; /* FNV-1a */
    for (const char *c = source; *c && *c != '\n'; c++) {
        hash = (hash ^ (uint8_t) *c) * 1099511628211ull;
    }
    char id[32];
    int length = snprintf(id, sizeof id, "HW-%016llX", (unsigned long long) hash) + 1;
    if (!size) {
        return ret(PARAM_GENERIC);
    }
    if (buf) {
        if (*size < length) {
            return ret(PARAM_BUFFER_SIZE);
        }
        memcpy(buf, id, (size_t) length);
    }
    *size = length;
    return OK;
}

/* ---- entities ---- */

int is_entity(const void *p, int type) {
    const Head *h = p;
    return h && h->magic == ENTITY_MAGIC && h->type == type;
}

static void *entity_new(size_t size, int type) {
    Head *h = calloc(1, size);
    if (h) {
        h->magic = ENTITY_MAGIC;
        h->type = type;
    }
    return h;
}

static int create(void **out, size_t size, int type) {
    if (!out) {
        return ret(PARAM_GENERIC);
    }
    *out = entity_new(size, type);
    return *out ? OK : ret(102);
}

int IFACE_CreateFaceHandler(void **out) {
    return create(out, sizeof(Head), E_FACE_HANDLER);
}

int IFACE_CreateFace(void **out) {
    return create(out, sizeof(Face), E_FACE);
}

int IFACE_CreateObject(void **out) {
    return create(out, sizeof(Object), E_OBJECT);
}

int IFACE_CreateObjectHandler(void **out, void *faceHandler) {
    if (!is_entity(faceHandler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    int rc = create(out, sizeof(ObjectHandler), E_OBJECT_HANDLER);
    if (rc == OK) {
        ObjectHandler *oh = *out;
        oh->face_handler = faceHandler;
        oh->next_id = 1;
    }
    return rc;
}

Face *face_new(void) {
    return entity_new(sizeof(Face), E_FACE);
}

void face_clear(Face *f) {
    img_free(&f->img);
    Head head = f->head;
    memset(f, 0, sizeof *f);
    f->head = head;
}

void face_copy(Face *dst, const Face *src) {
    Head head = dst->head;
    img_free(&dst->img);
    *dst = *src;
    dst->head = head;
    dst->img.bgr = NULL;
    img_copy(&dst->img, src->img.bgr, src->img.w, src->img.h);
}

static Face *face_dup(const Face *src) {
    if (!src) {
        return NULL;
    }
    Face *f = face_new();
    face_copy(f, src);
    return f;
}

void face_free(Face *f) {
    if (f) {
        img_free(&f->img);
        free(f);
    }
}

void object_clear(Object *o) {
    face_free(o->last);
    face_free(o->discovery);
    face_free(o->best);
    free(o->traj);
    free(o->traj_time);
    free(o->dots);
    Head head = o->head;
    memset(o, 0, sizeof *o);
    o->head = head;
}

int object_copy(Object *dst, const Object *src) {
    if (dst == src) {
        return OK;
    }
    object_clear(dst);
    Head head = dst->head;
    *dst = *src;
    dst->head = head;
    dst->traj = malloc(sizeof(Box) * (size_t) src->ntraj + 1);
    dst->traj_time = malloc(sizeof(int64_t) * (size_t) src->ntraj + 1);
    dst->dots = malloc(sizeof(DotRecord) * (size_t) src->ndots + 1);
    memcpy(dst->traj, src->traj, sizeof(Box) * (size_t) src->ntraj);
    memcpy(dst->traj_time, src->traj_time, sizeof(int64_t) * (size_t) src->ntraj);
    memcpy(dst->dots, src->dots, sizeof(DotRecord) * (size_t) src->ndots);
    dst->last = face_dup(src->last);
    dst->discovery = face_dup(src->discovery);
    dst->best = face_dup(src->best);
    return OK;
}

static void params_free(Head *h) {
    Param *p = h->params;
    while (p) {
        Param *next = p->next;
        free(p->key);
        free(p->value);
        free(p);
        p = next;
    }
    h->params = NULL;
}

int IFACE_ReleaseEntity(void *entity) {
    Head *h = entity;
    if (!h || h->magic != ENTITY_MAGIC) {
        return ret(PARAM_ENTITY);
    }
    params_free(h);
    if (h->type == E_FACE) {
        img_free(&((Face *) h)->img);
    } else if (h->type == E_OBJECT) {
        object_clear((Object *) h);
    } else if (h->type == E_OBJECT_HANDLER) {
        ObjectHandler *oh = entity;
        free(oh->override_objects);
        free(oh->override_boxes);
        img_free(&oh->mask);
    }
    h->magic = 0;
    free(h);
    return OK;
}

int IFACE_CloneEntity(void *from, void *to) {
    if (is_entity(from, E_FACE) && is_entity(to, E_FACE)) {
        face_copy(to, from);
        return OK;
    }
    if (is_entity(from, E_OBJECT) && is_entity(to, E_OBJECT)) {
        return object_copy(to, from);
    }
    return ret(PARAM_ENTITY);
}

/* ---- parameters ---- */

enum { NUMBER, COLOUR, RANGE, READ_ONLY };

/* The keys the stand-in reads, with their defaults; each faceattr.condition key of attributes.c
 * has a default range too. */
static const struct { const char *key, *value; int kind; } DEFAULTS[] = {
    {"fd.face_confidence_threshold", "600", NUMBER},
    {"img.background_color", "000000", COLOUR},
    {"img.face_crop_full_frontal_extended_scale", "1.5", NUMBER},
    {"img.face_crop_token_frontal_extended_scale", "1.5", NUMBER},
    {"track.fd.min_face_size", "0.05", NUMBER},
    {"track.fd.max_face_size", "1.0", NUMBER},
    {"track.min_liveness_dot_positions", "3", NUMBER},
    {"oc.face_match_threshold", "80", NUMBER},
    {"pa.get_list_of_all_params", NULL, READ_ONLY},
};
#define DEFAULT_COUNT (sizeof DEFAULTS / sizeof DEFAULTS[0])

static Head global_params;
static char *all_params;

static int kind_of(const char *key, const char **value) {
    for (size_t i = 0; i < DEFAULT_COUNT; i++) {
        if (strcmp(DEFAULTS[i].key, key) == 0) {
            *value = DEFAULTS[i].value;
            return DEFAULTS[i].kind;
        }
    }
    *value = attribute_default_range(key);
    return *value ? RANGE : -1;
}

static const char *list_of_all_params(void) {
    if (!all_params) {
        size_t length = 1;
        for (size_t i = 0; i < DEFAULT_COUNT; i++) {
            length += strlen(DEFAULTS[i].key) + 1;
        }
        for (int i = 0; attribute_key(i); i++) {
            length += strlen(attribute_key(i)) + 1;
        }
        all_params = calloc(1, length);
        for (size_t i = 0; i < DEFAULT_COUNT; i++) {
            strcat(strcat(all_params, DEFAULTS[i].key), ";");
        }
        for (int i = 0; attribute_key(i); i++) {
            strcat(strcat(all_params, attribute_key(i)), ";");
        }
        all_params[strlen(all_params) - 1] = 0;
    }
    return all_params;
}

static Head *param_owner(const void *entity) {
    const Head *h = entity;
    if (!h) {
        return &global_params;
    }
    return h->magic == ENTITY_MAGIC ? (Head *) h : NULL;
}

const char *param_get(const void *entity, const char *key) {
    Head *owner = param_owner(entity);
    if (!owner || !key) {
        return NULL;
    }
    for (Param *p = owner->params; p; p = p->next) {
        if (strcmp(p->key, key) == 0) {
            return p->value;
        }
    }
    const char *value;
    int kind = kind_of(key, &value);
    if (kind == READ_ONLY) {
        return list_of_all_params();
    }
    return entity ? value : NULL; /* defaults belong to handlers, not to the global scope */
}

int param_float(const void *entity, const char *key, float *out) {
    const char *value = param_get(entity, key);
    char *end;
    *out = value ? strtof(value, &end) : 0;
    return value ? OK : PARAM_NOT_FOUND;
}

static int valid(int kind, const char *value) {
    char *end = NULL;
    float low, high;
    char tail;
    switch (kind) {
    case NUMBER:
        strtod(value, &end);
        return end != value && *end == 0;
    case COLOUR:
        strtoul(value[0] == '#' ? value + 1 : value, &end, 16);
        return end != value && *end == 0;
    case RANGE:
        return sscanf(value, " <%f;%f%c", &low, &high, &tail) == 3 && tail == '>';
    default:
        return 1;
    }
}

int IFACE_SetParam(void *entity, const char *key, const char *value) {
    Head *owner = param_owner(entity);
    if (!owner) {
        return ret(PARAM_ENTITY);
    }
    if (!key || !value) {
        return ret(PARAM_GENERIC);
    }
    const char *ignored;
    int kind = kind_of(key, &ignored);
    if (kind == READ_ONLY) {
        return ret(PARAM_READ_ONLY);
    }
    if (!valid(kind, value)) {
        return ret(PARAM_INVALID_PARAM_VALUE);
    }
    for (Param *p = owner->params; p; p = p->next) {
        if (strcmp(p->key, key) == 0) {
            free(p->value);
            p->value = strdup(value);
            return OK;
        }
    }
    Param *p = calloc(1, sizeof *p);
    p->key = strdup(key);
    p->value = strdup(value);
    p->next = owner->params;
    owner->params = p;
    return OK;
}

int IFACE_GetParamSize(void *entity, const char *key, int *size) {
    if (!param_owner(entity)) {
        return ret(PARAM_ENTITY);
    }
    const char *value = param_get(entity, key);
    if (!value) {
        return ret(PARAM_NOT_FOUND);
    }
    *size = (int) strlen(value) + 1;
    return OK;
}

int IFACE_GetParam(void *entity, const char *key, char *buf, int size) {
    if (!param_owner(entity)) {
        return ret(PARAM_ENTITY);
    }
    const char *value = param_get(entity, key);
    if (!value) {
        return ret(PARAM_NOT_FOUND);
    }
    if (!buf || size < (int) strlen(value) + 1) {
        return ret(PARAM_BUFFER_SIZE);
    }
    strcpy(buf, value);
    return OK;
}

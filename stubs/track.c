/*
 * STAND-IN, not the real SDK (see iface_stub.h): a plain object tracker over the stand-in's own
 * detector, tracking overrides and mask, unique objects, dot liveness and object serialization.
 *
 * Each frame: listed overrides are applied; faces are detected (track.fd.min_face_size and
 * track.fd.max_face_size relative to the smaller image side, the face handler's
 * fd.face_confidence_threshold); each TRACKED object, in array order, takes the unclaimed face
 * whose box overlaps its box most (intersection over union above MIN_OVERLAP), or becomes LOST
 * with its last appearance's time stamp (its trajectory's last entry) as its lost time;
 * faces left over, most confident first, go into CLEAN objects in array order, where a pending
 * mask is not black at the face box's centre. An object's score is its face's confidence / 100.
 * Dot liveness records, per frame with a dot, the dot and the eyes' midpoint of each face object
 * seen in that frame; the score is the share of steps between records, among those in which the
 * dot moved, in which the eyes moved the same way (positive dot product), times 100.
 */
#include "iface_stub.h"

#include <stdlib.h>
#include <string.h>

#define MIN_OVERLAP 0.2f
enum { CLEAN = 0, TRACKED = 1, LOST = 4 };
enum { TYPE_FACE = 0, TYPE_RECT = 1 };

typedef struct {
    const uint8_t *bgr;
    int w, h;
} FrameImage;

static float overlap(Box a, Box b) {
    float x0 = a.x > b.x ? a.x : b.x, y0 = a.y > b.y ? a.y : b.y;
    float x1 = a.x + a.w < b.x + b.w ? a.x + a.w : b.x + b.w, y1 = a.y + a.h < b.y + b.h ? a.y + a.h : b.y + b.h;
    float common = x1 > x0 && y1 > y0 ? (x1 - x0) * (y1 - y0) : 0;
    float all = a.w * a.h + b.w * b.h - common;
    return all > 0 ? common / all : 0;
}

static Box box_of(const Candidate *c) {
    Box b = {(float) c->x0, (float) c->y0, (float) (c->x1 - c->x0 + 1), (float) (c->y1 - c->y0 + 1)};
    return b;
}

static void add_trajectory(Object *o, Box b, int64_t ts) {
    o->traj = realloc(o->traj, sizeof(Box) * (size_t) (o->ntraj + 1));
    o->traj_time = realloc(o->traj_time, sizeof(int64_t) * (size_t) (o->ntraj + 1));
    o->traj[o->ntraj] = b;
    o->traj_time[o->ntraj++] = ts;
    o->box = b;
}

static void keep_face(Face **slot, const Face *f) {
    if (!*slot) {
        *slot = face_new();
    }
    face_copy(*slot, f);
}

static void take_face(Object *o, const FrameImage *frame, const Candidate *c, int64_t ts) {
    Face *f = face_new();
    face_fill_detected(f, frame->bgr, frame->w, frame->h, c);
    add_trajectory(o, box_of(c), ts);
    o->score = c->conf / 100;
    keep_face(&o->last, f);
    if (!o->discovery) {
        keep_face(&o->discovery, f);
    }
    if (!o->best || o->best->conf < f->conf) {
        keep_face(&o->best, f);
    }
    face_free(f);
}

static int mask_allows(const Img *mask, const Candidate *c) {
    if (!mask->bgr) {
        return 1;
    }
    const uint8_t *p = mask->bgr + ((size_t) ((c->y0 + c->y1) / 2) * mask->w + (c->x0 + c->x1) / 2) * 3;
    return p[0] || p[1] || p[2];
}

static void record_dot(ObjectHandler *oh, Object *o) {
    o->dots = realloc(o->dots, sizeof(DotRecord) * (size_t) (o->ndots + 1));
    DotRecord r = {(float) oh->dotx, (float) oh->doty, (o->last->rx + o->last->lx) / 2, (o->last->ry + o->last->ly) / 2};
    o->dots[o->ndots++] = r;
}

static int all_objects(void **list, int n) {
    for (int i = 0; i < n; i++) {
        if (!is_entity(list[i], E_OBJECT)) {
            return 0;
        }
    }
    return 1;
}

int IFACE_TrackObjects(void *handler, const uint8_t *bgr, int w, int h, int64_t ts, int n, void **objects) {
    ObjectHandler *oh = handler;
    if (!is_entity(handler, E_OBJECT_HANDLER)) {
        return ret(PARAM_ENTITY);
    }
    if (!bgr || w <= 0 || h <= 0 || n < 0 || (n > 0 && !objects)) {
        return ret(PARAM_GENERIC);
    }
    if (!all_objects(objects, n)) {
        return ret(PARAM_ENTITY);
    }
    if (oh->frame_w && (oh->frame_w != w || oh->frame_h != h)) {
        return ret(TRACKING_INCONSISTENT_IMAGE_DIMENSIONS);
    }
    if (oh->mask.bgr && (oh->mask.w != w || oh->mask.h != h)) {
        return ret(PARAM_TRACKING_MASK);
    }
    oh->frame_w = w;
    oh->frame_h = h;
    FrameImage frame = {bgr, w, h};

    int *skip = calloc((size_t) n + 1, sizeof(int));
    for (int k = 0; k < oh->n_override; k++) {
        Object *o = oh->override_objects[k];
        for (int i = 0; i < n; i++) {
            skip[i] |= objects[i] == o;
        }
        if (o->state == CLEAN) {
            o->id = oh->next_id++;
            o->type = TYPE_RECT;
            o->time_appear = ts;
        }
        o->state = TRACKED;
        add_trajectory(o, oh->override_boxes[k], ts);
    }

    float min, max, threshold;
    param_float(oh, "track.fd.min_face_size", &min);
    param_float(oh, "track.fd.max_face_size", &max);
    param_float(oh->face_handler, "fd.face_confidence_threshold", &threshold);
    Candidate *c;
    int found = detect(bgr, w, h, &c);
    int *claimed = calloc((size_t) found + 1, sizeof(int));
    for (int k = 0; k < found; k++) {
        float size = relative_size(&c[k], w, h);
        claimed[k] = size < min || size > max || c[k].conf < threshold;
    }
    for (int i = 0; i < n; i++) {
        Object *o = objects[i];
        if (o->state != TRACKED || skip[i]) {
            continue;
        }
        int best = -1;
        float best_overlap = MIN_OVERLAP;
        for (int k = 0; k < found; k++) {
            float v = claimed[k] ? 0 : overlap(o->box, box_of(&c[k]));
            if (v > best_overlap) {
                best_overlap = v;
                best = k;
            }
        }
        if (best < 0) {
            o->state = LOST;
            o->time_lost = o->traj_time[o->ntraj - 1];
            continue;
        }
        claimed[best] = 1;
        take_face(o, &frame, &c[best], ts);
        skip[i] = 2;
    }
    int next = 0;
    for (int k = 0; k < found; k++) {
        if (claimed[k] || !mask_allows(&oh->mask, &c[k])) {
            continue;
        }
        while (next < n && ((Object *) objects[next])->state != CLEAN) {
            next++;
        }
        if (next == n) {
            break;
        }
        Object *o = objects[next];
        o->id = oh->next_id++;
        o->type = TYPE_FACE;
        o->state = TRACKED;
        o->time_appear = ts;
        take_face(o, &frame, &c[k], ts);
        skip[next] = 2;
    }
    for (int i = 0; i < n && oh->dot_pending; i++) {
        if (skip[i] == 2) {
            record_dot(oh, objects[i]);
        }
    }
    free(c);
    free(claimed);
    free(skip);
    oh->n_override = 0;
    oh->dot_pending = 0;
    img_free(&oh->mask);
    return OK;
}

int IFACE_SetTrackingObjects(void *handler, int n, void **objects, int m, const int *x, const int *y, const int *w,
                             const int *h) {
    ObjectHandler *oh = handler;
    if (!is_entity(handler, E_OBJECT_HANDLER)) {
        return ret(PARAM_ENTITY);
    }
    if (n != m || n < 0 || (n > 0 && (!objects || !x || !y || !w || !h))) {
        return ret(PARAM_GENERIC);
    }
    if (!all_objects(objects, n)) {
        return ret(PARAM_ENTITY);
    }
    oh->override_objects = realloc(oh->override_objects, sizeof(Object *) * (size_t) (n + 1));
    oh->override_boxes = realloc(oh->override_boxes, sizeof(Box) * (size_t) (n + 1));
    for (int i = 0; i < n; i++) {
        Box b = {(float) x[i], (float) y[i], (float) w[i], (float) h[i]};
        oh->override_objects[i] = objects[i];
        oh->override_boxes[i] = b;
    }
    oh->n_override = n;
    return OK;
}

int IFACE_SetTrackingAreaMask(void *handler, const uint8_t *bgr, int w, int h) {
    ObjectHandler *oh = handler;
    if (!is_entity(handler, E_OBJECT_HANDLER)) {
        return ret(PARAM_ENTITY);
    }
    if (!bgr || w <= 0 || h <= 0 || (oh->frame_w && (oh->frame_w != w || oh->frame_h != h))) {
        return ret(PARAM_TRACKING_MASK);
    }
    img_free(&oh->mask);
    return ret(img_copy(&oh->mask, bgr, w, h));
}

int IFACE_SetLivenessDotPosition(void *handler, int x, int y, int64_t ts) {
    ObjectHandler *oh = handler;
    if (!is_entity(handler, E_OBJECT_HANDLER)) {
        return ret(PARAM_ENTITY);
    }
    if (x < 0 || y < 0) {
        return ret(LIVENESS_DOT_POSITION_NOT_VALID);
    }
    if (oh->dot_ever && oh->dot_time == ts) {
        return ret(LIVENESS_DOT_POSITION_REDUNDANT_DEFINITION);
    }
    oh->dotx = x;
    oh->doty = y;
    oh->dot_time = ts;
    oh->dot_pending = oh->dot_ever = 1;
    return OK;
}

/* ---- the object's data ---- */

static Object *object_arg(void *object, void *handler, int *rc) {
    *rc = !is_entity(object, E_OBJECT) || !is_entity(handler, E_OBJECT_HANDLER) ? PARAM_ENTITY : OK;
    return *rc == OK ? object : NULL;
}

int IFACE_CleanObject(void *object, void *handler) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        object_clear(o);
    }
    return ret(rc);
}

int IFACE_GetObjectId(void *object, void *handler, int *id) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *id = o->id;
    }
    return ret(rc);
}

int IFACE_GetObjectBoundingBox(void *object, void *handler, float *x, float *y, float *w, float *h) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *x = o->box.x;
        *y = o->box.y;
        *w = o->box.w;
        *h = o->box.h;
    }
    return ret(rc);
}

int IFACE_GetObjectState(void *object, void *handler, int *state) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *state = o->state;
    }
    return ret(rc);
}

int IFACE_GetObjectType(void *object, void *handler, int *type) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *type = o->type;
    }
    return ret(rc);
}

int IFACE_GetObjectScore(void *object, void *handler, float *score) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *score = o->score;
    }
    return ret(rc);
}

int IFACE_GetObjectTiming(void *object, void *handler, int64_t *appear, int64_t *lost) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (o) {
        *appear = o->time_appear;
        *lost = o->time_lost;
    }
    return ret(rc);
}

int IFACE_GetObjectTrajectory(void *object, void *handler, int *count, float *x, float *y, float *w, float *h,
                              int64_t *time) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (!o) {
        return ret(rc);
    }
    if (!count || *count < 0 || (*count > 0 && (!x || !y || !w || !h || !time))) {
        return ret(PARAM_GENERIC);
    }
    int k = *count < o->ntraj ? *count : o->ntraj;
    for (int i = 0; i < k; i++) {
        int from = o->ntraj - k + i;
        x[i] = o->traj[from].x;
        y[i] = o->traj[from].y;
        w[i] = o->traj[from].w;
        h[i] = o->traj[from].h;
        time[i] = o->traj_time[from];
    }
    *count = k;
    return OK;
}

int IFACE_GetFaceFromObject(void *object, void *handler, void *face, int type) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (!o) {
        return ret(rc);
    }
    if (!is_entity(face, E_FACE)) {
        return ret(PARAM_FACE);
    }
    if (type < 0 || type > 2) {
        return ret(PARAM_INDEX_OUT);
    }
    Face *source = type == 0 ? o->last : type == 1 ? o->discovery : o->best;
    if (!source) {
        return ret(TRACKING_FACE_NOT_AVAILABLE);
    }
    face_copy(face, source);
    return OK;
}

/* ---- unique objects and liveness ---- */

static int find(int *group, int i) {
    while (group[i] != i) {
        i = group[i] = group[group[i]];
    }
    return i;
}

int IFACE_EstimateUniqueObjects(void *handler, void **seen, void **unique, int *count) {
    if (!is_entity(handler, E_OBJECT_HANDLER)) {
        return ret(PARAM_ENTITY);
    }
    int n = count ? *count : -1;
    if (n < 0 || (n > 0 && (!seen || !unique))) {
        return ret(PARAM_GENERIC);
    }
    if (!all_objects(seen, n) || !all_objects(unique, n)) {
        return ret(PARAM_ENTITY);
    }
    float threshold;
    param_float(handler, "oc.face_match_threshold", &threshold);
    int size = template_size();
    uint8_t *templates = malloc((size_t) size * (size_t) n + 1);
    int *group = malloc(sizeof(int) * (size_t) n + 1);
    for (int i = 0; i < n; i++) {
        Object *o = seen[i];
        group[i] = i;
        if (o->best) {
            template_create(o->best, templates + (size_t) i * size);
        }
        for (int j = 0; j < i && o->best; j++) {
            float score;
            if (((Object *) seen[j])->best
                && template_match(templates + (size_t) i * size, templates + (size_t) j * size, &score) == OK
                && score >= threshold) {
                group[find(group, i)] = find(group, j);
            }
        }
    }
    int persons = 0;
    for (int i = 0; i < n; i++) {
        if (find(group, i) != i) {
            continue;
        }
        int best = i;
        for (int j = 0; j < n; j++) {
            if (find(group, j) == i && ((Object *) seen[j])->score > ((Object *) seen[best])->score) {
                best = j;
            }
        }
        object_copy(unique[persons++], seen[best]);
    }
    free(templates);
    free(group);
    *count = persons;
    return OK;
}

int IFACE_GetLivenessState(void *object, void *handler, int *state, int *frames) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (!o) {
        return ret(rc);
    }
    float needed;
    param_float(handler, "track.min_liveness_dot_positions", &needed);
    int distinct = 0;
    for (int i = 0; i < o->ndots; i++) {
        int before = 0;
        for (int j = 0; j < i; j++) {
            before |= o->dots[j].dotx == o->dots[i].dotx && o->dots[j].doty == o->dots[i].doty;
        }
        distinct += !before;
    }
    int enough = distinct >= needed;
    /* LivenessState: NOT_STARTED 0, FINISHED_NOT_ENOUGH 1, FINISHED_ENOUGH 2,
     * INPROGRESS_NOT_ENOUGH 3, INPROGRESS_ENOUGH 4 */
    *state = !o->ndots ? 0 : o->state == LOST ? (enough ? 2 : 1) : (enough ? 4 : 3);
    *frames = o->ndots;
    return OK;
}

int IFACE_GetLivenessScore(void *object, void *handler, float *score) {
    int rc;
    Object *o = object_arg(object, handler, &rc);
    if (!o) {
        return ret(rc);
    }
    int steps = 0, agree = 0;
    for (int i = 1; i < o->ndots; i++) {
        DotRecord a = o->dots[i - 1], b = o->dots[i];
        float ddx = b.dotx - a.dotx, ddy = b.doty - a.doty;
        if (ddx == 0 && ddy == 0) {
            continue;
        }
        steps++;
        agree += ddx * (b.eyex - a.eyex) + ddy * (b.eyey - a.eyey) > 0;
    }
    *score = steps ? 100.0f * agree / steps : 0;
    return OK;
}

/* ---- serialization: "IFSO", the fields, the trajectory, the dot records, then each of the
 * three faces as a length (0 for none) and face_serialize's bytes ---- */

typedef struct {
    uint8_t *data;
    size_t size, capacity;
    const uint8_t *in;
    size_t left;
    int bad;
} Bytes;

static void out(Bytes *b, const void *v, size_t n) {
    if (b->size + n > b->capacity) {
        b->capacity = (b->size + n) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->size, v, n);
    b->size += n;
}

static void in(Bytes *b, void *v, size_t n) {
    if (b->bad || b->left < n) {
        b->bad = 1;
        memset(v, 0, n);
        return;
    }
    memcpy(v, b->in, n);
    b->in += n;
    b->left -= n;
}

static void out_face(Bytes *b, const Face *f) {
    size_t size = 0;
    if (f) {
        face_serialize(f, NULL, 0, &size);
    }
    uint32_t length = (uint32_t) size;
    out(b, &length, 4);
    if (f) {
        uint8_t *bytes = malloc(size);
        face_serialize(f, bytes, size, &size);
        out(b, bytes, size);
        free(bytes);
    }
}

static Face *in_face(Bytes *b) {
    uint32_t length;
    in(b, &length, 4);
    if (b->bad || length == 0) {
        return NULL;
    }
    if (length > b->left) {
        b->bad = 1;
        return NULL;
    }
    Face *f = face_new();
    if (face_deserialize(f, b->in, length) != OK) {
        b->bad = 1;
    }
    b->in += length;
    b->left -= length;
    return f;
}

int IFACE_SerializeEntity(void *entity, uint8_t *buf, int *size) {
    if (!is_entity(entity, E_OBJECT)) {
        return ret(PARAM_ENTITY);
    }
    if (!size) {
        return ret(PARAM_GENERIC);
    }
    Object *o = entity;
    Bytes b = {0};
    out(&b, "IFSO", 4);
    out(&b, &o->state, 4);
    out(&b, &o->type, 4);
    out(&b, &o->id, 4);
    out(&b, &o->box, sizeof(Box));
    out(&b, &o->score, 4);
    out(&b, &o->time_appear, 8);
    out(&b, &o->time_lost, 8);
    out(&b, &o->ntraj, 4);
    out(&b, o->traj, sizeof(Box) * (size_t) o->ntraj);
    out(&b, o->traj_time, sizeof(int64_t) * (size_t) o->ntraj);
    out(&b, &o->ndots, 4);
    out(&b, o->dots, sizeof(DotRecord) * (size_t) o->ndots);
    out_face(&b, o->last);
    out_face(&b, o->discovery);
    out_face(&b, o->best);
    int rc = OK;
    if (buf && *size < (int) b.size) {
        rc = PARAM_BUFFER_SIZE;
    } else {
        if (buf) {
            memcpy(buf, b.data, b.size);
        }
        *size = (int) b.size;
    }
    free(b.data);
    return ret(rc);
}

int IFACE_DeserializeEntity(void *entity, const uint8_t *buf, int size) {
    if (!is_entity(entity, E_OBJECT)) {
        return ret(PARAM_ENTITY);
    }
    if (!buf || size < 4 || memcmp(buf, "IFSO", 4) != 0) {
        return ret(PARAM_GENERIC);
    }
    Bytes b = {NULL, 0, 0, buf + 4, (size_t) size - 4, 0};
    Object read;
    memset(&read, 0, sizeof read);
    in(&b, &read.state, 4);
    in(&b, &read.type, 4);
    in(&b, &read.id, 4);
    in(&b, &read.box, sizeof(Box));
    in(&b, &read.score, 4);
    in(&b, &read.time_appear, 8);
    in(&b, &read.time_lost, 8);
    in(&b, &read.ntraj, 4);
    if (read.ntraj < 0 || (size_t) read.ntraj * (sizeof(Box) + 8) > b.left) {
        return ret(PARAM_GENERIC);
    }
    read.traj = malloc(sizeof(Box) * (size_t) read.ntraj + 1);
    read.traj_time = malloc(sizeof(int64_t) * (size_t) read.ntraj + 1);
    in(&b, read.traj, sizeof(Box) * (size_t) read.ntraj);
    in(&b, read.traj_time, sizeof(int64_t) * (size_t) read.ntraj);
    in(&b, &read.ndots, 4);
    if (read.ndots < 0 || (size_t) read.ndots * sizeof(DotRecord) > b.left) {
        read.ndots = 0;
        b.bad = 1;
    }
    read.dots = malloc(sizeof(DotRecord) * (size_t) read.ndots + 1);
    in(&b, read.dots, sizeof(DotRecord) * (size_t) read.ndots);
    read.last = in_face(&b);
    read.discovery = in_face(&b);
    read.best = in_face(&b);
    int rc = b.bad || b.left != 0 ? PARAM_GENERIC : object_copy(entity, &read);
    object_clear(&read);
    return ret(rc);
}

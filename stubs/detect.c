/*
 * STAND-IN, not the real SDK (see iface_stub.h): a plain detector, and the face's eyes, feature
 * points, serialization.
 *
 * Detector: the background is the mean colour of the image's border pixels; a pixel whose colour
 * differs from it by more than FG_MARGIN in some channel is foreground; each 4-connected
 * foreground region of at least MIN_REGION pixels is a face candidate with its bounding box. Its
 * eyes lie at 30% and 70% of the box's width and 40% of its height (the right eye on the image's
 * left). Its confidence, 0-10000, is 10000 * fill * contrast, fill being the share of the box the
 * region covers and contrast its mean difference from the background over 64, at most 1.
 *
 * A face's region follows from its two eyes alone: with d the eye distance and the eye line as
 * the x axis, it spans 1.25 d to each side of the eyes' midpoint, 1.25 d above and 1.875 d below.
 */
#include "iface_stub.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FG_MARGIN 40
#define MIN_REGION 25

/* Feature points in eye distances from the eyes' midpoint (x along the eye line, y down). */
static const float FEATURE_UV[FEATURE_COUNT][2] = {
    {-0.75f, 0}, {-0.5f, 0}, {-0.25f, 0}, {0.25f, 0}, {0.5f, 0}, {0.75f, 0},  /* eyes */
    {0, 0.1f}, {-0.2f, 0.6f}, {0, 0.55f}, {0.2f, 0.6f}, {0, 0.65f},            /* nose */
    {-0.4f, 1.0f}, {0, 1.0f}, {0.4f, 1.0f}, {0, 0.9f}, {0, 1.1f},              /* mouth */
    {-0.75f, -0.3f}, {-0.2f, -0.3f}, {0.2f, -0.3f}, {0.75f, -0.3f},           /* eyebrows */
    {-1.1f, 0.5f}, {0, 1.7f}, {1.1f, 0.5f},                                    /* face edge */
};

void face_frame(const Face *f, Frame *fr) {
    float dx = f->lx - f->rx, dy = f->ly - f->ry;
    fr->d = sqrtf(dx * dx + dy * dy);
    fr->ex = fr->d > 0 ? dx / fr->d : 1;
    fr->ey = fr->d > 0 ? dy / fr->d : 0;
    fr->cx = (f->rx + f->lx) / 2;
    fr->cy = (f->ry + f->ly) / 2;
}

void frame_point(const Frame *fr, float u, float v, float *x, float *y) {
    *x = fr->cx + fr->d * (u * fr->ex - v * fr->ey);
    *y = fr->cy + fr->d * (u * fr->ey + v * fr->ex);
}

void region_point(const Frame *fr, int i, int j, int columns, int rows, float *x, float *y) {
    frame_point(fr, -1.25f + 2.5f * (i + 0.5f) / columns, -1.25f + 3.125f * (j + 0.5f) / rows, x, y);
}

/* 10000 * fill * contrast, the contrast being the mean difference from the background over 64,
 * at most 1. */
static float confidence(float fill, double meanDifference) {
    float contrast = (float) meanDifference / 64;
    return 10000 * fill * (contrast < 1 ? contrast : 1);
}

void bg_colour(const uint8_t *bgr, int w, int h, float bg[3]) {
    double sum[3] = {0, 0, 0};
    long n = 0;
    for (int y = 0; y < h; y++) {
        int step = (y == 0 || y == h - 1) ? 1 : (w > 1 ? w - 1 : 1);
        for (int x = 0; x < w; x += step) {
            for (int c = 0; c < 3; c++) {
                sum[c] += bgr[((size_t) y * w + x) * 3 + c];
            }
            n++;
        }
    }
    for (int c = 0; c < 3; c++) {
        bg[c] = n ? (float) (sum[c] / n) : 0;
    }
}

static float difference(const uint8_t *p, const float bg[3]) {
    float best = 0;
    for (int c = 0; c < 3; c++) {
        float d = fabsf(p[c] - bg[c]);
        best = d > best ? d : best;
    }
    return best;
}

int is_foreground(const uint8_t *p, const float bg[3]) {
    return difference(p, bg) > FG_MARGIN;
}

static int by_confidence(const void *a, const void *b) {
    float ca = ((const Candidate *) a)->conf, cb = ((const Candidate *) b)->conf;
    return ca < cb ? 1 : ca > cb ? -1 : 0;
}

int detect(const uint8_t *bgr, int w, int h, Candidate **out) {
    *out = NULL;
    if (!bgr || w <= 0 || h <= 0) {
        return 0;
    }
    float bg[3];
    bg_colour(bgr, w, h, bg);
    size_t count = (size_t) w * (size_t) h;
    uint8_t *seen = calloc(count, 1);
    int *stack = malloc(count * sizeof(int));
    int n = 0, capacity = 0;
    for (size_t start = 0; start < count; start++) {
        if (seen[start] || !is_foreground(bgr + start * 3, bg)) {
            continue;
        }
        int top = 0, pixels = 0;
        double diff = 0;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        stack[top++] = (int) start;
        seen[start] = 1;
        while (top) {
            int i = stack[--top], x = i % w, y = i / w;
            pixels++;
            diff += difference(bgr + (size_t) i * 3, bg);
            x0 = x < x0 ? x : x0;
            x1 = x > x1 ? x : x1;
            y0 = y < y0 ? y : y0;
            y1 = y > y1 ? y : y1;
            int next[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && !seen[next[k]] && is_foreground(bgr + (size_t) next[k] * 3, bg)) {
                    seen[next[k]] = 1;
                    stack[top++] = next[k];
                }
            }
        }
        if (pixels < MIN_REGION) {
            continue;
        }
        if (n == capacity) {
            capacity = capacity ? capacity * 2 : 8;
            *out = realloc(*out, sizeof(Candidate) * (size_t) capacity);
        }
        float fill = (float) pixels / ((float) (x1 - x0 + 1) * (float) (y1 - y0 + 1));
        Candidate c = {x0, y0, x1, y1, confidence(fill, diff / pixels)};
        (*out)[n++] = c;
    }
    free(seen);
    free(stack);
    if (n) {
        qsort(*out, (size_t) n, sizeof(Candidate), by_confidence);
    }
    return n;
}

static void candidate_eyes(const Candidate *c, float *rx, float *ry, float *lx, float *ly) {
    float bw = (float) (c->x1 - c->x0 + 1), bh = (float) (c->y1 - c->y0 + 1);
    *rx = c->x0 + 0.3f * bw;
    *lx = c->x0 + 0.7f * bw;
    *ry = *ly = c->y0 + 0.4f * bh;
}

static int face_set(Face *f, const uint8_t *bgr, int w, int h, float rx, float ry, float lx, float ly, float conf) {
    face_clear(f);
    f->rx = rx;
    f->ry = ry;
    f->lx = lx;
    f->ly = ly;
    f->conf = conf;
    f->computed = 1;
    f->valid = 1;
    return img_copy(&f->img, bgr, w, h);
}

int face_fill_detected(Face *f, const uint8_t *bgr, int w, int h, const Candidate *c) {
    float rx, ry, lx, ly;
    candidate_eyes(c, &rx, &ry, &lx, &ly);
    return face_set(f, bgr, w, h, rx, ry, lx, ly, c->conf);
}

/* Confidence of the region that the eyes give: the foreground share of the region times the
 * contrast, as for a detected candidate. */
static float region_confidence(const Face *f) {
    Frame fr;
    face_frame(f, &fr);
    float bg[3];
    bg_colour(f->img.bgr, f->img.w, f->img.h, bg);
    int steps = 40, total = 0, fg = 0;
    double diff = 0;
    for (int j = 0; j < steps; j++) {
        for (int i = 0; i < steps; i++) {
            float x, y;
            region_point(&fr, i, j, steps, steps, &x, &y);
            total++;
            int px = (int) x, py = (int) y;
            if (x < 0 || y < 0 || px >= f->img.w || py >= f->img.h) {
                continue;
            }
            const uint8_t *p = f->img.bgr + ((size_t) py * f->img.w + px) * 3;
            if (is_foreground(p, bg)) {
                fg++;
                diff += difference(p, bg);
            }
        }
    }
    return fg && fr.d > 0 ? confidence((float) fg / total, diff / fg) : 0;
}

float relative_size(const Candidate *c, int w, int h) {
    float bw = (float) (c->x1 - c->x0 + 1), bh = (float) (c->y1 - c->y0 + 1);
    return (bw > bh ? bw : bh) / (float) (w < h ? w : h);
}

static int filter_and_fill(const uint8_t *bgr, int w, int h, Candidate *c, int n, float min, float max,
                           float minArea, float threshold, int *count, void **faces) {
    int capacity = *count, found = 0;
    for (int i = 0; i < n && found < capacity; i++) {
        float bw = (float) (c[i].x1 - c[i].x0 + 1), bh = (float) (c[i].y1 - c[i].y0 + 1);
        float size = relative_size(&c[i], w, h);
        if (size < min || size > max || bw * bh < minArea * (float) w * (float) h || c[i].conf < threshold) {
            continue;
        }
        if (!is_entity(faces[found], E_FACE)) {
            return PARAM_FACE;
        }
        face_fill_detected(faces[found++], bgr, w, h, &c[i]);
    }
    *count = found;
    return OK;
}

static int detect_into(const uint8_t *bgr, int w, int h, float min, float max, float minArea, void *handler,
                       int *count, void **faces) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!bgr || w <= 0 || h <= 0 || !count || *count < 0 || (*count > 0 && !faces)) {
        return ret(PARAM_GENERIC);
    }
    float threshold;
    param_float(handler, "fd.face_confidence_threshold", &threshold);
    Candidate *c;
    int n = detect(bgr, w, h, &c);
    int rc = filter_and_fill(bgr, w, h, c, n, min, max, minArea, threshold, count, faces);
    free(c);
    return ret(rc);
}

int IFACE_DetectFaces(const uint8_t *bgr, int w, int h, float min, float max, void *handler, int *count, void **faces) {
    return detect_into(bgr, w, h, min, max, 0, handler, count, faces);
}

int IFACE_DetectFacesOfArea(const uint8_t *bgr, int w, int h, float minArea, void *handler, int *count, void **faces) {
    return detect_into(bgr, w, h, 0, INFINITY, minArea, handler, count, faces);
}

int IFACE_DetectFaceForced(const uint8_t *bgr, int w, int h, float min, float max, void *handler, int *count, void *face) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!bgr || w <= 0 || h <= 0 || !count) {
        return ret(PARAM_GENERIC);
    }
    if (!is_entity(face, E_FACE)) {
        return ret(PARAM_FACE);
    }
    Candidate *c;
    int n = detect(bgr, w, h, &c);
    *count = 1;
    void *faces[1] = {face};
    int rc = filter_and_fill(bgr, w, h, c, n, min, max, 0, -INFINITY, count, faces);
    free(c);
    return ret(rc);
}

int IFACE_DetectFacesAtPositions(const uint8_t *bgr, int w, int h, int n, const float *rx, const float *ry,
                                 const float *lx, const float *ly, void *handler, void **faces) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!bgr || w <= 0 || h <= 0 || n < 0 || (n > 0 && (!rx || !ry || !lx || !ly || !faces))) {
        return ret(PARAM_GENERIC);
    }
    for (int i = 0; i < n; i++) {
        if (!is_entity(faces[i], E_FACE)) {
            return ret(PARAM_FACE);
        }
        Face *f = faces[i];
        face_set(f, bgr, w, h, rx[i], ry[i], lx[i], ly[i], 0);
        f->conf = region_confidence(f);
    }
    return OK;
}

Face *face_arg(void *face, void *handler, int *rc) {
    *rc = !is_entity(handler, E_FACE_HANDLER) ? PARAM_FACE_HANDLER
        : !is_entity(face, E_FACE) || !((Face *) face)->valid ? PARAM_FACE : OK;
    return *rc == OK ? face : NULL;
}

int IFACE_GetFaceBasicInfo(void *face, void *handler, float *rx, float *ry, float *lx, float *ly, float *conf) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f) {
        return ret(rc);
    }
    *rx = f->rx;
    *ry = f->ry;
    *lx = f->lx;
    *ly = f->ly;
    *conf = f->conf;
    return OK;
}

int IFACE_GetFaceFeatures(void *face, void *handler, const int *ids, int n, float *x, float *y, float *score) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f) {
        return ret(rc);
    }
    if (n < 0 || (n > 0 && (!ids || !x || !y || !score))) {
        return ret(PARAM_GENERIC);
    }
    Frame fr;
    face_frame(f, &fr);
    for (int i = 0; i < n; i++) {
        int id = ids[i];
        x[i] = y[i] = 0;
        if (id < 0 || id >= FEATURE_COUNT || (!f->computed && !f->has[id])) {
            score[i] = -2;
        } else if (f->has[id]) {
            x[i] = f->px[id];
            y[i] = f->py[id];
            score[i] = f->pconf[id];
        } else {
            frame_point(&fr, FEATURE_UV[id][0], FEATURE_UV[id][1], &x[i], &y[i]);
            score[i] = f->conf / 10000;
        }
    }
    return OK;
}

static int set_features(void *face, void *handler, const uint8_t *bgr, int w, int h, const int *ids, int n,
                        const float *x, const float *y, const float *conf, float faceConf) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!is_entity(face, E_FACE)) {
        return ret(PARAM_FACE);
    }
    if (!bgr || w <= 0 || h <= 0 || n < 0 || (n > 0 && (!ids || !x || !y))) {
        return ret(PARAM_GENERIC);
    }
    int eyes = 0;
    for (int i = 0; i < n; i++) {
        if (ids[i] < 0 || ids[i] >= FEATURE_COUNT) {
            return ret(PARAM_FEATURE);
        }
        eyes |= ids[i] == 1 ? 1 : ids[i] == 4 ? 2 : 0;
    }
    if (eyes != 3) {
        return ret(PARAM_FEATURE);
    }
    Face *f = face;
    face_clear(f);
    for (int i = 0; i < n; i++) {
        int id = ids[i];
        f->has[id] = 1;
        f->px[id] = x[i];
        f->py[id] = y[i];
        f->pconf[id] = conf ? conf[i] : -1;
    }
    f->rx = f->px[1];
    f->ry = f->py[1];
    f->lx = f->px[4];
    f->ly = f->py[4];
    f->conf = faceConf;
    f->valid = 1;
    return ret(img_copy(&f->img, bgr, w, h));
}

int IFACE_SetFaceFeatures(void *face, void *handler, const uint8_t *bgr, int w, int h, const int *ids, int n,
                          const float *x, const float *y, float faceConf) {
    return set_features(face, handler, bgr, w, h, ids, n, x, y, NULL, faceConf);
}

int IFACE_SetFaceFeaturesWithConfidence(void *face, void *handler, const uint8_t *bgr, int w, int h, const int *ids,
                                        int n, const float *x, const float *y, const float *conf, float faceConf) {
    return set_features(face, handler, bgr, w, h, ids, n, x, y, conf, faceConf);
}

/* ---- serialization: "IFSF", then the fields below, then the image's pixels ---- */

#define FACE_HEADER (4 + 6 * 4 + FEATURE_COUNT * 4 * 4 + 2 * 4)

static void put(uint8_t **p, const void *v) {
    memcpy(*p, v, 4);
    *p += 4;
}

static void get(const uint8_t **p, void *v) {
    memcpy(v, *p, 4);
    *p += 4;
}

int face_serialize(const Face *f, uint8_t *buf, size_t cap, size_t *size) {
    *size = FACE_HEADER + (size_t) f->img.w * f->img.h * 3;
    if (!buf) {
        return OK;
    }
    if (cap < *size) {
        return PARAM_BUFFER_SIZE;
    }
    uint8_t *p = buf;
    memcpy(p, "IFSF", 4);
    p += 4;
    put(&p, &f->rx);
    put(&p, &f->ry);
    put(&p, &f->lx);
    put(&p, &f->ly);
    put(&p, &f->conf);
    put(&p, &f->computed);
    for (int i = 0; i < FEATURE_COUNT; i++) {
        put(&p, &f->has[i]);
        put(&p, &f->px[i]);
        put(&p, &f->py[i]);
        put(&p, &f->pconf[i]);
    }
    put(&p, &f->img.w);
    put(&p, &f->img.h);
    memcpy(p, f->img.bgr, (size_t) f->img.w * f->img.h * 3);
    return OK;
}

int face_deserialize(Face *f, const uint8_t *buf, size_t size) {
    if (!buf || size < FACE_HEADER || memcmp(buf, "IFSF", 4) != 0) {
        return PARAM_FACE;
    }
    Face read = {0};
    const uint8_t *p = buf + 4;
    get(&p, &read.rx);
    get(&p, &read.ry);
    get(&p, &read.lx);
    get(&p, &read.ly);
    get(&p, &read.conf);
    get(&p, &read.computed);
    for (int i = 0; i < FEATURE_COUNT; i++) {
        get(&p, &read.has[i]);
        get(&p, &read.px[i]);
        get(&p, &read.py[i]);
        get(&p, &read.pconf[i]);
    }
    get(&p, &read.img.w);
    get(&p, &read.img.h);
    if (read.img.w <= 0 || read.img.h <= 0 || read.img.w > 100000 || read.img.h > 100000
        || size != FACE_HEADER + (size_t) read.img.w * read.img.h * 3) {
        return PARAM_FACE;
    }
    read.valid = 1;
    read.img.bgr = (uint8_t *) p;
    face_copy(f, &read);
    return OK;
}

int IFACE_SerializeFace(void *face, void *handler, uint8_t *buf, int *size) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f || !size) {
        return ret(f ? PARAM_GENERIC : rc);
    }
    size_t length;
    rc = face_serialize(f, buf, buf ? (size_t) *size : 0, &length);
    if (rc == OK) {
        *size = (int) length;
    }
    return ret(rc);
}

int IFACE_DeserializeFace(void *face, void *handler, const uint8_t *buf, int size) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!is_entity(face, E_FACE)) {
        return ret(PARAM_FACE);
    }
    return ret(size > 0 ? face_deserialize(face, buf, (size_t) size) : PARAM_FACE);
}

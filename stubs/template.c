/*
 * STAND-IN, not the real SDK (see iface_stub.h): face templates and matching.
 *
 * A template is a 16-byte header, "IFTP", major version 1, minor version 0, quality 0-100, a zero
 * byte, the payload's length and a checksum (both 32-bit little endian), then the payload: a
 * 32 x 40 grey thumbnail of the inner face (one eye distance d to each side of the eyes'
 * midpoint, d above and 1.5 d below, along and across the eye line), each cell the mean of 2 x 2
 * samples, normalized to zero mean and unit deviation and stored as signed bytes (32 per
 * deviation).
 * Quality: 100 * confidence / 10000 * s / (s + 10), s the mean |Laplacian| (attributes.c).
 * Match score, 0-100: 100 * the cosine similarity of the two payloads, 0 when it is negative.
 */
#include "iface_stub.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define TW 32
#define TH 40
#define PAYLOAD (TW * TH)
#define HEADER 16
#define MAJOR 1
#define MINOR 0

int template_size(void) {
    return HEADER + PAYLOAD;
}

static uint32_t read32(const uint8_t *p) {
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static void write32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) {
        p[i] = (uint8_t) (v >> (8 * i));
    }
}

static uint32_t checksum(const uint8_t *payload, uint32_t length) {
    uint32_t sum = 2166136261u;
    for (uint32_t i = 0; i < length; i++) {
        sum = (sum ^ payload[i]) * 16777619u;
    }
    return sum;
}

static void seal(uint8_t *t, int quality) {
    memcpy(t, "IFTP", 4);
    t[4] = MAJOR;
    t[5] = MINOR;
    t[6] = (uint8_t) quality;
    t[7] = 0;
    write32(t + 8, PAYLOAD);
    write32(t + 12, checksum(t + HEADER, PAYLOAD));
}

static int valid(const uint8_t *t) {
    return t && memcmp(t, "IFTP", 4) == 0 && t[6] <= 100 && read32(t + 8) > 0 && read32(t + 8) <= 1 << 20
        && read32(t + 12) == checksum(t + HEADER, read32(t + 8));
}

int template_create(const Face *f, uint8_t *out) {
    Frame fr;
    face_frame(f, &fr);
    float cells[PAYLOAD];
    double sum = 0, sum2 = 0;
    for (int j = 0; j < TH; j++) {
        for (int i = 0; i < TW; i++) {
            float g = 0;
            for (int s = 0; s < 4; s++) {
                float x, y;
                frame_point(&fr, -1 + 2.0f * (i + (s % 2 + 0.5f) / 2) / TW, -1 + 2.5f * (j + (s / 2 + 0.5f) / 2) / TH,
                            &x, &y);
                int px = (int) x, py = (int) y;
                if (x >= 0 && y >= 0 && px < f->img.w && py < f->img.h) {
                    g += grey(&f->img, px, py) / 4;
                }
            }
            cells[j * TW + i] = g;
            sum += g;
            sum2 += (double) g * g;
        }
    }
    double mean = sum / PAYLOAD, sd = sqrt(fmax(sum2 / PAYLOAD - mean * mean, 1e-6));
    for (int k = 0; k < PAYLOAD; k++) {
        double z = (cells[k] - mean) / sd * 32;
        out[HEADER + k] = (uint8_t) (int8_t) lround(z < -127 ? -127 : z > 127 ? 127 : z);
    }
    float sharpness = 0;
    attribute_raw(f, 37, &sharpness);
    sharpness /= 1000;
    float quality = 100 * f->conf / 10000 * sharpness / (sharpness + 10);
    seal(out, (int) lroundf(quality < 0 ? 0 : quality > 100 ? 100 : quality));
    return OK;
}

int template_match(const uint8_t *t1, const uint8_t *t2, float *score) {
    if (!valid(t1) || !valid(t2)) {
        return VERIFICATION_CORRUPTED;
    }
    if (t1[4] != t2[4] || t1[5] != t2[5] || read32(t1 + 8) != read32(t2 + 8)) {
        return VERIFICATION_INCOMPATIBLE;
    }
    double dot = 0, n1 = 0, n2 = 0;
    for (uint32_t k = 0; k < read32(t1 + 8); k++) {
        double a = (int8_t) t1[HEADER + k], b = (int8_t) t2[HEADER + k];
        dot += a * b;
        n1 += a * a;
        n2 += b * b;
    }
    double cosine = n1 > 0 && n2 > 0 ? dot / sqrt(n1 * n2) : 0;
    *score = (float) (100 * (cosine > 0 ? cosine : 0));
    return OK;
}

int IFACE_CreateTemplate(void *face, void *handler, int version, int *size, uint8_t *buf) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    if (!f || !size) {
        return ret(f ? PARAM_GENERIC : rc);
    }
    if (version != 0 && version != MAJOR * 100 + MINOR) {
        return ret(VERIFICATION_VERSION);
    }
    if (buf && *size < template_size()) {
        return ret(PARAM_BUFFER_SIZE);
    }
    *size = template_size();
    return buf ? ret(template_create(f, buf)) : OK;
}

int IFACE_CreateTemplateBatch(void *handler, int n, void **faces, int *size, uint8_t **templates) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (n < 0 || !size || (n > 0 && !faces)) {
        return ret(PARAM_GENERIC);
    }
    int rc;
    for (int i = 0; i < n; i++) {
        if (!face_arg(faces[i], handler, &rc)) {
            return ret(rc);
        }
    }
    if (templates && *size < template_size()) {
        return ret(PARAM_BUFFER_SIZE);
    }
    *size = template_size();
    for (int i = 0; templates && i < n; i++) {
        template_create(faces[i], templates[i]);
    }
    return OK;
}

int IFACE_GetTemplateInfo(void *handler, const uint8_t *t, int *major, int *minor, int *quality) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!valid(t)) {
        return ret(VERIFICATION_CORRUPTED);
    }
    *major = t[4];
    *minor = t[5];
    *quality = t[6];
    return OK;
}

int IFACE_MatchTemplate(void *handler, const uint8_t *t1, const uint8_t *t2, float *score) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    return ret(template_match(t1, t2, score));
}

int IFACE_AverageTemplates(void *handler, uint8_t **templates, int n, int *size, uint8_t *buf) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (n <= 0 || !templates || !size) {
        return ret(PARAM_GENERIC);
    }
    for (int i = 0; i < n; i++) {
        if (!valid(templates[i])) {
            return ret(VERIFICATION_CORRUPTED);
        }
        if (templates[i][4] != MAJOR || templates[i][5] != MINOR || read32(templates[i] + 8) != PAYLOAD) {
            return ret(VERIFICATION_INCOMPATIBLE);
        }
    }
    if (buf && *size < template_size()) {
        return ret(PARAM_BUFFER_SIZE);
    }
    *size = template_size();
    if (!buf) {
        return OK;
    }
    int quality = 0;
    for (int k = 0; k < PAYLOAD; k++) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (int8_t) templates[i][HEADER + k];
        }
        buf[HEADER + k] = (uint8_t) (int8_t) lround((double) sum / n);
    }
    for (int i = 0; i < n; i++) {
        quality += templates[i][6];
    }
    seal(buf, quality / n);
    return OK;
}

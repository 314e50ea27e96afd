/*
 * STAND-IN, not the real SDK (see iface_stub.h): face crops, segmentation and passive liveness.
 *
 * Crops are rectangles in the face's frame (detect.c), in eye distances d from the eyes'
 * midpoint, x along the eye line and y down, so they turn with the eye line:
 *   TOKEN_FRONTAL           x -1.5..1.5,  y -1.6..2.4
 *   FULL_FRONTAL            x -2..2,      y -2.4..2.9333
 *   TOKEN_NOT_FRONTAL       x -1.25..1.25, y -1.25..1.875 (the face region)
 *   *_EXTENDED              the frontal crop scaled about the eyes' midpoint by the handler's
 *                           img.face_crop_*_extended_scale
 * A crop image is d pixels per eye distance, sampled from the nearest pixel of the face's image;
 * outside the image, img.background_color (hex RRGGBB) fills in. Segmentation calls a pixel face
 * where the detector calls it foreground.
 *
 * Passive liveness score, 0-100: 100 * (1 - exp(-(t + c) / 20)), t being the mean grey
 * difference between neighbouring face pixels (texture) and c the standard deviation of their
 * colour's difference from grey (colour variety). A flat, uniform face scores 0.
 */
#include "iface_stub.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    Frame fr;
    float u0, v0, u1, v1;
    int w, h;
    uint8_t bg[3];
} Crop;

static int crop_of(const Face *f, void *handler, int method, Crop *c) {
    static const float BOXES[5][4] = {
        {-1.5f, -1.6f, 1.5f, 2.4f}, {-2, -2.4f, 2, 2.9333f}, {-2, -2.4f, 2, 2.9333f},
        {-1.25f, -1.25f, 1.25f, 1.875f}, {-1.5f, -1.6f, 1.5f, 2.4f},
    };
    if (method < 0 || method > 4) {
        return PARAM_INDEX_OUT;
    }
    float scale = 1;
    if (method == 2) {
        param_float(handler, "img.face_crop_full_frontal_extended_scale", &scale);
    } else if (method == 4) {
        param_float(handler, "img.face_crop_token_frontal_extended_scale", &scale);
    }
    face_frame(f, &c->fr);
    c->u0 = BOXES[method][0] * scale;
    c->v0 = BOXES[method][1] * scale;
    c->u1 = BOXES[method][2] * scale;
    c->v1 = BOXES[method][3] * scale;
    c->w = (int) lroundf((c->u1 - c->u0) * c->fr.d);
    c->h = (int) lroundf((c->v1 - c->v0) * c->fr.d);
    const char *colour = param_get(handler, "img.background_color");
    unsigned long rgb = strtoul(colour[0] == '#' ? colour + 1 : colour, NULL, 16);
    c->bg[0] = (uint8_t) rgb;
    c->bg[1] = (uint8_t) (rgb >> 8);
    c->bg[2] = (uint8_t) (rgb >> 16);
    return c->w > 0 && c->h > 0 && c->w < 20000 && c->h < 20000 ? OK : ALGORITHM_IMPOSSIBLE_TO_SOLVE;
}

/* The source pixel of crop pixel (i, j), or NULL outside the image. */
static const uint8_t *source(const Face *f, const Crop *c, int i, int j) {
    float x, y;
    frame_point(&c->fr, c->u0 + (c->u1 - c->u0) * (i + 0.5f) / c->w, c->v0 + (c->v1 - c->v0) * (j + 0.5f) / c->h, &x, &y);
    int px = (int) floorf(x), py = (int) floorf(y);
    if (px < 0 || py < 0 || px >= f->img.w || py >= f->img.h) {
        return NULL;
    }
    return f->img.bgr + ((size_t) py * f->img.w + px) * 3;
}

int IFACE_GetFaceCropRectangle(void *face, void *handler, int method, float *rect) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    Crop c;
    if (!f || (rc = crop_of(f, handler, method, &c)) != OK) {
        return ret(rc);
    }
    const float corners[4][2] = {{c.u0, c.v0}, {c.u1, c.v0}, {c.u1, c.v1}, {c.u0, c.v1}};
    for (int k = 0; k < 4; k++) {
        frame_point(&c.fr, corners[k][0], corners[k][1], &rect[2 * k], &rect[2 * k + 1]);
    }
    return OK;
}

/* type -1: the plain crop; 0 MASK, 1 MASKED, 2 MASKED_ALPHA. */
static int render(void *face, void *handler, int method, int type, int *pw, int *ph, int *pchannels, int *plength,
                  uint8_t *buf) {
    int rc;
    Face *f = face_arg(face, handler, &rc);
    Crop c;
    if (!f || (rc = crop_of(f, handler, method, &c)) != OK) {
        return ret(rc);
    }
    if (type < -1 || type > 2) {
        return ret(PARAM_INDEX_OUT);
    }
    int channels = type == 0 ? 1 : type == 2 ? 4 : 3;
    int length = c.w * c.h * channels;
    if (buf && *plength < length) {
        return ret(PARAM_BUFFER_SIZE);
    }
    *pw = c.w;
    *ph = c.h;
    *plength = length;
    if (pchannels) {
        *pchannels = channels;
    }
    if (!buf) {
        return OK;
    }
    float bg[3];
    bg_colour(f->img.bgr, f->img.w, f->img.h, bg);
    for (int j = 0; j < c.h; j++) {
        for (int i = 0; i < c.w; i++) {
            const uint8_t *p = source(f, &c, i, j);
            int face_pixel = p && is_foreground(p, bg);
            uint8_t *out = buf + ((size_t) j * c.w + i) * channels;
            if (type == 0) {
                out[0] = face_pixel ? 255 : 0;
                continue;
            }
            memcpy(out, p && (type == -1 || face_pixel) ? p : c.bg, 3);
            if (type == 2) {
                out[3] = face_pixel ? 255 : 0;
            }
        }
    }
    return OK;
}

int IFACE_GetFaceCropImage(void *face, void *handler, int method, int *pw, int *ph, int *plength, uint8_t *buf) {
    return render(face, handler, method, -1, pw, ph, NULL, plength, buf);
}

int IFACE_GetFaceSegmentation(void *face, void *handler, int method, int type, int *pw, int *ph, int *pchannels,
                              int *plength, uint8_t *buf) {
    return render(face, handler, method, type < 0 ? 99 : type, pw, ph, pchannels, plength, buf);
}

int IFACE_GetPassiveLiveness(void *handler, const uint8_t *bgr, int w, int h, float *score) {
    if (!is_entity(handler, E_FACE_HANDLER)) {
        return ret(PARAM_FACE_HANDLER);
    }
    if (!bgr || w <= 0 || h <= 0 || !score) {
        return ret(PARAM_GENERIC);
    }
    float threshold;
    param_float(handler, "fd.face_confidence_threshold", &threshold);
    Candidate *c;
    int n = detect(bgr, w, h, &c), faces = 0, k = 0;
    for (int i = 0; i < n; i++) {
        if (c[i].conf >= threshold) {
            k = faces++ ? k : i;
        }
    }
    if (faces != 1) {
        free(c);
        return ret(faces ? LIVENESS_TOO_MANY_FACES : LIVENESS_NO_FACE);
    }
    float bg[3];
    bg_colour(bgr, w, h, bg);
    double texture = 0, chroma = 0, chroma2 = 0;
    long steps = 0, pixels = 0;
    for (int y = c[k].y0; y <= c[k].y1; y++) {
        for (int x = c[k].x0; x <= c[k].x1; x++) {
            const uint8_t *p = bgr + ((size_t) y * w + x) * 3;
            if (!is_foreground(p, bg)) {
                continue;
            }
            float g = (p[0] + p[1] + p[2]) / 3.0f;
            double colour = fabsf(p[0] - g) + fabsf(p[1] - g) + fabsf(p[2] - g);
            chroma += colour;
            chroma2 += colour * colour;
            pixels++;
            for (int k2 = 0; k2 < 2; k2++) {
                int nx = x + (k2 == 0), ny = y + (k2 == 1);
                const uint8_t *q = bgr + ((size_t) ny * w + nx) * 3;
                if (nx < w && ny < h && is_foreground(q, bg)) {
                    texture += fabsf((q[0] + q[1] + q[2]) / 3.0f - g);
                    steps++;
                }
            }
        }
    }
    free(c);
    double t = steps ? texture / steps : 0;
    double mean = pixels ? chroma / pixels : 0;
    double variety = pixels ? sqrt(fmax(0, chroma2 / pixels - mean * mean)) : 0;
    *score = (float) (100 * (1 - exp(-(t + variety) / 20)));
    return OK;
}

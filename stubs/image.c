/*
 * STAND-IN, not the real SDK (see iface_stub.h): image decoding and encoding. BMP, PNG and JPEG
 * go through Debian's stb_image and stb_image_write, TIFF through libtiff.
 */
#include "iface_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tiffio.h>

#pragma GCC diagnostic ignored "-Wunused-function"
#define STB_IMAGE_IMPLEMENTATION
#define STB_IMAGE_STATIC
#define STBI_NO_STDIO
#include <stb_image.h>
#define STB_IMAGE_WRITE_IMPLEMENTATION
#define STB_IMAGE_WRITE_STATIC
#define STBI_WRITE_NO_STDIO
#include <stb_image_write.h>

int img_copy(Img *dst, const uint8_t *bgr, int w, int h) {
    size_t length = (size_t) w * (size_t) h * 3;
    dst->bgr = malloc(length + 1);
    if (!dst->bgr) {
        return 102;
    }
    if (bgr) {
        memcpy(dst->bgr, bgr, length);
    }
    dst->w = w;
    dst->h = h;
    return OK;
}

float grey(const Img *img, int x, int y) {
    const uint8_t *p = img->bgr + ((size_t) y * img->w + x) * 3;
    return 0.114f * p[0] + 0.587f * p[1] + 0.299f * p[2];
}

void img_free(Img *img) {
    free(img->bgr);
    img->bgr = NULL;
    img->w = img->h = 0;
}

/* ---- a growable memory file, for libtiff and stb_image_write ---- */

typedef struct {
    uint8_t *data;
    size_t size, capacity, pos;
    int writable;
} MemFile;

static void mem_write(void *context, void *data, int size) {
    MemFile *m = context;
    if (m->pos + (size_t) size > m->capacity) {
        size_t capacity = (m->pos + (size_t) size) * 2;
        uint8_t *grown = realloc(m->data, capacity);
        if (!grown) {
            return;
        }
        m->data = grown;
        m->capacity = capacity;
    }
    memcpy(m->data + m->pos, data, (size_t) size);
    m->pos += (size_t) size;
    if (m->pos > m->size) {
        m->size = m->pos;
    }
}

static tmsize_t tiff_read(thandle_t h, void *buf, tmsize_t size) {
    MemFile *m = h;
    size_t n = m->pos >= m->size ? 0 : m->size - m->pos;
    if ((size_t) size < n) {
        n = (size_t) size;
    }
    memcpy(buf, m->data + m->pos, n);
    m->pos += n;
    return (tmsize_t) n;
}

static tmsize_t tiff_write(thandle_t h, void *buf, tmsize_t size) {
    mem_write(h, buf, (int) size);
    return size;
}

static toff_t tiff_seek(thandle_t h, toff_t offset, int whence) {
    MemFile *m = h;
    size_t base = whence == SEEK_CUR ? m->pos : whence == SEEK_END ? m->size : 0;
    m->pos = base + (size_t) offset;
    if (m->pos > m->size && m->writable) {
        /* a seek past the end, while writing, leaves a zero gap */
        size_t target = m->pos;
        m->pos = m->size;
        uint8_t zero[256] = {0};
        while (m->pos < target) {
            size_t n = target - m->pos < sizeof zero ? target - m->pos : sizeof zero;
            mem_write(m, zero, (int) n);
        }
    }
    return (toff_t) m->pos;
}

static int tiff_close(thandle_t h) {
    (void) h;
    return 0;
}

static toff_t tiff_size(thandle_t h) {
    return (toff_t) ((MemFile *) h)->size;
}

static int tiff_map(thandle_t h, void **base, toff_t *size) {
    (void) h;
    (void) base;
    (void) size;
    return 0;
}

static void tiff_unmap(thandle_t h, void *base, toff_t size) {
    (void) h;
    (void) base;
    (void) size;
}

static TIFF *tiff_open(MemFile *m, const char *mode) {
    TIFFSetErrorHandler(NULL);
    TIFFSetWarningHandler(NULL);
    return TIFFClientOpen("memory", mode, m, tiff_read, tiff_write, tiff_seek, tiff_close,
                          tiff_size, tiff_map, tiff_unmap);
}

/* ---- decoding ---- */

/* Decodes an encoded image into BGR pixels; the caller frees *bgr. */
static int decode(const uint8_t *data, size_t size, uint8_t **bgr, int *w, int *h) {
    *bgr = NULL;
    if (!data || size < 8) {
        return PARAM_IMAGE_FORMAT;
    }
    if (memcmp(data, "II*\0", 4) == 0 || memcmp(data, "MM\0*", 4) == 0) {
        MemFile m = {(uint8_t *) data, size, size, 0, 0};
        TIFF *tif = tiff_open(&m, "rm");
        if (!tif) {
            return PARAM_IMAGE_FORMAT;
        }
        uint32_t tw = 0, th = 0;
        TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &tw);
        TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &th);
        uint32_t *raster = tw && th ? _TIFFmalloc((tmsize_t) tw * th * 4) : NULL;
        int ok = raster && TIFFReadRGBAImageOriented(tif, tw, th, raster, ORIENTATION_TOPLEFT, 0);
        if (ok) {
            *bgr = malloc((size_t) tw * th * 3);
            for (size_t i = 0; i < (size_t) tw * th; i++) {
                (*bgr)[3 * i] = (uint8_t) TIFFGetB(raster[i]);
                (*bgr)[3 * i + 1] = (uint8_t) TIFFGetG(raster[i]);
                (*bgr)[3 * i + 2] = (uint8_t) TIFFGetR(raster[i]);
            }
            *w = (int) tw;
            *h = (int) th;
        }
        _TIFFfree(raster);
        TIFFClose(tif);
        return ok ? OK : PARAM_IMAGE_FORMAT;
    }
    int channels;
    uint8_t *rgb = stbi_load_from_memory(data, (int) size, w, h, &channels, 3);
    if (!rgb) {
        return PARAM_IMAGE_FORMAT;
    }
    for (size_t i = 0; i < (size_t) *w * (size_t) *h; i++) {
        uint8_t r = rgb[3 * i];
        rgb[3 * i] = rgb[3 * i + 2];
        rgb[3 * i + 2] = r;
    }
    *bgr = rgb;
    return OK;
}

static int hand_out(int rc, uint8_t *bgr, int w, int h, int *pw, int *ph, int *plength, uint8_t *out) {
    if (rc != OK) {
        return ret(rc);
    }
    int length = w * h * 3;
    if (!pw || !ph || !plength) {
        rc = PARAM_GENERIC;
    } else if (out && *plength < length) {
        rc = PARAM_BUFFER_SIZE;
    } else {
        if (out) {
            memcpy(out, bgr, (size_t) length);
        }
        *pw = w;
        *ph = h;
        *plength = length;
    }
    free(bgr);
    return ret(rc);
}

int IFACE_LoadImageFromMemory(const uint8_t *data, int size, int *pw, int *ph, int *plength, uint8_t *out) {
    uint8_t *bgr;
    int w, h;
    int rc = size > 0 ? decode(data, (size_t) size, &bgr, &w, &h) : PARAM_IMAGE_FORMAT;
    return hand_out(rc, bgr, w, h, pw, ph, plength, out);
}

int IFACE_LoadImage(const char *filename, int *pw, int *ph, int *plength, uint8_t *out) {
    FILE *f = filename ? fopen(filename, "rb") : NULL;
    if (!f) {
        return ret(IO_LOAD_FILE);
    }
    MemFile m = {0};
    uint8_t chunk[65536];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
        mem_write(&m, chunk, (int) n);
    }
    fclose(f);
    uint8_t *bgr = NULL;
    int w = 0, h = 0;
    int rc = decode(m.data, m.size, &bgr, &w, &h);
    free(m.data);
    return hand_out(rc, bgr, w, h, pw, ph, plength, out);
}

/* ---- encoding ---- */

enum { SAVE_BMP, SAVE_JPG, SAVE_PNG, SAVE_TIFF };

static int encode_tiff(MemFile *m, const uint8_t *rgb, int w, int h, int channels) {
    TIFF *tif = tiff_open(m, "w");
    if (!tif) {
        return IO_SAVE_FAILS;
    }
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, (uint32_t) w);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, (uint32_t) h);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, (uint16_t) channels);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, (uint16_t) 8);
    TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, channels == 1 ? PHOTOMETRIC_MINISBLACK : PHOTOMETRIC_RGB);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, (uint32_t) h);
    if (channels == 4) {
        uint16_t extra = EXTRASAMPLE_UNASSALPHA;
        TIFFSetField(tif, TIFFTAG_EXTRASAMPLES, 1, &extra);
    }
    int rc = OK;
    for (int y = 0; y < h && rc == OK; y++) {
        if (TIFFWriteScanline(tif, (void *) (rgb + (size_t) y * w * channels), (uint32_t) y, 0) < 0) {
            rc = IO_SAVE_FAILS;
        }
    }
    TIFFClose(tif);
    return rc;
}

int IFACE_SaveImageToMemory(const uint8_t *pixels, int w, int h, int channels, int format, int *psize, uint8_t *out) {
    if (!pixels || !psize || w <= 0 || h <= 0) {
        return ret(PARAM_GENERIC);
    }
    if ((channels != 1 && channels != 3 && channels != 4) || format < SAVE_BMP || format > SAVE_TIFF) {
        return ret(PARAM_IMAGE_FORMAT);
    }
    /* BGR(A) in, RGB(A) for the encoders */
    size_t count = (size_t) w * (size_t) h;
    uint8_t *rgb = malloc(count * (size_t) channels);
    memcpy(rgb, pixels, count * (size_t) channels);
    if (channels >= 3) {
        for (size_t i = 0; i < count; i++) {
            uint8_t b = rgb[i * channels];
            rgb[i * channels] = rgb[i * channels + 2];
            rgb[i * channels + 2] = b;
        }
    }
    MemFile m = {NULL, 0, 0, 0, 1};
    int ok = 1;
    switch (format) {
    case SAVE_BMP: ok = stbi_write_bmp_to_func(mem_write, &m, w, h, channels, rgb); break;
    case SAVE_JPG: ok = stbi_write_jpg_to_func(mem_write, &m, w, h, channels, rgb, 95); break;
    case SAVE_PNG: ok = stbi_write_png_to_func(mem_write, &m, w, h, channels, rgb, w * channels); break;
    default: ok = encode_tiff(&m, rgb, w, h, channels) == OK; break;
    }
    free(rgb);
    int rc = ok && m.size ? OK : IO_SAVE_FAILS;
    if (rc == OK && out && *psize < (int) m.size) {
        rc = PARAM_BUFFER_SIZE;
    }
    if (rc == OK) {
        if (out) {
            memcpy(out, m.data, m.size);
        }
        *psize = (int) m.size;
    }
    free(m.data);
    return ret(rc);
}

/* ---- NV21 to BGR ---- */

/* NV21: the full-size Y plane, then interleaved V and U at half resolution. BT.601 full range:
 * R = Y + 1.402 (V - 128), G = Y - 0.344136 (U - 128) - 0.714136 (V - 128), B = Y + 1.772 (U - 128).
 * The picture is then turned clockwise by orientation degrees and, with mirror 1, mirrored left to
 * right. */
int IFACE_ConvertYUV2BGR_NV21(const uint8_t *yuv, int w, int h, int orientation, int mirror, uint8_t *bgr,
                              int *outW, int *outH) {
    if (!yuv || !bgr || !outW || !outH || w <= 0 || h <= 0) {
        return ret(PARAM_GENERIC);
    }
    if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
        return ret(PARAM_GENERIC);
    }
    int ow = orientation % 180 ? h : w, oh = orientation % 180 ? w : h;
    const uint8_t *vu = yuv + (size_t) w * h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            float Y = yuv[(size_t) y * w + x];
            const uint8_t *pair = vu + (size_t) (y / 2) * w + (x / 2) * 2;
            float V = pair[0] - 128.0f, U = pair[1] - 128.0f;
            float rgb[3] = {Y + 1.402f * V, Y - 0.344136f * U - 0.714136f * V, Y + 1.772f * U};
            int tx = orientation == 90 ? h - 1 - y : orientation == 180 ? w - 1 - x : orientation == 270 ? y : x;
            int ty = orientation == 90 ? x : orientation == 180 ? h - 1 - y : orientation == 270 ? w - 1 - x : y;
            if (mirror) {
                tx = ow - 1 - tx;
            }
            uint8_t *p = bgr + ((size_t) ty * ow + tx) * 3;
            for (int c = 0; c < 3; c++) {
                float v = rgb[2 - c] + 0.5f;
                p[c] = (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v);
            }
        }
    }
    *outW = ow;
    *outH = oh;
    return OK;
}

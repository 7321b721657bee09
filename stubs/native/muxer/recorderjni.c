/*
 * Stand-in for the native side of RecorderJni in the "muxer" library: RGBA overlay with
 * conversion to I420 or NV12, I420 scaling, 16-bit PCM mixing and H.264 SPS size parsing.
 * Own code, written from the Java callers.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <stdlib.h>

#define DST_I420 0
#define DST_NV12 25

static inline uint8_t clip8(int v) { return v < 0 ? 0 : v > 255 ? 255 : (uint8_t) v; }

/* The pixel at (px, py) of the frame with the overlay blended over it by its alpha. */
static inline void blended(const uint8_t *rgba, int w, const uint8_t *ov, int ow, int oh,
                           int ox, int oy, int px, int py, int *r, int *g, int *b)
{
    const uint8_t *p = rgba + ((size_t) py * w + px) * 4;
    *r = p[0]; *g = p[1]; *b = p[2];
    if (ov) {
        int qx = px - ox, qy = py - oy;
        if (qx >= 0 && qy >= 0 && qx < ow && qy < oh) {
            const uint8_t *q = ov + ((size_t) qy * ow + qx) * 4;
            int a = q[3];
            *r = (q[0] * a + *r * (255 - a) + 127) / 255;
            *g = (q[1] * a + *g * (255 - a) + 127) / 255;
            *b = (q[2] * a + *b * (255 - a) + 127) / 255;
        }
    }
}

/* BT.601 studio range. */
static inline int rgb_y(int r, int g, int b) { return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16; }
static inline int rgb_u(int r, int g, int b) { return ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128; }
static inline int rgb_v(int r, int g, int b) { return ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128; }

JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_RecorderJni_ImgOverlayProxy(
        JNIEnv *env, jobject thiz, jint w, jint h, jbyteArray jrgba, jint ow, jint oh,
        jbyteArray jov, jint ox, jint oy, jbyteArray jout, jint dstFormat)
{
    if (!jrgba || !jout || w <= 0 || h <= 0) return -1;
    size_t frame = (size_t) w * h;
    if ((size_t) (*env)->GetArrayLength(env, jrgba) < frame * 4
            || (size_t) (*env)->GetArrayLength(env, jout) < frame * 3 / 2) return -1;
    /* An overlay shorter than its stated size (the empty "no overlay" array) is left out. */
    int useOverlay = jov && ow > 0 && oh > 0
            && (size_t) (*env)->GetArrayLength(env, jov) >= (size_t) ow * oh * 4;

    uint8_t *rgba = (*env)->GetPrimitiveArrayCritical(env, jrgba, NULL);
    uint8_t *ov = useOverlay ? (*env)->GetPrimitiveArrayCritical(env, jov, NULL) : NULL;
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, jout, NULL);
    if (!rgba || !out || (useOverlay && !ov)) {
        if (out) (*env)->ReleasePrimitiveArrayCritical(env, jout, out, JNI_ABORT);
        if (ov) (*env)->ReleasePrimitiveArrayCritical(env, jov, ov, JNI_ABORT);
        if (rgba) (*env)->ReleasePrimitiveArrayCritical(env, jrgba, rgba, JNI_ABORT);
        return -1;
    }

    int cw = w / 2, ch = h / 2;
    uint8_t *yp = out, *up = out + frame, *vp = up + (size_t) cw * ch;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int r, g, b;
            blended(rgba, w, ov, ow, oh, ox, oy, x, y, &r, &g, &b);
            yp[(size_t) y * w + x] = clip8(rgb_y(r, g, b));
        }
    }
    /* Chroma from the average of each 2x2 block. */
    for (int y = 0; y < ch; y++) {
        for (int x = 0; x < cw; x++) {
            int sr = 0, sg = 0, sb = 0;
            for (int k = 0; k < 4; k++) {
                int r, g, b;
                blended(rgba, w, ov, ow, oh, ox, oy, 2 * x + (k & 1), 2 * y + (k >> 1), &r, &g, &b);
                sr += r; sg += g; sb += b;
            }
            sr = (sr + 2) / 4; sg = (sg + 2) / 4; sb = (sb + 2) / 4;
            uint8_t u = clip8(rgb_u(sr, sg, sb)), v = clip8(rgb_v(sr, sg, sb));
            if (dstFormat == DST_NV12) {
                up[((size_t) y * cw + x) * 2] = u;
                up[((size_t) y * cw + x) * 2 + 1] = v;
            } else {
                up[(size_t) y * cw + x] = u;
                vp[(size_t) y * cw + x] = v;
            }
        }
    }

    (*env)->ReleasePrimitiveArrayCritical(env, jout, out, 0);
    if (ov) (*env)->ReleasePrimitiveArrayCritical(env, jov, ov, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, jrgba, rgba, JNI_ABORT);
    return 0;
}

/* Bilinear scaling of one plane, sampling at pixel centres, edges clamped. */
static void scale_plane(const uint8_t *src, int sw, int sh, uint8_t *dst, int dw, int dh)
{
    if (sw == dw && sh == dh) {
        memcpy(dst, src, (size_t) sw * sh);
        return;
    }
    for (int y = 0; y < dh; y++) {
        /* 16.16 fixed point source position */
        long fy = ((long) (2 * y + 1) * sh * 65536L) / (2L * dh) - 32768;
        if (fy < 0) fy = 0;
        int y0 = (int) (fy >> 16), y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
        int wy = (int) (fy & 0xffff);
        for (int x = 0; x < dw; x++) {
            long fx = ((long) (2 * x + 1) * sw * 65536L) / (2L * dw) - 32768;
            if (fx < 0) fx = 0;
            int x0 = (int) (fx >> 16), x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
            int wx = (int) (fx & 0xffff);
            long top = src[(size_t) y0 * sw + x0] * (65536L - wx) + src[(size_t) y0 * sw + x1] * (long) wx;
            long bot = src[(size_t) y1 * sw + x0] * (65536L - wx) + src[(size_t) y1 * sw + x1] * (long) wx;
            dst[(size_t) y * dw + x] = (uint8_t) ((top * (65536L - wy) + bot * wy + (1L << 31)) >> 32);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_RecorderJni_ScaleI420(
        JNIEnv *env, jobject thiz, jint sw, jint sh, jint dw, jint dh, jbyteArray jsrc, jbyteArray jdst)
{
    if (!jsrc || !jdst || sw <= 1 || sh <= 1 || dw <= 1 || dh <= 1) return -1;
    if ((size_t) (*env)->GetArrayLength(env, jsrc) < (size_t) sw * sh * 3 / 2
            || (size_t) (*env)->GetArrayLength(env, jdst) < (size_t) dw * dh * 3 / 2) return -1;
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, jsrc, NULL);
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, jdst, NULL);
    if (!src || !dst) {
        if (dst) (*env)->ReleasePrimitiveArrayCritical(env, jdst, dst, JNI_ABORT);
        if (src) (*env)->ReleasePrimitiveArrayCritical(env, jsrc, src, JNI_ABORT);
        return -1;
    }
    size_t sy = (size_t) sw * sh, dy = (size_t) dw * dh;
    size_t sc = (size_t) (sw / 2) * (sh / 2), dc = (size_t) (dw / 2) * (dh / 2);
    scale_plane(src, sw, sh, dst, dw, dh);
    scale_plane(src + sy, sw / 2, sh / 2, dst + dy, dw / 2, dh / 2);
    scale_plane(src + sy + sc, sw / 2, sh / 2, dst + dy + dc, dw / 2, dh / 2);
    (*env)->ReleasePrimitiveArrayCritical(env, jdst, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, jsrc, src, JNI_ABORT);
    return 0;
}

/* Returns the number of bytes mixed. */
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_RecorderJni_MixPcm(
        JNIEnv *env, jclass cls, jbyteArray ja, jbyteArray jb, jint offset, jbyteArray jout)
{
    if (!ja || !jb || !jout || offset < 0) return 0;
    jsize la = (*env)->GetArrayLength(env, ja), lb = (*env)->GetArrayLength(env, jb) - offset;
    jsize lo = (*env)->GetArrayLength(env, jout);
    jsize n = la < lb ? la : lb;
    if (lo < n) n = lo;
    n &= ~1;
    if (n <= 0) return 0;
    jbyte *a = (*env)->GetByteArrayElements(env, ja, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, jb, NULL);
    uint8_t *mixed = malloc(n);
    for (jsize i = 0; a && b && mixed && i < n; i += 2) {
        int s = (int16_t) ((uint8_t) a[i] | ((uint8_t) a[i + 1] << 8))
              + (int16_t) ((uint8_t) b[offset + i] | ((uint8_t) b[offset + i + 1] << 8));
        if (s > 32767) s = 32767;
        if (s < -32768) s = -32768;
        mixed[i] = (uint8_t) (s & 0xff);
        mixed[i + 1] = (uint8_t) ((s >> 8) & 0xff);
    }
    if (b) (*env)->ReleaseByteArrayElements(env, jb, b, JNI_ABORT);
    if (a) (*env)->ReleaseByteArrayElements(env, ja, a, JNI_ABORT);
    if (!a || !b || !mixed) n = 0;
    if (n > 0) (*env)->SetByteArrayRegion(env, jout, 0, n, (jbyte *) mixed);
    free(mixed);
    return n;
}

/* Bit reader over an RBSP (emulation prevention bytes removed). */
typedef struct { const uint8_t *p; size_t len, pos; int err; } bits_t;

static unsigned u1(bits_t *r)
{
    if (r->pos >= r->len * 8) { r->err = 1; return 0; }
    unsigned v = (r->p[r->pos >> 3] >> (7 - (r->pos & 7))) & 1;
    r->pos++;
    return v;
}

static unsigned un(bits_t *r, int n) { unsigned v = 0; while (n--) v = (v << 1) | u1(r); return v; }

static unsigned ue(bits_t *r)
{
    int zeros = 0;
    while (!u1(r) && !r->err && zeros < 31) zeros++;
    return ((1u << zeros) - 1) + un(r, zeros);
}

static int se(bits_t *r) { unsigned k = ue(r); return (k & 1) ? (int) ((k + 1) / 2) : -(int) (k / 2); }

static int parse_sps(const uint8_t *nal, size_t len, int *width, int *height)
{
    uint8_t *rbsp = malloc(len);
    size_t n = 0;
    for (size_t i = 1; i < len; i++) {   /* skip the NAL header byte */
        if (i + 2 < len && nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 3) {
            rbsp[n++] = 0; rbsp[n++] = 0; i += 2;
        } else {
            rbsp[n++] = nal[i];
        }
    }
    bits_t r = { rbsp, n, 0, 0 };
    unsigned profile = un(&r, 8);
    un(&r, 16);                          /* constraint flags, level */
    ue(&r);                              /* sps id */
    unsigned chroma = 1, separate = 0;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
            || profile == 83 || profile == 86 || profile == 118 || profile == 128
            || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
        chroma = ue(&r);
        if (chroma == 3) separate = u1(&r);
        ue(&r); ue(&r); u1(&r);          /* bit depths, qpprime bypass */
        if (u1(&r)) {                    /* scaling matrices */
            for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                if (!u1(&r)) continue;
                int size = i < 6 ? 16 : 64, last = 8, next = 8;
                for (int j = 0; j < size; j++) {
                    if (next) next = (last + se(&r) + 256) % 256;
                    last = next ? next : last;
                }
            }
        }
    }
    ue(&r);                              /* log2 max frame num */
    unsigned pocType = ue(&r);
    if (pocType == 0) {
        ue(&r);
    } else if (pocType == 1) {
        u1(&r); se(&r); se(&r);
        unsigned cycle = ue(&r);
        for (unsigned i = 0; i < cycle && !r.err; i++) se(&r);
    }
    ue(&r); u1(&r);                      /* ref frames, gaps allowed */
    unsigned wmbs = ue(&r) + 1, hmaps = ue(&r) + 1;
    unsigned frameMbsOnly = u1(&r);
    if (!frameMbsOnly) u1(&r);
    u1(&r);                              /* direct 8x8 inference */
    unsigned cl = 0, cr = 0, ct = 0, cb = 0;
    if (u1(&r)) { cl = ue(&r); cr = ue(&r); ct = ue(&r); cb = ue(&r); }
    int err = r.err;
    free(rbsp);
    if (err) return -1;
    unsigned arrayType = separate ? 0 : chroma;
    unsigned cropX = arrayType == 0 ? 1 : (arrayType == 3 ? 1 : 2);
    unsigned cropY = (arrayType == 0 ? 1 : (arrayType == 1 ? 2 : 1)) * (2 - frameMbsOnly);
    *width = (int) (wmbs * 16 - cropX * (cl + cr));
    *height = (int) ((2 - frameMbsOnly) * hmaps * 16 - cropY * (ct + cb));
    return 0;
}

/* Writes the width and height of the first SPS in the Annex B buffer; 0 on success, -1 without one. */
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_RecorderJni_getVideoSizeBySps(
        JNIEnv *env, jclass cls, jbyteArray jdata, jintArray jwh)
{
    if (!jdata || !jwh || (*env)->GetArrayLength(env, jwh) < 2) return -1;
    jsize len = (*env)->GetArrayLength(env, jdata);
    uint8_t *d = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) d);
    int ret = -1;
    for (jsize i = 0; i + 3 < len; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0x1f) == 7) {
            size_t start = i + 3, end = start;
            while (end + 2 < (size_t) len && !(d[end] == 0 && d[end + 1] == 0 && d[end + 2] <= 1)) end++;
            if (end + 2 >= (size_t) len) end = len;
            int wh[2];
            if (parse_sps(d + start, end - start, &wh[0], &wh[1]) == 0) {
                (*env)->SetIntArrayRegion(env, jwh, 0, 2, wh);
                ret = 0;
            }
            break;
        }
    }
    free(d);
    return ret;
}

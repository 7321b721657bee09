/*
 * Stand-in for the native side of AvcSoftEncoder and AvcSoftEncoderBak in the "muxer" library:
 * H.264 encoding of I420 frames through Debian's libx264. Encoded access units (Annex B, SPS and
 * PPS in front of each key frame) go back through the class's static onDataEncode(weakThiz,
 * type, data, pts, dts) with type 1 for a key frame, 0 otherwise and 4 for end of stream.
 * Own code, written from the Java callers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

#define TYPE_FRAME 0
#define TYPE_KEY_FRAME 1
#define TYPE_END_OF_STREAM 4

typedef struct {
    pthread_mutex_t lock;
    jobject weak;          /* global ref to the WeakReference handed to initEncoder */
    jclass cls;            /* global ref to the encoder's class */
    jmethodID onDataEncode;
    int eosAsNull;         /* end of stream carries null data (else an empty array) */
    x264_t *h;
    x264_param_t param;
    int64_t lastPts, lastDts;
} encoder_t;

static jfieldID instance_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, cls, "mInstance", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static encoder_t *get_encoder(JNIEnv *env, jobject thiz)
{
    return (encoder_t *) (intptr_t) (*env)->GetLongField(env, thiz, instance_field(env, thiz));
}

/* Hands one output to Java; returns -1 when the callback threw. */
static int deliver(JNIEnv *env, encoder_t *e, int type, const uint8_t *data, int size,
                   int64_t pts, int64_t dts)
{
    jbyteArray arr = NULL;
    if (data || !e->eosAsNull) {
        arr = (*env)->NewByteArray(env, size);
        if (!arr) return -1;
        if (size > 0) (*env)->SetByteArrayRegion(env, arr, 0, size, (const jbyte *) data);
    }
    (*env)->CallStaticVoidMethod(env, e->cls, e->onDataEncode, e->weak, type, arr,
                                 (jlong) pts, (jlong) dts);
    if (arr) (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int deliver_nals(JNIEnv *env, encoder_t *e, int size, x264_nal_t *nals, x264_picture_t *out)
{
    if (size <= 0) return 0;
    e->lastPts = out->i_pts;
    e->lastDts = out->i_dts;
    /* x264 keeps the payloads of one call's NALs one after another in memory. */
    return deliver(env, e, out->b_keyframe ? TYPE_KEY_FRAME : TYPE_FRAME, nals[0].p_payload, size,
                   out->i_pts, out->i_dts);
}

static void enc_init(JNIEnv *env, jobject thiz, jobject weak, int eosAsNull)
{
    encoder_t *e = calloc(1, sizeof(*e));
    if (!e) return;
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&e->lock, &attr);
    pthread_mutexattr_destroy(&attr);
    e->weak = (*env)->NewGlobalRef(env, weak);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    e->cls = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    e->onDataEncode = (*env)->GetStaticMethodID(env, e->cls, "onDataEncode",
                                                "(Ljava/lang/Object;I[BJJ)V");
    e->eosAsNull = eosAsNull;
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), (jlong) (intptr_t) e);
}

/* Flushes the delayed frames, reports end of stream and closes the x264 encoder. */
static int enc_stop(JNIEnv *env, encoder_t *e)
{
    int ret = 0;
    x264_nal_t *nals;
    int n;
    x264_picture_t out;
    while (ret == 0 && x264_encoder_delayed_frames(e->h) > 0) {
        int size = x264_encoder_encode(e->h, &nals, &n, NULL, &out);
        if (size < 0) break;
        ret = deliver_nals(env, e, size, nals, &out);
    }
    if (ret == 0) ret = deliver(env, e, TYPE_END_OF_STREAM, NULL, 0, e->lastPts, e->lastDts);
    x264_encoder_close(e->h);
    e->h = NULL;
    return ret;
}

/* Quality 1 (fastest) to 5 picks the x264 preset; live mode (1) also tunes for zero latency. */
static int enc_start(JNIEnv *env, encoder_t *e, int mode, int fps, float iInterval, int bitrate,
                     int width, int height, int quality)
{
    static const char *presets[] = { "ultrafast", "superfast", "veryfast", "faster", "fast" };
    if (quality < 1) quality = 1;
    if (quality > 5) quality = 5;
    if (e->h) enc_stop(env, e);
    x264_param_t *p = &e->param;
    if (x264_param_default_preset(p, presets[quality - 1], mode == 1 ? "zerolatency" : NULL) < 0)
        return -1;
    p->i_log_level = X264_LOG_WARNING;
    p->i_threads = 1;
    p->i_width = width;
    p->i_height = height;
    p->i_csp = X264_CSP_I420;
    p->i_fps_num = fps > 0 ? fps : 25;
    p->i_fps_den = 1;
    /* Timestamps stay in microseconds, as the Java side hands them in. */
    p->b_vfr_input = 1;
    p->i_timebase_num = 1;
    p->i_timebase_den = 1000000;
    p->i_keyint_max = (int) (p->i_fps_num * iInterval) > 0 ? (int) (p->i_fps_num * iInterval) : 1;
    /* No B-frames: decoding order is display order, so DTS follows PTS. */
    p->i_bframe = 0;
    p->b_annexb = 1;
    p->b_repeat_headers = 1;
    p->rc.i_rc_method = X264_RC_ABR;
    /* VBV on, so a later setBitrate can reconfigure the rate. */
    p->rc.i_bitrate = p->rc.i_vbv_max_bitrate = p->rc.i_vbv_buffer_size =
            bitrate / 1000 > 0 ? bitrate / 1000 : 1;
    e->h = x264_encoder_open(p);
    e->lastPts = e->lastDts = 0;
    return e->h ? 0 : -1;
}

static int enc_fill(JNIEnv *env, encoder_t *e, jbyteArray jbuf, jlong pts)
{
    if (!e->h || !jbuf) return -1;
    int w = e->param.i_width, h = e->param.i_height;
    size_t ysize = (size_t) w * h, csize = (size_t) (w / 2) * (h / 2);
    if ((size_t) (*env)->GetArrayLength(env, jbuf) < ysize + 2 * csize) return -1;
    jbyte *buf = (*env)->GetByteArrayElements(env, jbuf, NULL);
    if (!buf) return -1;
    x264_picture_t in, out;
    x264_picture_init(&in);
    in.img.i_csp = X264_CSP_I420;
    in.img.i_plane = 3;
    in.img.plane[0] = (uint8_t *) buf;
    in.img.plane[1] = (uint8_t *) buf + ysize;
    in.img.plane[2] = (uint8_t *) buf + ysize + csize;
    in.img.i_stride[0] = w;
    in.img.i_stride[1] = in.img.i_stride[2] = w / 2;
    in.i_pts = pts;
    x264_nal_t *nals;
    int n;
    int size = x264_encoder_encode(e->h, &nals, &n, &in, &out);
    (*env)->ReleaseByteArrayElements(env, jbuf, buf, JNI_ABORT);
    if (size < 0) return -1;
    return deliver_nals(env, e, size, nals, &out);
}

static int enc_set_bitrate(encoder_t *e, int bitrate)
{
    if (!e->h) return -1;
    x264_param_t p = e->param;
    p.rc.i_bitrate = p.rc.i_vbv_max_bitrate = p.rc.i_vbv_buffer_size =
            bitrate / 1000 > 0 ? bitrate / 1000 : 1;
    if (x264_encoder_reconfig(e->h, &p) < 0) return -1;
    e->param = p;
    return 0;
}

static void enc_release(JNIEnv *env, jobject thiz, encoder_t *e)
{
    pthread_mutex_lock(&e->lock);
    if (e->h) x264_encoder_close(e->h);
    e->h = NULL;
    pthread_mutex_unlock(&e->lock);
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), 0);
    (*env)->DeleteGlobalRef(env, e->weak);
    (*env)->DeleteGlobalRef(env, e->cls);
    pthread_mutex_destroy(&e->lock);
    free(e);
}

#define LOCKED(e, expr) ({ pthread_mutex_lock(&(e)->lock); int r_ = (expr); pthread_mutex_unlock(&(e)->lock); r_; })

#define ENCODER_NATIVES(CLS, EOS_AS_NULL) \
JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_initEncoder( \
        JNIEnv *env, jobject thiz, jobject weak) \
{ \
    encoder_t *old = get_encoder(env, thiz); \
    if (old) enc_release(env, thiz, old); \
    enc_init(env, thiz, weak, EOS_AS_NULL); \
} \
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_startEncoder( \
        JNIEnv *env, jobject thiz, jint mode, jint fps, jfloat iInterval, jint bitrate, \
        jint width, jint height, jint quality) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    return e ? LOCKED(e, enc_start(env, e, mode, fps, iInterval, bitrate, width, height, quality)) : -1; \
} \
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_fillPicture( \
        JNIEnv *env, jobject thiz, jbyteArray buf, jlong pts) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    return e ? LOCKED(e, enc_fill(env, e, buf, pts)) : -1; \
} \
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_getEncoderBufferSize( \
        JNIEnv *env, jobject thiz) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    return e ? LOCKED(e, e->h ? x264_encoder_delayed_frames(e->h) : 0) : 0; \
} \
JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_setBitrate( \
        JNIEnv *env, jobject thiz, jint bitrate) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    if (e) LOCKED(e, enc_set_bitrate(e, bitrate)); \
} \
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_stopEncoder( \
        JNIEnv *env, jobject thiz) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    return e ? LOCKED(e, e->h ? enc_stop(env, e) : 0) : -1; \
} \
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_releaseEncoder( \
        JNIEnv *env, jobject thiz) \
{ \
    encoder_t *e = get_encoder(env, thiz); \
    if (e) enc_release(env, thiz, e); \
    return 0; \
}

/* AvcSoftEncoder takes a null payload as end of stream; AvcSoftEncoderBak reads its length. */
ENCODER_NATIVES(AvcSoftEncoder, 1)
ENCODER_NATIVES(AvcSoftEncoderBak, 0)

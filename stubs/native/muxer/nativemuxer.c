/*
 * Stand-in for the native side of NativeMuxer in the "muxer" library: muxes H.264 (or HEVC) video
 * and AAC audio into an MP4 file for a file path, or FLV over RTMP for an rtmp:// URL, through
 * libavformat, on a sending thread with its own queue. It calls MuxerController back: onStarted
 * once the output is open, onMuxSuccess once the header is written, onUploadSpeed (kbps) about once
 * a second, onError with the codes below, notifyBufferOverflow when the queue passes the buffer
 * size, onFinished on stop (status 1 for a complete output, else 0). Own code, written from the
 * Java callers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <libavformat/avformat.h>

/* Error codes for MuxerController.onError (mapErrorCode turns them into the kit's codes). */
enum {
    E_OPEN = 0,     /* the output can't be opened or connected */
    E_TRAILER = 1,  /* the trailer was not written */
    E_CLOSE = 2,    /* the output was not closed cleanly */
    E_WRITE = 4,    /* a packet was not written (connection lost) */
    E_PARAMS = 5,   /* no URL or path */
    E_STREAM = 6,   /* the streams could not be set up */
    E_HEADER = 7,   /* the header was not written */
};

#define FLAG_KEY 1
#define FLAG_CONFIG 2
#define ABORT_AFTER_STOP_MS 3000

typedef struct pkt {
    struct pkt *next;
    int video, flags, size;
    int64_t pts, dts;   /* microseconds */
    uint8_t data[];
} pkt_t;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int thread_on;
    JavaVM *vm;
    jobject ctl;
    jmethodID onStarted, onMuxSuccess, onUploadSpeed, onError, onFinished, notifyOverflow;

    char url[2048];
    int width, height, fps, vbitrate, abitrate, samplerate, channels, buffer_ms;

    int stopping, overflow, wait_key;
    int64_t stop_at;
    pkt_t *head, *tail;
    uint8_t *vcfg, *acfg;
    int vcfg_size, acfg_size;
} muxer_t;

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
}

static muxer_t *get_muxer(JNIEnv *env, jobject thiz, int create)
{
    jfieldID f = context_field(env, thiz);
    muxer_t *m = (muxer_t *) (intptr_t) (*env)->GetLongField(env, thiz, f);
    if (!m && create && (m = calloc(1, sizeof(muxer_t)))) {
        pthread_mutex_init(&m->lock, NULL);
        pthread_cond_init(&m->cond, NULL);
        (*env)->GetJavaVM(env, &m->vm);
        (*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) m);
    }
    return m;
}

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void report_error(JNIEnv *env, muxer_t *m, int code, int averr)
{
    char msg[AV_ERROR_MAX_STRING_SIZE + 64];
    jstring s;
    av_strerror(averr, msg, sizeof(msg));
    s = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, m->ctl, m->onError, code, s);
    check(env);
    (*env)->DeleteLocalRef(env, s);
}

/* Time span of the queue in ms; called with the lock held. */
static int queued_ms(muxer_t *m)
{
    int64_t d = m->head ? (m->tail->dts - m->head->dts) / 1000 : 0;
    return d > 0 ? (int) d : 0;
}

static void free_queue(muxer_t *m, int video_only)
{
    pkt_t **pp = &m->head, *p;
    m->tail = NULL;
    while ((p = *pp)) {
        if (!video_only || p->video) {
            *pp = p->next;
            free(p);
        } else {
            m->tail = p;
            pp = &p->next;
        }
    }
}

/* Start of the next Annex-B NAL unit at or after i (past its start code), or size. */
static int next_nal(const uint8_t *d, int size, int i)
{
    for (; i + 3 <= size; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)
            return i + 3;
    }
    return size;
}

static int is_hevc(const uint8_t *d, int size)
{
    int i = next_nal(d, size, 0);
    return i < size && (d[i] & 0x1f) != 7 && ((d[i] >> 1) & 0x3f) == 32;
}

/* Collects the parameter sets (SPS/PPS, or VPS/SPS/PPS) found in a key frame, Annex-B. */
static int parameter_sets(const uint8_t *d, int size, uint8_t **out)
{
    int hevc = is_hevc(d, size), n = 0, i = next_nal(d, size, 0);
    uint8_t *buf = malloc(size + 16);
    while (buf && i < size) {
        int end = next_nal(d, size, i), len, t;
        len = (end < size ? end - 3 : size) - i;
        while (len > 0 && d[i + len - 1] == 0)
            len--;
        t = hevc ? (d[i] >> 1) & 0x3f : d[i] & 0x1f;
        if (hevc ? (t >= 32 && t <= 34) : (t == 7 || t == 8)) {
            memcpy(buf + n, "\0\0\0\1", 4);
            memcpy(buf + n + 4, d + i, len);
            n += 4 + len;
        }
        i = end;
    }
    if (n == 0) {
        free(buf);
        buf = NULL;
    }
    *out = buf;
    return n;
}

static int store_config(uint8_t **cfg, int *cfg_size, const uint8_t *d, int size)
{
    uint8_t *c = malloc(size);
    if (!c)
        return 0;
    memcpy(c, d, size);
    free(*cfg);
    *cfg = c;
    *cfg_size = size;
    return 1;
}

static int enqueue(JNIEnv *env, jobject thiz, int video, jint flags, jint size, jbyteArray data,
                   jlong pts, jlong dts)
{
    muxer_t *m = get_muxer(env, thiz, 0);
    int ok = 0, notify = 0;
    pkt_t *p;
    if (!m || !data || size <= 0 || size > (*env)->GetArrayLength(env, data))
        return JNI_FALSE;
    if (!(p = malloc(sizeof(pkt_t) + size)))
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) p->data);
    p->next = NULL;
    p->video = video;
    p->flags = flags;
    p->size = size;
    p->pts = pts;
    p->dts = dts;

    pthread_mutex_lock(&m->lock);
    if (m->thread_on && !m->stopping) {
        ok = 1;
        if (flags & FLAG_CONFIG) {
            ok = video ? store_config(&m->vcfg, &m->vcfg_size, p->data, size)
                       : store_config(&m->acfg, &m->acfg_size, p->data, size);
            free(p);
            p = NULL;
        } else if (video && (flags & FLAG_KEY) && !m->vcfg) {
            /* in-band parameter sets, as the software encoder sends them */
            m->vcfg_size = parameter_sets(p->data, size, &m->vcfg);
        }
        if (p && video && m->wait_key && !(flags & FLAG_KEY)) {
            free(p);       /* frames after a drop wait for the next key frame */
            p = NULL;
        } else if (p) {
            if (video)
                m->wait_key = 0;
            if (m->tail)
                m->tail->next = p;
            else
                m->head = p;
            m->tail = p;
            p = NULL;
            pthread_cond_signal(&m->cond);
        }
        if (queued_ms(m) > m->buffer_ms) {
            notify = !m->overflow;
            m->overflow = 1;
        }
    }
    pthread_mutex_unlock(&m->lock);
    free(p);
    if (notify) {
        (*env)->CallVoidMethod(env, m->ctl, m->notifyOverflow);
        check(env);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

static int interrupted(void *arg)
{
    muxer_t *m = arg;
    int abort;
    pthread_mutex_lock(&m->lock);
    abort = m->stopping && now_ms() - m->stop_at > ABORT_AFTER_STOP_MS;
    pthread_mutex_unlock(&m->lock);
    return abort;
}

/* Adds the streams whose config is known and writes the header; the configs are copies. */
static int write_header(muxer_t *m, AVFormatContext *oc, uint8_t *vcfg, int vsize,
                        uint8_t *acfg, int asize, AVStream **vs, AVStream **as)
{
    if (vcfg) {
        AVStream *st = avformat_new_stream(oc, NULL);
        if (!st)
            return AVERROR(ENOMEM);
        st->time_base = (AVRational) {1, 1000000};
        st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        st->codecpar->codec_id = is_hevc(vcfg, vsize) ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264;
        st->codecpar->width = m->width;
        st->codecpar->height = m->height;
        st->codecpar->bit_rate = (int64_t) m->vbitrate * 1000;
        if (m->fps > 0)
            st->avg_frame_rate = (AVRational) {m->fps, 1};
        st->codecpar->extradata = av_mallocz(vsize + AV_INPUT_BUFFER_PADDING_SIZE);
        if (!st->codecpar->extradata)
            return AVERROR(ENOMEM);
        memcpy(st->codecpar->extradata, vcfg, vsize);
        st->codecpar->extradata_size = vsize;
        *vs = st;
    }
    if (acfg) {
        static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                    16000, 12000, 11025, 8000, 7350};
        AVStream *st = avformat_new_stream(oc, NULL);
        int rate = m->samplerate, channels = m->channels;
        if (!st)
            return AVERROR(ENOMEM);
        if (asize >= 2) {   /* AudioSpecificConfig: 5 bits object type, 4 rate index, 4 channels */
            int ri = ((acfg[0] & 7) << 1) | (acfg[1] >> 7), ch = (acfg[1] >> 3) & 15;
            if (ri < 13)
                rate = rates[ri];
            if (ch > 0 && ch < 7)
                channels = ch;
        }
        st->time_base = (AVRational) {1, 1000000};
        st->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        st->codecpar->codec_id = AV_CODEC_ID_AAC;
        st->codecpar->sample_rate = rate;
        av_channel_layout_default(&st->codecpar->ch_layout, channels > 0 ? channels : 1);
        st->codecpar->frame_size = 1024;
        st->codecpar->bit_rate = m->abitrate;
        st->codecpar->extradata = av_mallocz(asize + AV_INPUT_BUFFER_PADDING_SIZE);
        if (!st->codecpar->extradata)
            return AVERROR(ENOMEM);
        memcpy(st->codecpar->extradata, acfg, asize);
        st->codecpar->extradata_size = asize;
        *as = st;
    }
    return avformat_write_header(oc, NULL);
}

/* The header waits for both configs, or for one with a full buffer or a stop behind it. */
static int header_due(muxer_t *m, int stop)
{
    return (m->vcfg || m->acfg) && ((m->vcfg && m->acfg) || stop || queued_ms(m) > m->buffer_ms);
}

/* A file output gets its missing parent folders, as the kit creates only its root folder. */
static void make_parents(const char *path)
{
    char dir[4096];
    snprintf(dir, sizeof(dir), "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0755);
            *p = '/';
        }
    }
}

static void *run(void *arg)
{
    muxer_t *m = arg;
    JNIEnv *env;
    AVFormatContext *oc = NULL;
    AVStream *vs = NULL, *as = NULL;
    AVPacket *pkt = av_packet_alloc();
    int rtmp = strncmp(m->url, "rtmp://", 7) == 0, header = 0, err = -1, ret;
    int64_t base = 0, last_dts[2] = {INT64_MIN, INT64_MIN}, bytes = 0, tick = now_ms();
    jstring url;

    (*m->vm)->AttachCurrentThreadAsDaemon(m->vm, (void **) &env, NULL);
    url = (*env)->NewStringUTF(env, m->url);

    if (avformat_alloc_output_context2(&oc, NULL, rtmp ? "flv" : "mp4", m->url) < 0 || !pkt) {
        err = E_STREAM;
        report_error(env, m, err, AVERROR(ENOMEM));
    } else {
        oc->interrupt_callback.callback = interrupted;
        oc->interrupt_callback.opaque = m;
        if (!rtmp)
            make_parents(m->url);
        ret = avio_open2(&oc->pb, m->url, AVIO_FLAG_WRITE, &oc->interrupt_callback, NULL);
        if (ret < 0) {
            err = E_OPEN;
            report_error(env, m, err, ret);
        } else {
            (*env)->CallVoidMethod(env, m->ctl, m->onStarted, url);
            check(env);
        }
    }

    for (;;) {
        pkt_t *p = NULL;
        uint8_t *vcfg = NULL, *acfg = NULL;
        int vsize = 0, asize = 0, stop, do_header = 0, sent;

        pthread_mutex_lock(&m->lock);
        if (!m->stopping && !(m->head && (header || err >= 0))
                && !(err < 0 && !header && header_due(m, 0))) {
            struct timespec ts;
            clock_gettime(CLOCK_REALTIME, &ts);
            ts.tv_nsec += 100 * 1000000;
            if (ts.tv_nsec >= 1000000000) {
                ts.tv_sec++;
                ts.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&m->cond, &m->lock, &ts);
        }
        stop = m->stopping;
        if (err < 0 && !header && header_due(m, stop)) {
            do_header = 1;
            vsize = m->vcfg_size;
            asize = m->acfg_size;
            if (m->vcfg && (vcfg = malloc(vsize)))
                memcpy(vcfg, m->vcfg, vsize);
            if (m->acfg && (acfg = malloc(asize)))
                memcpy(acfg, m->acfg, asize);
            base = INT64_MAX;
            for (p = m->head; p; p = p->next)
                base = p->dts < base ? p->dts : base;
            if (base == INT64_MAX)
                base = 0;
        }
        if ((header || do_header || err >= 0) && m->head) {
            p = m->head;
            m->head = p->next;
            if (!m->head)
                m->tail = NULL;
        }
        if (m->overflow && queued_ms(m) <= m->buffer_ms)
            m->overflow = 0;
        pthread_mutex_unlock(&m->lock);

        if (do_header) {
            ret = write_header(m, oc, vcfg, vsize, acfg, asize, &vs, &as);
            free(vcfg);
            free(acfg);
            if (ret < 0) {
                err = E_HEADER;
                report_error(env, m, err, ret);
            } else {
                header = 1;
                (*env)->CallVoidMethod(env, m->ctl, m->onMuxSuccess);
                check(env);
            }
        }
        if (p && header && err < 0) {
            AVStream *st = p->video ? vs : as;
            if (st) {
                int64_t pts = av_rescale_q(p->pts - base, (AVRational) {1, 1000000}, st->time_base);
                int64_t dts = av_rescale_q(p->dts - base, (AVRational) {1, 1000000}, st->time_base);
                if (dts <= last_dts[p->video])
                    dts = last_dts[p->video] + 1;   /* keeps each stream's dts increasing */
                if (pts < dts)
                    pts = dts;
                last_dts[p->video] = dts;
                av_packet_unref(pkt);
                pkt->data = p->data;
                pkt->size = p->size;
                pkt->stream_index = st->index;
                pkt->pts = pts;
                pkt->dts = dts;
                pkt->flags = (p->flags & FLAG_KEY) || !p->video ? AV_PKT_FLAG_KEY : 0;
                if ((ret = av_interleaved_write_frame(oc, pkt)) < 0) {
                    err = E_WRITE;
                    report_error(env, m, err, ret);
                } else {
                    bytes += p->size;
                }
                pkt->data = NULL;
                pkt->size = 0;
            }
        }
        sent = p != NULL;
        free(p);
        if (err < 0 && now_ms() - tick >= 1000) {
            int64_t t = now_ms();
            (*env)->CallVoidMethod(env, m->ctl, m->onUploadSpeed, (jint) (bytes * 8 / (t - tick)));
            check(env);
            bytes = 0;
            tick = t;
        }
        if (stop && !sent)
            break;
    }

    if (oc) {
        if (header && (ret = av_write_trailer(oc)) < 0 && err < 0) {
            err = E_TRAILER;
            report_error(env, m, err, ret);
        }
        if (oc->pb && (ret = avio_closep(&oc->pb)) < 0 && err < 0) {
            err = E_CLOSE;
            report_error(env, m, err, ret);
        }
        avformat_free_context(oc);
    }
    av_packet_free(&pkt);
    (*env)->CallVoidMethod(env, m->ctl, m->onFinished, url, header && err < 0 ? 1 : 0);
    check(env);
    (*env)->DeleteLocalRef(env, url);
    (*m->vm)->DetachCurrentThread(m->vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_setParameters_1(
        JNIEnv *env, jobject thiz, jobject params)
{
    muxer_t *m = get_muxer(env, thiz, 1);
    jclass cls;
    jstring url;
    const char *s;
    if (!m || !params)
        return JNI_FALSE;
    cls = (*env)->GetObjectClass(env, params);
#define INT_FIELD(name) (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, name, "I"))
    url = (*env)->GetObjectField(env, params,
            (*env)->GetFieldID(env, cls, "url", "Ljava/lang/String;"));
    pthread_mutex_lock(&m->lock);
    if (m->thread_on) {
        pthread_mutex_unlock(&m->lock);
        return JNI_FALSE;
    }
    m->url[0] = 0;
    if (url) {
        s = (*env)->GetStringUTFChars(env, url, NULL);
        snprintf(m->url, sizeof(m->url), "%s", s);
        (*env)->ReleaseStringUTFChars(env, url, s);
    }
    m->width = INT_FIELD("width");
    m->height = INT_FIELD("height");
    m->fps = INT_FIELD("frameRate");
    m->vbitrate = INT_FIELD("videoBitRate");
    m->samplerate = INT_FIELD("audioSampleRate");
    m->channels = INT_FIELD("audioChannels");
    m->abitrate = INT_FIELD("audioBitRate");
    m->buffer_ms = INT_FIELD("bufferMs");
    pthread_mutex_unlock(&m->lock);
#undef INT_FIELD
    if (!m->url[0]) {
        av_log(NULL, AV_LOG_ERROR, "muxer: no url or path (error %d)\n", E_PARAMS);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_start_1(
        JNIEnv *env, jobject thiz, jobject controller, jint encoder_mode)
{
    muxer_t *m = get_muxer(env, thiz, 0);
    jclass cls;
    if (!m || !controller || !m->url[0])
        return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    if (m->thread_on) {
        pthread_mutex_unlock(&m->lock);
        return JNI_FALSE;
    }
    if (m->ctl)
        (*env)->DeleteGlobalRef(env, m->ctl);
    m->ctl = (*env)->NewGlobalRef(env, controller);
    cls = (*env)->GetObjectClass(env, controller);
    m->onStarted = (*env)->GetMethodID(env, cls, "onStarted", "(Ljava/lang/String;)V");
    m->onMuxSuccess = (*env)->GetMethodID(env, cls, "onMuxSuccess", "()V");
    m->onUploadSpeed = (*env)->GetMethodID(env, cls, "onUploadSpeed", "(I)V");
    m->onError = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
    m->onFinished = (*env)->GetMethodID(env, cls, "onFinished", "(Ljava/lang/String;I)V");
    m->notifyOverflow = (*env)->GetMethodID(env, cls, "notifyBufferOverflow", "()V");
    free_queue(m, 0);
    free(m->vcfg);
    free(m->acfg);
    m->vcfg = m->acfg = NULL;
    m->vcfg_size = m->acfg_size = 0;
    m->stopping = m->overflow = m->wait_key = 0;
    m->thread_on = pthread_create(&m->thread, NULL, run, m) == 0;
    pthread_mutex_unlock(&m->lock);
    return m->thread_on ? JNI_TRUE : JNI_FALSE;
}

/* Sends what is queued, then closes the output; the sending thread calls onFinished. */
JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_stop_1(
        JNIEnv *env, jobject thiz)
{
    muxer_t *m = get_muxer(env, thiz, 0);
    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    if (!m->thread_on || m->stopping) {
        pthread_mutex_unlock(&m->lock);
        return;
    }
    m->stopping = 1;
    m->stop_at = now_ms();
    pthread_cond_signal(&m->cond);
    pthread_mutex_unlock(&m->lock);
    pthread_join(m->thread, NULL);
    pthread_mutex_lock(&m->lock);
    m->thread_on = 0;
    free_queue(m, 0);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT jboolean JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_sendAudioData_1(
        JNIEnv *env, jobject thiz, jint flags, jint size, jbyteArray data, jlong pts, jlong dts,
        jint stream_index)
{
    return enqueue(env, thiz, 0, flags, size, data, pts, dts);
}

JNIEXPORT jboolean JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_sendFrameData_1(
        JNIEnv *env, jobject thiz, jint flags, jint size, jbyteArray data, jlong pts, jlong dts)
{
    return enqueue(env, thiz, 1, flags, size, data, pts, dts);
}

JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_getBufferMs(
        JNIEnv *env, jobject thiz)
{
    muxer_t *m = get_muxer(env, thiz, 0);
    int ms;
    if (!m)
        return 0;
    pthread_mutex_lock(&m->lock);
    ms = queued_ms(m);
    pthread_mutex_unlock(&m->lock);
    return ms;
}

JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_dropFrames(
        JNIEnv *env, jobject thiz, jboolean video_only)
{
    muxer_t *m = get_muxer(env, thiz, 0);
    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    free_queue(m, video_only);
    m->wait_key = 1;
    m->overflow = queued_ms(m) > m->buffer_ms;
    pthread_mutex_unlock(&m->lock);
}

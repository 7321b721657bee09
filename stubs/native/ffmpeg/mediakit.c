/*
 * Stand-in for the native `ffmpeg` library (RecorderUtil.getFfmpegSoName) that YfMediaKit and
 * RecorderJni load: YfMediaKit's natives. Each operation runs Debian's ffmpeg program on a
 * worker thread and reports through the static YfMediaKit.onMediaHandledFinish(index, result,
 * dstPath), result 0 on success and the program's non-zero exit status on failure.
 * mediaCmdProcess gets ffmpeg's own arguments; when they ask for raw video into /dev/null
 * (decodeVideo) the frames are read from a pipe instead and handed to
 * YfMediaKit.onFrameDecoded(data, pts in microseconds, width, height).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>
#include <libavutil/imgutils.h>
#include <libavutil/pixdesc.h>

extern char **environ;

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

#define MAX_ARGS 128

typedef struct {
    jclass cls;              /* YfMediaKit, a global reference */
    int index;
    char *dst;
    char *args[MAX_ARGS];    /* ffmpeg's arguments after the program name, NULL-ended */
    int argc;
    char *list;              /* a concat list file to remove afterwards */
} job_t;

static void add(job_t *job, const char *arg) {
    if (job->argc < MAX_ARGS - 1) job->args[job->argc++] = strdup(arg);
}

static job_t *new_job(JNIEnv *env, jobject thiz, int index, jstring dst) {
    job_t *job = calloc(1, sizeof(job_t));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    job->cls = (*env)->NewGlobalRef(env, cls);
    job->index = index;
    if (dst) {
        const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
        job->dst = strdup(d);
        (*env)->ReleaseStringUTFChars(env, dst, d);
    }
    add(job, "-nostdin");
    add(job, "-hide_banner");
    add(job, "-loglevel");
    add(job, "error");
    add(job, "-y");
    return job;
}

static void add_j(JNIEnv *env, job_t *job, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    add(job, c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void add_f(job_t *job, double v) {
    char buf[32];
    snprintf(buf, sizeof buf, "%.3f", v);
    add(job, buf);
}

/* Runs ffmpeg with the job's arguments; with out_fd set, its stdout is a pipe returned there. */
static pid_t spawn_ffmpeg(char **args, int *out_fd) {
    char *argv[MAX_ARGS + 1];
    int n = 0;
    argv[n++] = "ffmpeg";
    for (int i = 0; args[i]; i++) argv[n++] = args[i];
    argv[n] = NULL;
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    int fds[2] = {-1, -1};
    if (out_fd) {
        if (pipe2(fds, O_CLOEXEC) != 0) return -1;
        posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
        posix_spawn_file_actions_addclose(&fa, fds[0]);
        posix_spawn_file_actions_addclose(&fa, fds[1]);
    }
    pid_t pid;
    int rc = posix_spawnp(&pid, "ffmpeg", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (out_fd) {
        close(fds[1]);
        if (rc != 0) close(fds[0]); else *out_fd = fds[0];
    }
    return rc == 0 ? pid : -1;
}

static int wait_exit(pid_t pid) {
    int status;
    if (pid < 0) return -1;
    while (waitpid(pid, &status, 0) < 0)
        if (errno != EINTR) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static const char *arg_after(job_t *job, const char *flag) {
    for (int i = 0; i + 1 < job->argc; i++)
        if (strcmp(job->args[i], flag) == 0) return job->args[i + 1];
    return NULL;
}

/* The first video stream's width, height and frame rate, read with ffprobe. */
static int probe_video(const char *src, int *w, int *h, double *fps) {
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height,r_frame_rate", "-of", "csv=p=0", (char *) src, NULL};
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) return -1;
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
    posix_spawn_file_actions_addclose(&fa, fds[0]);
    posix_spawn_file_actions_addclose(&fa, fds[1]);
    pid_t pid;
    int rc = posix_spawnp(&pid, "ffprobe", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(fds[1]);
    if (rc != 0) { close(fds[0]); return -1; }
    char buf[128] = {0};
    FILE *f = fdopen(fds[0], "r");
    int num = 0, den = 1, got = 0;
    if (fgets(buf, sizeof buf, f)) got = sscanf(buf, "%d,%d,%d/%d", w, h, &num, &den);
    fclose(f);
    if (wait_exit(pid) != 0 || got < 2) return -1;
    *fps = (got == 4 && num > 0 && den > 0) ? (double) num / den : 25.0;
    return 0;
}

/* Raw video into /dev/null: read the frames from a pipe and hand each to onFrameDecoded. */
static int decode_frames(JNIEnv *env, job_t *job) {
    const char *src = arg_after(job, "-i"), *fmt = arg_after(job, "-pix_fmt");
    int w, h;
    double fps;
    if (!src || !fmt || probe_video(src, &w, &h, &fps) != 0) return 1;
    int size = av_image_get_buffer_size(av_get_pix_fmt(fmt), w, h, 1);
    if (size <= 0) return 1;
    free(job->args[job->argc - 1]);
    job->args[job->argc - 1] = strdup("pipe:1");
    int fd;
    pid_t pid = spawn_ffmpeg(job->args, &fd);
    if (pid < 0) return -1;
    jmethodID cb = (*env)->GetStaticMethodID(env, job->cls, "onFrameDecoded", "([BJII)V");
    unsigned char *frame = malloc(size);
    long n = 0;
    while (frame) {
        int got = 0;
        while (got < size) {
            ssize_t r = read(fd, frame + got, size - got);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) break;
            got += r;
        }
        if (got < size) break;
        jbyteArray data = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, data, 0, size, (jbyte *) frame);
        (*env)->CallStaticVoidMethod(env, job->cls, cb, data, (jlong) (n++ * 1000000.0 / fps), w, h);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, data);
    }
    free(frame);
    close(fd);
    return wait_exit(pid);
}

static void free_job(JNIEnv *env, job_t *job) {
    (*env)->DeleteGlobalRef(env, job->cls);
    if (job->list) unlink(job->list);
    for (int i = 0; i < job->argc; i++) free(job->args[i]);
    free(job->dst);
    free(job->list);
    free(job);
}

static void *run_job(void *arg) {
    job_t *job = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    int result;
    if (job->argc >= 2 && strcmp(job->args[job->argc - 1], "/dev/null") == 0
            && arg_after(job, "-f") && strcmp(arg_after(job, "-f"), "rawvideo") == 0) {
        result = decode_frames(env, job);
    } else {
        result = wait_exit(spawn_ffmpeg(job->args, NULL));
    }
    jmethodID cb = (*env)->GetStaticMethodID(env, job->cls, "onMediaHandledFinish",
                                             "(IILjava/lang/String;)V");
    jstring dst = job->dst ? (*env)->NewStringUTF(env, job->dst) : NULL;
    (*env)->CallStaticVoidMethod(env, job->cls, cb, job->index, result, dst);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free_job(env, job);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jint start(JNIEnv *env, job_t *job) {
    pthread_t t;
    if (pthread_create(&t, NULL, run_job, job) != 0) {
        free_job(env, job);
        return -1;
    }
    pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaSplit(
        JNIEnv *env, jobject thiz, jstring src, jstring dst, jint startMs, jint endMs, jint code) {
    job_t *job = new_job(env, thiz, code, dst);
    add(job, "-ss");
    add_f(job, startMs / 1000.0);
    add(job, "-i");
    add_j(env, job, src);
    add(job, "-t");
    add_f(job, (endMs - startMs) / 1000.0);
    add_j(env, job, dst);
    return start(env, job);
}

/* Appends each string of the "path" array of {"path": [...]} to the list file, unescaped;
 * -1 when one of them can't be read. */
static int write_list(const char *json, FILE *out) {
    const char *p = strstr(json, "\"path\"");
    if (!p || !(p = strchr(p, '['))) return -1;
    int count = 0, readable = 1;
    for (p++; *p && *p != ']'; p++) {
        if (*p != '"') continue;
        char path[4096];
        size_t n = 0;
        fputs("file '", out);
        for (p++; *p && *p != '"'; p++) {
            char c = *p;
            if (c == '\\' && p[1]) {
                c = *++p;
                if (c == 'n') c = '\n'; else if (c == 't') c = '\t';
            }
            if (c == '\'') fputs("'\\''", out); else fputc(c, out);
            if (n < sizeof(path) - 1) path[n++] = c;
        }
        fputs("'\n", out);
        path[n] = 0;
        if (access(path, R_OK) != 0) readable = 0;
        count++;
        if (!*p) break;
    }
    return readable ? count : -1;
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaConcat(
        JNIEnv *env, jobject thiz, jstring files, jstring dst, jint code, jint index) {
    job_t *job = new_job(env, thiz, index, dst);
    char tmpl[] = "/tmp/mediakit_concat_XXXXXX";
    int fd = mkstemp(tmpl);
    if (fd >= 0) {
        FILE *f = fdopen(fd, "w");
        const char *json = (*env)->GetStringUTFChars(env, files, NULL);
        int listed = write_list(json, f);
        (*env)->ReleaseStringUTFChars(env, files, json);
        fclose(f);
        /* ffmpeg exits 0 when a later list entry can't be opened; without the list it fails */
        if (listed < 0) unlink(tmpl);
        job->list = strdup(tmpl);
    }
    add(job, "-f");
    add(job, "concat");
    add(job, "-safe");
    add(job, "0");
    add(job, "-i");
    add(job, tmpl);
    add(job, "-c");
    add(job, "copy");
    add_j(env, job, dst);
    return start(env, job);
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaMux(
        JNIEnv *env, jobject thiz, jstring audio, jstring video, jstring dst, jdouble startSec, jint code) {
    job_t *job = new_job(env, thiz, code, dst);
    add(job, "-i");
    add_j(env, job, video);
    add(job, "-ss");
    add_f(job, startSec);
    add(job, "-i");
    add_j(env, job, audio);
    add(job, "-map");
    add(job, "0:v:0");
    add(job, "-map");
    add(job, "1:a:0");
    add(job, "-c:v");
    add(job, "copy");
    add(job, "-c:a");
    add(job, "aac");
    add(job, "-shortest");
    add_j(env, job, dst);
    return start(env, job);
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaTranscode(
        JNIEnv *env, jobject thiz, jstring src, jstring dst, jint code) {
    job_t *job = new_job(env, thiz, code, dst);
    add(job, "-i");
    add_j(env, job, src);
    add(job, "-vn");
    add(job, "-c:a");
    add(job, "aac");
    add_j(env, job, dst);
    return start(env, job);
}

JNIEXPORT void JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaCmdProcess(
        JNIEnv *env, jobject thiz, jstring param, jint code, jint index) {
    job_t *job = new_job(env, thiz, index, NULL);
    job->argc--;                                   /* the command brings its own -y */
    free(job->args[job->argc]);
    const char *c = (*env)->GetStringUTFChars(env, param, NULL);
    char *copy = strdup(c), *save = NULL;
    (*env)->ReleaseStringUTFChars(env, param, c);
    for (char *w = strtok_r(copy, " \t", &save); w; w = strtok_r(NULL, " \t", &save)) add(job, w);
    free(copy);
    job->dst = strdup(job->args[job->argc - 1]);
    start(env, job);
}

static jint reverse(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint index) {
    job_t *job = new_job(env, thiz, index, dst);
    add(job, "-i");
    add_j(env, job, src);
    add(job, "-vf");
    add(job, "reverse");
    add(job, "-af");
    add(job, "areverse");
    add_j(env, job, dst);
    return start(env, job);
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaReverse(
        JNIEnv *env, jobject thiz, jstring src, jstring dst, jint index) {
    return reverse(env, thiz, src, dst, index);
}

JNIEXPORT jint JNICALL Java_com_dravilix_encoder_widget_YfMediaKit_mediaReverse2(
        JNIEnv *env, jobject thiz, jstring src, jstring dst, jint index) {
    return reverse(env, thiz, src, dst, index);
}

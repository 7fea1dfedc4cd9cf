/*
 * Stand-in for libipcamera (the device's native streamer, player and LAN finder): plain replacement
 * used in place of the native library, for com.veldevio.ipcam.sdk.IPCam, Player, Finder and
 * com.veldevio.ipcam.main.PlayerPresenter. It keeps each object's state in mNativeContext, writes
 * record files and placeholder photos where the callers ask, and posts the events back from its own
 * thread (attached to the JVM while it delivers), as the native code would.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>

#define CAM(r, n) JNIEXPORT r JNICALL Java_com_veldevio_ipcam_sdk_IPCam_##n
#define PL(r, n) JNIEXPORT r JNICALL Java_com_veldevio_ipcam_sdk_Player_##n
#define FD(n) JNIEXPORT void JNICALL Java_com_veldevio_ipcam_sdk_Finder_##n

/* IPCam message codes and Player event codes, as the Java classes declare them. */
enum { MSG_START = 0, MSG_STOP = 1 };
enum { PL_SET_VIDEO_SIZE = 0, PL_PREPARE_SUCCESS = 2, PL_PREPARE_FAILED = 3, PL_RENDERING_START = 4 };
enum { STREAM_TYPE_RECORD = 2 };
/* Event shapes: (ref, what, a1, a2, null), (ref, path), (what, a1, a2, hosts). */
enum { K_EVENT, K_RECORD, K_FINDER };

/* 8x8 solid grey baseline JPEG (JFIF, one component, DC-only Huffman tables). */
static const unsigned char GREY_JPEG[] = {
    0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00, 0x01, 0x01, 0x00, 0x00, 0x01,
    0x00, 0x01, 0x00, 0x00, 0xFF, 0xDB, 0x00, 0x43, 0x00, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0xFF, 0xC0, 0x00, 0x0B, 0x08, 0x00, 0x08,
    0x00, 0x08, 0x01, 0x01, 0x11, 0x00, 0xFF, 0xC4, 0x00, 0x14, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xC4, 0x00, 0x14,
    0x10, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x3F, 0xFF, 0xD9,
};
/* Head of an MP4 file: an ftyp box (isom). Record files carry no frames. */
static const char MP4_HEAD[24] = "\0\0\0\x18" "ftypisom\0\0\x02\0" "isommp41";

/* Per-object state, behind mNativeContext of an IPCam or a Player. */
typedef struct {
    jobject ref;               /* global ref to the WeakReference given to native_setup */
    char *url;                 /* Player data source */
    char dir[512], path[600];  /* IPCam record folder and current record file */
    FILE *rec;                 /* open record file (IPCam record stream, Player startRecord) */
    int streaming, type, muted, prepared, width, height;
} Obj;

typedef struct Ev {
    struct Ev *next;
    int kind, what, a1, a2, gen, delay_ms;
    jclass cls;
    jmethodID mid;
    jobject ref;
    char *str;
} Ev;

static JavaVM *g_vm;
static jclass cam_cls, pl_cls, fd_cls;
static jmethodID cam_post, cam_rec, pl_post, fd_post;
static jfieldID cam_ctx, pl_ctx;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static Ev *q_head, *q_tail;
static int q_thread, finder_gen;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* The event thread: attached to the JVM while it has events to deliver, detached when idle. */
static void *event_loop(void *arg) {
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "ipcamera-event", NULL };
    for (;;) {
        pthread_mutex_lock(&mu);
        while (!q_head) pthread_cond_wait(&cv, &mu);
        pthread_mutex_unlock(&mu);
        JNIEnv *env;
        if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args) != JNI_OK) continue;
        for (;;) {
            pthread_mutex_lock(&mu);
            Ev *e = q_head;
            if (e && !(q_head = e->next)) q_tail = NULL;
            pthread_mutex_unlock(&mu);
            if (!e) break;
            if (e->delay_ms) usleep(e->delay_ms * 1000);
            jstring s = e->str ? (*env)->NewStringUTF(env, e->str) : NULL;
            if (e->kind == K_EVENT)
                (*env)->CallStaticVoidMethod(env, e->cls, e->mid, e->ref, e->what, e->a1, e->a2, NULL);
            else if (e->kind == K_RECORD)
                (*env)->CallStaticVoidMethod(env, e->cls, e->mid, e->ref, s);
            else if (e->gen == finder_gen)  /* a stop call since the request ends it */
                (*env)->CallStaticVoidMethod(env, e->cls, e->mid, e->what, e->a1, e->a2, s);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
            if (s) (*env)->DeleteLocalRef(env, s);
            if (e->ref) (*env)->DeleteGlobalRef(env, e->ref);
            free(e->str);
            free(e);
        }
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    return NULL;
}

static void post(JNIEnv *env, int kind, jclass cls, jmethodID mid, jobject ref,
                 int what, int a1, int a2, const char *str, int delay_ms) {
    Ev *e = calloc(1, sizeof *e);
    *e = (Ev) { NULL, kind, what, a1, a2, 0, delay_ms, cls, mid,
                ref ? (*env)->NewGlobalRef(env, ref) : NULL, str ? strdup(str) : NULL };
    pthread_mutex_lock(&mu);
    e->gen = finder_gen;
    if (q_tail) q_tail->next = e; else q_head = e;
    q_tail = e;
    if (!q_thread) {
        pthread_t t;
        q_thread = pthread_create(&t, NULL, event_loop, NULL) == 0;
        if (q_thread) pthread_detach(t);
    }
    pthread_cond_signal(&cv);
    pthread_mutex_unlock(&mu);
}

static Obj *get_obj(JNIEnv *env, jobject thiz, jfieldID fid) {
    return (Obj *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

static void setup(JNIEnv *env, jobject thiz, jfieldID fid, jobject weak_this) {
    Obj *o = calloc(1, sizeof *o);
    o->ref = (*env)->NewGlobalRef(env, weak_this);
    (*env)->SetLongField(env, thiz, fid, (jlong) (intptr_t) o);
}

/* Detaches the state from the object; NULL when it was already released. */
static Obj *take_obj(JNIEnv *env, jobject thiz, jfieldID fid) {
    pthread_mutex_lock(&mu);
    Obj *o = get_obj(env, thiz, fid);
    (*env)->SetLongField(env, thiz, fid, 0);
    pthread_mutex_unlock(&mu);
    return o;
}

static void free_obj(JNIEnv *env, Obj *o) {
    if (o->rec) fclose(o->rec);
    (*env)->DeleteGlobalRef(env, o->ref);
    free(o->url);
    free(o);
}

static int write_file(JNIEnv *env, jstring jpath, const void *data, size_t len, FILE **keep) {
    if (!jpath) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return -1;
    int ok = fwrite(data, 1, len, f) == len;
    if (keep && ok) *keep = f; else fclose(f);
    return ok ? 0 : -1;
}

/* ---- IPCam ---- */

CAM(void, native_1init)(JNIEnv *env, jclass cls) {
    cam_cls = (*env)->NewGlobalRef(env, cls);
    cam_post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    cam_rec = (*env)->GetStaticMethodID(env, cls, "onRecordFileCompletedFromNative", "(Ljava/lang/Object;Ljava/lang/String;)V");
    cam_ctx = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

CAM(void, native_1setup)(JNIEnv *env, jobject thiz, jobject weak_this) { setup(env, thiz, cam_ctx, weak_this); }

/* Ends the running stream: a record file is closed and reported, then MSG_STOP is posted. */
static int cam_stop(JNIEnv *env, Obj *o) {
    if (!o->streaming) return -1;
    o->streaming = 0;
    if (o->rec) {
        fclose(o->rec);
        o->rec = NULL;
        post(env, K_RECORD, cam_cls, cam_rec, o->ref, 0, 0, 0, o->path, 0);
    }
    post(env, K_EVENT, cam_cls, cam_post, o->ref, MSG_STOP, o->type, 0, NULL, 0);
    return 0;
}

CAM(void, release)(JNIEnv *env, jobject thiz) {
    Obj *o = take_obj(env, thiz, cam_ctx);
    if (!o) return;
    cam_stop(env, o);
    free_obj(env, o);
}

CAM(jint, startStream)(JNIEnv *env, jobject thiz, jstring url, jint width, jint height,
                       jint video_index, jint media_type, jboolean use_h265, jint stream_type) {
    Obj *o = get_obj(env, thiz, cam_ctx);
    if (!o) return -1;
    cam_stop(env, o);
    if (stream_type & STREAM_TYPE_RECORD) {
        time_t now = time(NULL);
        struct tm tm;
        char name[64];
        strftime(name, sizeof name, "%Y_%m%d_%H%M%S.mp4", localtime_r(&now, &tm));
        snprintf(o->path, sizeof o->path, "%s/%s", o->dir[0] ? o->dir : ".", name);
        if (!(o->rec = fopen(o->path, "wb"))) return -1;
        fwrite(MP4_HEAD, 1, sizeof MP4_HEAD, o->rec);
    }
    o->streaming = 1;
    o->type = stream_type;
    post(env, K_EVENT, cam_cls, cam_post, o->ref, MSG_START, stream_type, 0, NULL, 0);
    return 0;
}

CAM(jint, stopStream)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, cam_ctx);
    return o ? cam_stop(env, o) : -1;
}

CAM(void, setRecordPath)(JNIEnv *env, jobject thiz, jstring path) {
    Obj *o = get_obj(env, thiz, cam_ctx);
    if (!o || !path) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(o->dir, sizeof o->dir, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

CAM(jint, takePhoto)(JNIEnv *env, jobject thiz, jstring path, jint video_index, jint width, jint height) {
    return write_file(env, path, GREY_JPEG, sizeof GREY_JPEG, NULL);
}

static void cam_mute(JNIEnv *env, jobject thiz, int muted) {
    Obj *o = get_obj(env, thiz, cam_ctx);
    if (o) o->muted = muted;
}

CAM(void, muteAudio)(JNIEnv *env, jobject thiz) { cam_mute(env, thiz, 1); }
CAM(void, unmuteAudio)(JNIEnv *env, jobject thiz) { cam_mute(env, thiz, 0); }

CAM(jboolean, isAudioMuted)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, cam_ctx);
    return o && o->muted;
}

/* Accepted: there is no camera, encoder or renderer behind them here. */
CAM(void, setView)(JNIEnv *env, jobject thiz, jobject surface) {}
CAM(void, setVideoRotateDegree)(JNIEnv *env, jobject thiz, jint degree) {}
CAM(void, setColorFormat)(JNIEnv *env, jobject thiz, jint format) {}
CAM(void, ctrlTorch)(JNIEnv *env, jobject thiz, jboolean on) {}
CAM(jint, setZoomRatio)(JNIEnv *env, jobject thiz, jfloat ratio) { return 0; }
CAM(jint, connect)(JNIEnv *env, jobject thiz, jstring url) { return 0; }
CAM(void, disconnect)(JNIEnv *env, jobject thiz) {}
CAM(void, setTimestampWatermarkConfig)(JNIEnv *env, jobject thiz, jboolean enable, jint x, jint y,
                                       jint rotation, jint font_size, jint color, jboolean shadow,
                                       jint shadow_color, jint shadow_x, jint shadow_y) {}

/* ---- Player ---- */

PL(void, native_1init)(JNIEnv *env, jclass cls) {
    pl_cls = (*env)->NewGlobalRef(env, cls);
    pl_post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    pl_ctx = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

PL(void, native_1setup)(JNIEnv *env, jobject thiz, jobject weak_this) {
    setup(env, thiz, pl_ctx, weak_this);
    Obj *o = get_obj(env, thiz, pl_ctx);
    o->width = 1280;
    o->height = 720;
}

PL(void, _1release)(JNIEnv *env, jobject thiz) {
    Obj *o = take_obj(env, thiz, pl_ctx);
    if (o) free_obj(env, o);
}

PL(void, _1setDataSource)(JNIEnv *env, jobject thiz, jstring url) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (!o) return;
    free(o->url);
    o->url = NULL;
    o->prepared = 0;
    if (!url) return;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    o->url = strdup(u);
    (*env)->ReleaseStringUTFChars(env, url, u);
}

static int pl_prepare(JNIEnv *env, Obj *o) {
    if (!o || !o->url) {
        if (o) post(env, K_EVENT, pl_cls, pl_post, o->ref, PL_PREPARE_FAILED, 0, 0, NULL, 0);
        return -1;
    }
    o->prepared = 1;
    post(env, K_EVENT, pl_cls, pl_post, o->ref, PL_SET_VIDEO_SIZE, o->width, o->height, NULL, 0);
    post(env, K_EVENT, pl_cls, pl_post, o->ref, PL_PREPARE_SUCCESS, 0, 0, NULL, 0);
    return 0;
}

PL(jint, _1prepare)(JNIEnv *env, jobject thiz) { return pl_prepare(env, get_obj(env, thiz, pl_ctx)); }
PL(void, prepareAsync)(JNIEnv *env, jobject thiz) { pl_prepare(env, get_obj(env, thiz, pl_ctx)); }

/* After stop the source is still set, so start prepares it again (the Java side keeps bPrepared). */
PL(jint, start)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (!o || (!o->prepared && pl_prepare(env, o) != 0)) return -1;
    post(env, K_EVENT, pl_cls, pl_post, o->ref, PL_RENDERING_START, 0, 0, NULL, 0);
    return 0;
}

PL(void, stop)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (o) o->prepared = 0;
}

PL(void, reset)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (!o) return;
    o->prepared = 0;
    free(o->url);
    o->url = NULL;
}

PL(jint, startRecord)(JNIEnv *env, jobject thiz, jstring path) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (!o || o->rec) return -1;
    return write_file(env, path, MP4_HEAD, sizeof MP4_HEAD, &o->rec);
}

PL(void, stopRecord)(JNIEnv *env, jobject thiz) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (o && o->rec) {
        fclose(o->rec);
        o->rec = NULL;
    }
}

PL(jint, captureScreenshot__Ljava_lang_String_2I)(JNIEnv *env, jobject thiz, jstring path, jint quality) {
    return write_file(env, path, GREY_JPEG, sizeof GREY_JPEG, NULL);
}

PL(jint, captureScreenshot__Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring path) {
    return write_file(env, path, GREY_JPEG, sizeof GREY_JPEG, NULL);
}

PL(void, setMediaSource)(JNIEnv *env, jobject thiz, jint video_index, jint media_type, jint width, jint height) {
    Obj *o = get_obj(env, thiz, pl_ctx);
    if (o && width > 0 && height > 0) {
        o->width = width;
        o->height = height;
    }
}

PL(void, setVideoRotation)(JNIEnv *env, jobject thiz, jint rotation) {}
PL(void, ctrlCmd)(JNIEnv *env, jobject thiz, jint cmd, jint v1, jint v2) {}
PL(void, setVolume)(JNIEnv *env, jobject thiz, jint volume) {}
PL(void, setDisplay)(JNIEnv *env, jobject thiz, jobject surface) {}

/* ---- Finder: the only camera on this machine's LAN is its loopback host ---- */

static void finder_report(JNIEnv *env, jclass cls) {
    char host[INET_ADDRSTRLEN];
    struct in_addr lo = { htonl(INADDR_LOOPBACK) };
    if (!fd_cls) {
        fd_cls = (*env)->NewGlobalRef(env, cls);
        fd_post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(IIILjava/lang/Object;)V");
    }
    inet_ntop(AF_INET, &lo, host, sizeof host);
    /* The answer comes back after the probe call returns, as a reply over the network would. */
    post(env, K_FINDER, fd_cls, fd_post, NULL, 0, 0, 0, host, 100);
}

static void finder_stop(void) {
    pthread_mutex_lock(&mu);
    finder_gen++;
    pthread_mutex_unlock(&mu);
}

FD(probe)(JNIEnv *env, jclass cls) { finder_report(env, cls); }
FD(startClient)(JNIEnv *env, jclass cls) { finder_report(env, cls); }
FD(stopClient)(JNIEnv *env, jclass cls) { finder_stop(); }
FD(startServer)(JNIEnv *env, jclass cls) {}
FD(stopServer)(JNIEnv *env, jclass cls) { finder_stop(); }

/* ---- PlayerPresenter ---- */

JNIEXPORT void JNICALL Java_com_veldevio_ipcam_main_PlayerPresenter_setDebugPath(JNIEnv *env, jobject thiz,
                                                                                 jstring path, jobject surface) {}

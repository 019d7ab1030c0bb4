/*
 * Stand-in for libwm_fascore, the native face anti-spoofing engine behind
 * com.wellevia.fas.jni.FasSession (the real engine and its models can't be had here).
 * It keeps the JNI surface FasSession declares and runs a plain liveness flow:
 * - the static setters keep the app id, key, common info, workspace and model paths;
 * - checkTicket accepts a non-empty ticket once the app id and key are set (there is no FAS
 *   backend: a missing app id or key is a failed check) and calls onReady with the first action;
 * - fasDetect looks for a face in the luma plane of each frame: a region clearly brighter than
 *   the frame's mean. No such region: FAS_ERR_FACE_DETECT_FAILURE; a region touching the frame's
 *   edge: FAS_ERR_FACE_PARTIAL; narrower than a quarter of the frame: FAS_ERR_FACE_TOO_FAR;
 *   else FAS_ERR_FACE_DETECT_OK;
 * - the actions are ALIGN, one challenge picked from the ticket (blink .. bow head), CAPTURE;
 *   each passes after FRAMES_PER_ACTION frames in a row with a face, and times out after
 *   ACTION_FRAME_LIMIT frames (FAS_ERR_ACT_TIMEOUT);
 * - after CAPTURE, onResult gets the request id "<ticket>-<requestId>", the captured luma plane
 *   (not encrypted), a signature (hex FNV-1a 64 of key, request id and data), the face width in
 *   percent of the frame, and "" for the image url.
 * The face test is luminance only; it checks no real liveness.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define OK 2000000
#define DETECT_FAILURE 2000001
#define TOO_FAR 2000002
#define PARTIAL 2000003
#define ACT_TIMEOUT 1000002
#define NETWORK_FAILURE 1000005

#define ACTION_ALIGN 5
#define ACTION_CAPTURE 6
#define FRAMES_PER_ACTION 3
#define ACTION_FRAME_LIMIT 150

enum { STATE_IDLE, STATE_DETECTING, STATE_DONE, STATE_FAILED };

static char app_id[256];
static char private_key[4096];
static char common_info[4096];
static char workspace[1024];
static char model_dir[1024];
static char model_names[4][256];
static int debug;

typedef struct {
    int state;
    int actions[3];
    int action_index;
    int ok_frames;
    int action_frames;
    int request_id;
    char ticket[256];
    int last_error;
    char last_msg[256];
} session_t;

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) {
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void fail(session_t *s, int code, const char *msg) {
    s->state = STATE_FAILED;
    s->last_error = code;
    snprintf(s->last_msg, sizeof(s->last_msg), "%s", msg);
    if (debug) {
        fprintf(stderr, "wm_fascore: %d %s\n", code, msg);
    }
}

static void call_on_ready(JNIEnv *env, jobject thiz, jboolean ok, jint action) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onReady", "(ZILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, ok, action, (*env)->NewStringUTF(env, ""));
}

static uint64_t fnv1a(uint64_t h, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    return h;
}

/* Face test on the luma plane; *width_percent gets the face's width in percent of the frame. */
static int find_face(const unsigned char *y, int w, int h, int *width_percent) {
    long sum = 0;
    for (int i = 0; i < w * h; i++) {
        sum += y[i];
    }
    int threshold = (int) (sum / (w * h)) + 48;
    int minx = w, miny = h, maxx = -1, maxy = -1;
    long count = 0;
    for (int r = 0; r < h; r++) {
        for (int c = 0; c < w; c++) {
            if (y[r * w + c] > threshold) {
                count++;
                if (c < minx) minx = c;
                if (c > maxx) maxx = c;
                if (r < miny) miny = r;
                if (r > maxy) maxy = r;
            }
        }
    }
    *width_percent = 0;
    if (count * 100 < (long) w * h) {
        return DETECT_FAILURE;
    }
    *width_percent = (maxx - minx + 1) * 100 / w;
    if (minx == 0 || miny == 0 || maxx == w - 1 || maxy == h - 1) {
        return PARTIAL;
    }
    if ((maxx - minx + 1) * 4 < w) {
        return TOO_FAR;
    }
    return OK;
}

static void send_result(JNIEnv *env, jobject thiz, session_t *s, const unsigned char *y, int n, int width_percent) {
    char request[300];
    snprintf(request, sizeof(request), "%s-%d", s->ticket, s->request_id);
    uint64_t h = 1469598103934665603ULL;
    h = fnv1a(h, (const unsigned char *) private_key, strlen(private_key));
    h = fnv1a(h, (const unsigned char *) request, strlen(request));
    h = fnv1a(h, y, (size_t) n);
    char signature[17];
    snprintf(signature, sizeof(signature), "%016llx", (unsigned long long) h);

    jbyteArray data = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) y);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onResult",
            "(ZLjava/lang/String;[BLjava/lang/String;ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, JNI_TRUE, (*env)->NewStringUTF(env, request), data,
            (*env)->NewStringUTF(env, signature), width_percent, (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jlong JNICALL Java_com_wellevia_fas_jni_FasSession_createSession(JNIEnv *env, jobject thiz) {
    session_t *s = calloc(1, sizeof(session_t));
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_release(JNIEnv *env, jobject thiz, jlong id, jint reason) {
    if (debug) {
        fprintf(stderr, "wm_fascore: release, reason %d\n", reason);
    }
    free((session_t *) (intptr_t) id);
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_checkTicket(JNIEnv *env, jobject thiz, jlong id, jstring ticket, jint request_id) {
    session_t *s = (session_t *) (intptr_t) id;
    copy_string(env, ticket, s->ticket, sizeof(s->ticket));
    s->request_id = request_id;
    if (app_id[0] == 0 || private_key[0] == 0 || s->ticket[0] == 0) {
        fail(s, NETWORK_FAILURE, "ticket check failed: app id, key or ticket not set");
        call_on_ready(env, thiz, JNI_FALSE, -1);
        return;
    }
    unsigned long pick = 0;
    for (const char *p = s->ticket; *p; p++) {
        pick = pick * 31 + (unsigned char) *p;
    }
    s->actions[0] = ACTION_ALIGN;
    s->actions[1] = (int) (pick % 5);
    s->actions[2] = ACTION_CAPTURE;
    s->action_index = 0;
    s->ok_frames = 0;
    s->action_frames = 0;
    s->state = STATE_DETECTING;
    call_on_ready(env, thiz, JNI_TRUE, s->actions[0]);
}

JNIEXPORT jint JNICALL Java_com_wellevia_fas_jni_FasSession_fasDetect(JNIEnv *env, jobject thiz, jlong id, jbyteArray image, jint w, jint h) {
    session_t *s = (session_t *) (intptr_t) id;
    if (s->state != STATE_DETECTING || image == NULL || w <= 0 || h <= 0
            || (*env)->GetArrayLength(env, image) < w * h) {
        return DETECT_FAILURE;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, image, NULL);
    const unsigned char *y = (const unsigned char *) bytes;
    int width_percent;
    int code = find_face(y, w, h, &width_percent);
    s->action_frames++;
    s->ok_frames = code == OK ? s->ok_frames + 1 : 0;
    if (s->ok_frames >= FRAMES_PER_ACTION) {
        s->ok_frames = 0;
        s->action_frames = 0;
        if (++s->action_index == 3) {
            s->state = STATE_DONE;
            send_result(env, thiz, s, y, w * h, width_percent);
        } else {
            call_on_ready(env, thiz, JNI_TRUE, s->actions[s->action_index]);
        }
    } else if (s->action_frames >= ACTION_FRAME_LIMIT) {
        fail(s, ACT_TIMEOUT, "action timeout");
        code = ACT_TIMEOUT;
    }
    (*env)->ReleaseByteArrayElements(env, image, bytes, JNI_ABORT);
    return code;
}

JNIEXPORT jint JNICALL Java_com_wellevia_fas_jni_FasSession_getCurrentState(JNIEnv *env, jobject thiz, jlong id) {
    return ((session_t *) (intptr_t) id)->state;
}

JNIEXPORT jint JNICALL Java_com_wellevia_fas_jni_FasSession_getLastErrorCode(JNIEnv *env, jobject thiz, jlong id) {
    return ((session_t *) (intptr_t) id)->last_error;
}

JNIEXPORT jstring JNICALL Java_com_wellevia_fas_jni_FasSession_getLastErrorMsg(JNIEnv *env, jobject thiz, jlong id) {
    return (*env)->NewStringUTF(env, ((session_t *) (intptr_t) id)->last_msg);
}

JNIEXPORT jint JNICALL Java_com_wellevia_fas_jni_FasSession_getCurrentAction(JNIEnv *env, jobject thiz, jlong id) {
    session_t *s = (session_t *) (intptr_t) id;
    return s->state == STATE_DETECTING ? s->actions[s->action_index] : -1;
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setPrivateKey(JNIEnv *env, jclass cls, jstring key) {
    copy_string(env, key, private_key, sizeof(private_key));
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setAppId(JNIEnv *env, jclass cls, jstring id) {
    copy_string(env, id, app_id, sizeof(app_id));
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setCommonInfo(JNIEnv *env, jclass cls, jstring info) {
    copy_string(env, info, common_info, sizeof(common_info));
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setWorkspaceFolder(JNIEnv *env, jclass cls, jstring dir) {
    copy_string(env, dir, workspace, sizeof(workspace));
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setDefaultModelPath(JNIEnv *env, jclass cls, jstring dir,
        jstring blaze, jstring clf, jstring pfld, jstring rnet) {
    copy_string(env, dir, model_dir, sizeof(model_dir));
    copy_string(env, blaze, model_names[0], sizeof(model_names[0]));
    copy_string(env, clf, model_names[1], sizeof(model_names[1]));
    copy_string(env, pfld, model_names[2], sizeof(model_names[2]));
    copy_string(env, rnet, model_names[3], sizeof(model_names[3]));
}

/* Debug: prints the configuration and whether each model file is there (this stand-in reads none). */
JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_verifyModelConfig(JNIEnv *env, jclass cls) {
    fprintf(stderr, "wm_fascore: app %s, workspace %s, common info %s\n", app_id, workspace, common_info);
    for (int i = 0; i < 4; i++) {
        char path[2048];
        snprintf(path, sizeof(path), "%s/%s", model_dir, model_names[i]);
        FILE *f = fopen(path, "rb");
        fprintf(stderr, "wm_fascore: model %s %s\n", path, f ? "found" : "missing");
        if (f) {
            fclose(f);
        }
    }
}

JNIEXPORT void JNICALL Java_com_wellevia_fas_jni_FasSession_setDebug(JNIEnv *env, jclass cls, jboolean enabled) {
    debug = enabled;
}

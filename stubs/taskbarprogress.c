/*
 * Stand-in for the native taskbar library (libtaskbarprogress). The real one drives the Windows
 * taskbar button, the macOS Dock icon and the Linux launcher entry; none of those shells is on
 * these machines, so this file plays the shell: for each entry a call addresses (a window, an hwnd,
 * the Dock, a desktop file) it keeps progress, state flag and attention, and writes one line a call
 * naming the entry and what it now shows, to the file that TASKBAR_STUB_LOG names, else to standard
 * output. What a shell would refuse it refuses (non-zero) and logs as "refused".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char name[160];
    long long current, max;
    int flag, attention;
} Entry;

enum Change { PROGRESS, STATE, ATTENTION };

static Entry entries[256];
static int entryCount, lastRequestId, pendingRequestId = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Entry *entry(const char *name) {
    for (int i = 0; i < entryCount; i++)
        if (strcmp(entries[i].name, name) == 0) return &entries[i];
    Entry *e = &entries[entryCount < 255 ? entryCount++ : 255];
    memset(e, 0, sizeof *e);
    snprintf(e->name, sizeof e->name, "%s", name);
    return e;
}

/* Changes the named entry unless refused, and logs the call; returns non-zero when refused. */
static jint apply(const char *name, int refused, enum Change change, long long a, long long b, const char *call) {
    int flag = (int) a;
    if (change == PROGRESS && (b <= 0 || a < 0 || a > b)) refused = 1;
    if (change == STATE && flag != 0 && flag != 1 && flag != 2 && flag != 4 && flag != 8) refused = 1;
    pthread_mutex_lock(&lock);
    const char *path = getenv("TASKBAR_STUB_LOG");
    FILE *out = path ? fopen(path, "a") : NULL;
    if (!out) out = stdout;
    if (refused) {
        fprintf(out, "%s: %s refused\n", name, call);
    } else {
        Entry *e = entry(name);
        if (change == PROGRESS) e->current = a, e->max = b;
        else if (change == STATE) e->flag = flag;
        else e->attention = flag;
        fprintf(out, "%s: %s -> progress %lld/%lld, state %d, attention %d\n",
                name, call, e->current, e->max, e->flag, e->attention);
    }
    if (out == stdout) fflush(out); else fclose(out);
    pthread_mutex_unlock(&lock);
    return refused;
}

/* An AWT window is named "window <getName()>" and refused unless displayable. */
static jint window(JNIEnv *env, jobject window, enum Change change, long long a, long long b, const char *call) {
    jclass cls = (*env)->GetObjectClass(env, window);
    jstring title = (*env)->CallObjectMethod(env, window, (*env)->GetMethodID(env, cls, "getName", "()Ljava/lang/String;"));
    jboolean displayable = (*env)->CallBooleanMethod(env, window, (*env)->GetMethodID(env, cls, "isDisplayable", "()Z"));
    char name[160];
    const char *chars = (*env)->GetStringUTFChars(env, title, NULL);
    snprintf(name, sizeof name, "window %s", chars);
    (*env)->ReleaseStringUTFChars(env, title, chars);
    return apply(name, !displayable, change, a, b, call);
}

static jint hwnd(jlong hwnd, enum Change change, long long a, long long b, const char *call) {
    char name[64];
    snprintf(name, sizeof name, "hwnd %lld", (long long) hwnd);
    return apply(name, hwnd == 0, change, a, b, call);
}

static jint desktop(JNIEnv *env, jstring file, enum Change change, long long a, long long b, const char *call) {
    char name[160];
    const char *chars = (*env)->GetStringUTFChars(env, file, NULL);
    int empty = chars[0] == '\0';
    snprintf(name, sizeof name, "desktop %s", chars);
    (*env)->ReleaseStringUTFChars(env, file, chars);
    return apply(name, empty, change, a, b, call);
}

#define WIN(f) JNIEXPORT jint JNICALL Java_dev_obriria_taskbarprogress_windows_NativeWindowsTaskbarBridge_##f
#define MAC(f) JNICALL Java_dev_obriria_taskbarprogress_macos_NativeMacOsTaskbarBridge_##f
#define LINUX(f) JNIEXPORT jint JNICALL Java_dev_obriria_taskbarprogress_linux_NativeLinuxTaskbarBridge_##f

WIN(nativeSetProgress)(JNIEnv *env, jobject self, jobject w, jlong current, jlong max) {
    return window(env, w, PROGRESS, current, max, "setProgress");
}

WIN(nativeSetProgressState)(JNIEnv *env, jobject self, jobject w, jint flag) {
    return window(env, w, STATE, flag, 0, "setProgressState");
}

/* A type of 0 stops the flashing. */
WIN(nativeRequestAttention)(JNIEnv *env, jobject self, jobject w, jint type) {
    return window(env, w, ATTENTION, type, 0, "requestAttention");
}

WIN(nativeSetProgressByHwnd)(JNIEnv *env, jobject self, jlong h, jlong current, jlong max) {
    return hwnd(h, PROGRESS, current, max, "setProgress");
}

WIN(nativeSetProgressStateByHwnd)(JNIEnv *env, jobject self, jlong h, jint flag) {
    return hwnd(h, STATE, flag, 0, "setProgressState");
}

WIN(nativeRequestAttentionByHwnd)(JNIEnv *env, jobject self, jlong h, jint type) {
    return hwnd(h, ATTENTION, type, 0, "requestAttention");
}

/* macOS has one Dock icon for the whole application. */
JNIEXPORT jint MAC(nativeSetDockProgress)(JNIEnv *env, jobject self, jlong current, jlong max) {
    return apply("dock", 0, PROGRESS, current, max, "setDockProgress");
}

JNIEXPORT jint MAC(nativeSetDockState)(JNIEnv *env, jobject self, jint flag) {
    return apply("dock", 0, STATE, flag, 0, "setDockState");
}

/* Request ids count up from 1; only the latest request is pending. */
JNIEXPORT jint MAC(nativeRequestAttention)(JNIEnv *env, jobject self, jint type) {
    char call[48];
    pthread_mutex_lock(&lock);
    int id = pendingRequestId = ++lastRequestId;
    pthread_mutex_unlock(&lock);
    snprintf(call, sizeof call, "requestAttention %d", id);
    apply("dock", 0, ATTENTION, type, 0, call);
    return id;
}

/* Cancelling the pending request ends the attention; any other id changes nothing. */
JNIEXPORT void MAC(nativeCancelAttention)(JNIEnv *env, jobject self, jint id) {
    char call[48];
    pthread_mutex_lock(&lock);
    int attention = id == pendingRequestId ? 0 : entry("dock")->attention;
    if (id == pendingRequestId) pendingRequestId = -1;
    pthread_mutex_unlock(&lock);
    snprintf(call, sizeof call, "cancelAttention %d", id);
    apply("dock", 0, ATTENTION, attention, 0, call);
}

LINUX(nativeSetProgress)(JNIEnv *env, jobject self, jstring file, jlong current, jlong max) {
    return desktop(env, file, PROGRESS, current, max, "setProgress");
}

LINUX(nativeSetProgressState)(JNIEnv *env, jobject self, jstring file, jint flag) {
    return desktop(env, file, STATE, flag, 0, "setProgressState");
}

LINUX(nativeSetUrgent)(JNIEnv *env, jobject self, jstring file, jboolean urgent) {
    return desktop(env, file, ATTENTION, urgent ? 1 : 0, 0, "setUrgent");
}

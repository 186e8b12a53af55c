/*
 * Stand-in for the DOS emulator engine, the native library "emulators" of
 * zone.dos.app.EmulatorNative. It runs no DOS: it keeps a 320x200 frame coloured by the last key
 * pressed, reports input and volume back as ws-log messages, and runs until wc-exit arrives; a
 * run's changes are the key codes pressed since it started, a byte each.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WIDTH 320
#define HEIGHT 200
#define FRAME_SIZE (WIDTH * HEIGHT * 3 + HEIGHT)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t exitArrived = PTHREAD_COND_INITIALIZER;
static int exitPending = 0;
static int frameChanged = 0;
static int lastKey = 0;
static unsigned char *changes = NULL;
static int changesSize = 0;
static jbyte frame[FRAME_SIZE];

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_zone_dos_app_EmulatorNative_##name

static void send(JNIEnv *env, const char *message) {
    jclass nativeClass = (*env)->FindClass(env, "zone/dos/app/EmulatorNative");
    jmethodID onJniMessage = (*env)->GetStaticMethodID(env, nativeClass, "onJniMessage", "(Ljava/lang/String;)V");
    jstring string = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, nativeClass, onJniMessage, string);
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, nativeClass);
}

/* The text ends two characters before the end of the message, where EmulatorNative reads it. */
static void report(JNIEnv *env, const char *name, const char *format, ...) {
    va_list values;
    va_start(values, format);
    char *text;
    vasprintf(&text, format, values);
    va_end(values);
    char *message;
    asprintf(&message, "{\"name\":\"%s\",\"message\":\"%s\"}", name, text);
    send(env, message);
    free(text);
    free(message);
}

NATIVE(jint, getFrameWidth)(JNIEnv *env, jclass cls) {
    return WIDTH;
}

NATIVE(jint, getFrameHeight)(JNIEnv *env, jclass cls) {
    return HEIGHT;
}

/* RGB bytes for every pixel, then a byte a row marking it changed; 0 when nothing changed. */
NATIVE(jint, updateFrame)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    pthread_mutex_lock(&lock);
    int changed = frameChanged;
    jbyte rgb[3] = { (jbyte) lastKey, (jbyte) (255 - lastKey), 0 };
    frameChanged = 0;
    pthread_mutex_unlock(&lock);
    if (!changed) {
        return 0;
    }
    for (int pixel = 0; pixel < WIDTH * HEIGHT; pixel++) {
        memcpy(frame + pixel * 3, rgb, 3);
    }
    memset(frame + WIDTH * HEIGHT * 3, 1, HEIGHT);
    (*env)->SetByteArrayRegion(env, buffer, 0, FRAME_SIZE, frame);
    return FRAME_SIZE;
}

NATIVE(void, addKey)(JNIEnv *env, jclass cls, jint key, jint action, jlong timeMillis) {
    if (action != 0) {
        pthread_mutex_lock(&lock);
        lastKey = key;
        frameChanged = 1;
        changes = realloc(changes, changesSize + 1);
        changes[changesSize++] = (unsigned char) key;
        pthread_mutex_unlock(&lock);
    }
    report(env, "ws-log", "addKey %d %d %lld", key, action, (long long) timeMillis);
}

NATIVE(void, mouseMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean relative, jlong timeMillis) {
    report(env, "ws-log", "mouseMove %.2f %.2f %s %lld", x, y, relative ? "relative" : "absolute", (long long) timeMillis);
}

NATIVE(void, mouseButton)(JNIEnv *env, jclass cls, jint button, jint action, jlong timeMillis) {
    report(env, "ws-log", "mouseButton %d %d %lld", button, action, (long long) timeMillis);
}

NATIVE(void, setVolume)(JNIEnv *env, jclass cls, jfloat volume) {
    report(env, "ws-log", "setVolume %.2f", volume);
}

NATIVE(jint, getChangesSize)(JNIEnv *env, jclass cls) {
    return changesSize;
}

NATIVE(void, getChanges)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    pthread_mutex_lock(&lock);
    jsize length = (*env)->GetArrayLength(env, buffer);
    /* Keys may come between getChangesSize and this call; the buffer holds the first ones. */
    (*env)->SetByteArrayRegion(env, buffer, 0, length < changesSize ? length : changesSize, (jbyte *) changes);
    pthread_mutex_unlock(&lock);
}

/* wc-install reports its base directory, the last line; wc-run blocks until wc-exit arrives. */
NATIVE(void, sendMessage)(JNIEnv *env, jclass cls, jstring string) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *message = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    size_t length = strlen(message);

    if (strncmp(message, "wc-install", 10) == 0) {
        if (message[length - 1] == '\n') {
            message[length - 1] = '\0';
        }
        char *lastLine = strrchr(message, '\n');
        report(env, "ws-log", "%s", lastLine != NULL ? lastLine + 1 : message + 10);
    } else if (strncmp(message, "wc-run", 6) == 0) {
        pthread_mutex_lock(&lock);
        changesSize = 0;
        frameChanged = 1;
        pthread_mutex_unlock(&lock);
        report(env, "ws-stdout", "running");

        pthread_mutex_lock(&lock);
        while (!exitPending) {
            pthread_cond_wait(&exitArrived, &lock);
        }
        exitPending = 0;
        pthread_mutex_unlock(&lock);
        send(env, "{\"name\":\"ws-persist\",");
    } else if (strncmp(message, "wc-exit", 7) == 0) {
        pthread_mutex_lock(&lock);
        exitPending = 1;
        pthread_cond_signal(&exitArrived);
        pthread_mutex_unlock(&lock);
    } else {
        report(env, "ws-warn", "%s", message);
    }
    free(message);
}

/*
 * jnibitmap.c - the native library "jnibitmap" behind PaintActivity.constructor() and
 * PaintActivity.floodFill(). It reaches the pixels only through JNI calls on
 * android.graphics.Bitmap (getWidth, getHeight, getPixels, setPixels), so the same source builds
 * for a device and for a desktop JVM (no libjnigraphics). It keeps one reusable work buffer
 * (pixels, visited marks, stack), grown by floodFill as needed and freed by constructor().
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint *pixels;
static unsigned char *visited;
static jint *stack;
static size_t capacity; /* pixels each buffer holds */

static void release_buffers(void) {
    free(pixels);
    free(visited);
    free(stack);
    pixels = NULL;
    visited = NULL;
    stack = NULL;
    capacity = 0;
}

/* Makes the buffers hold n pixels; returns 0 (with no buffers) when allocation fails. */
static int reserve(size_t n) {
    if (n <= capacity) return 1;
    release_buffers();
    if (n > SIZE_MAX / sizeof(jint)) return 0;
    pixels = malloc(n * sizeof(jint));
    visited = malloc(n);
    stack = malloc(n * sizeof(jint));
    if (pixels == NULL || visited == NULL || stack == NULL) {
        release_buffers();
        return 0;
    }
    capacity = n;
    return 1;
}

/* A pixel is outline when its red, green and blue each lie within radius (inclusive, <=) of
 * the boundary colour's; alpha is ignored. */
static int is_outline(jint c, jint boundary, jint radius) {
    int dr = abs(((c >> 16) & 0xff) - ((boundary >> 16) & 0xff));
    int dg = abs(((c >> 8) & 0xff) - ((boundary >> 8) & 0xff));
    int db = abs((c & 0xff) - (boundary & 0xff));
    return dr <= radius && dg <= radius && db <= radius;
}

JNIEXPORT void JNICALL
Java_io_dordavan_com_coloringbook_activities_PaintActivity_constructor(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    release_buffers();
    pthread_mutex_unlock(&lock);
}

/* Fills, four-connected from (x, y), every pixel reachable without crossing the outline with
 * fillColor, and writes the bitmap back. Nothing changes when (x, y) is outside the bitmap or
 * on the outline, or when an allocation or JNI call fails (a JNI exception stays pending). */
JNIEXPORT void JNICALL
Java_io_dordavan_com_coloringbook_activities_PaintActivity_floodFill(
        JNIEnv *env, jobject thiz, jobject bitmap, jint x, jint y,
        jint fillColor, jint boundaryColor, jint radius) {
    (void) thiz;
    if (bitmap == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    if (cls == NULL) return;
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = getWidth ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
    jmethodID getPixels = getHeight ? (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V") : NULL;
    jmethodID setPixels = getPixels ? (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (setPixels == NULL) return;

    jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) return;
    jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return;
    if (w <= 0 || h <= 0 || x < 0 || y < 0 || x >= w || y >= h) return;
    if ((size_t) w * (size_t) h > INT_MAX) return;
    jint n = w * h;

    jintArray array = (*env)->NewIntArray(env, n);
    if (array == NULL) return;
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, array);
        return;
    }

    pthread_mutex_lock(&lock);
    if (!reserve((size_t) n)) goto done;
    (*env)->GetIntArrayRegion(env, array, 0, n, pixels);
    if ((*env)->ExceptionCheck(env)) goto done;

    jint start = y * w + x;
    if (is_outline(pixels[start], boundaryColor, radius)) goto done;

    /* Each pixel is marked when pushed, so it is pushed at most once and the stack never holds
     * more than n entries; a region already of fillColor still ends. */
    memset(visited, 0, (size_t) n);
    size_t top = 0;
    visited[start] = 1;
    stack[top++] = start;
    while (top > 0) {
        jint i = stack[--top];
        jint px = i % w;
        jint neighbours[4];
        int count = 0;
        pixels[i] = fillColor;
        if (px > 0) neighbours[count++] = i - 1;
        if (px < w - 1) neighbours[count++] = i + 1;
        if (i >= w) neighbours[count++] = i - w;
        if (i < n - w) neighbours[count++] = i + w;
        for (int k = 0; k < count; k++) {
            jint j = neighbours[k];
            if (!visited[j] && !is_outline(pixels[j], boundaryColor, radius)) {
                visited[j] = 1;
                stack[top++] = j;
            }
        }
    }

    (*env)->SetIntArrayRegion(env, array, 0, n, pixels);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, w, 0, 0, w, h);
    }

done:
    pthread_mutex_unlock(&lock);
    (*env)->DeleteLocalRef(env, array);
}

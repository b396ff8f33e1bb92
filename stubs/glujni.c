/*
 * Stand-in for libglujni, the game's native engine, which is not part of this project.
 * GameLet's static block loads it and GluJNI declares its natives. Each native that the Java code
 * calls appends one line, its name and its arguments (byte arrays as text), to the file named by
 * the environment variable GLUJNI_LOG, else to standard output, so that a run or a test sees what
 * reached the engine. It draws nothing and calls nothing back. nativeChecksum does real work.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logLine(const char *fmt, ...)
{
    const char *path = getenv("GLUJNI_LOG");
    FILE *out = path ? fopen(path, "a") : stdout;
    va_list ap;
    if (!out)
        return;
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    if (out == stdout)
        fflush(out);
    else
        fclose(out);
}

/* The bytes of a Java byte array as text, up to its first NUL; the caller frees it. */
static char *text(JNIEnv *env, jbyteArray array, jint length)
{
    jsize size = array ? (*env)->GetArrayLength(env, array) : 0;
    char *s;
    if (length < 0 || length > size)
        length = size;
    s = malloc(length + 1);
    if (length > 0)
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) s);
    s[length] = 0;
    return s;
}

#define ALL(env, a) text(env, a, 0x7fffffff)
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_nordanix_android_GluJNI_##name

NATIVE(jint, initJNILink)(JNIEnv *env, jclass c, jbyteArray data, jint length, jint clear)
{
    char *s = text(env, data, length);
    logLine("initJNILink %s %d", s, clear);
    free(s);
    return 0;
}

NATIVE(void, setJavaGeneratedConstants)(JNIEnv *env, jclass c, jint adHeight, jint large, jint lowEndBuild, jint supportsAtitc)
{
    logLine("setJavaGeneratedConstants %d %d %d %d", adHeight, large, lowEndBuild, supportsAtitc);
}

NATIVE(void, initResPaths)(JNIEnv *env, jclass c, jbyteArray sd, jint sdLength, jbyteArray store, jint storeLength)
{
    char *a = text(env, sd, sdLength), *b = text(env, store, storeLength);
    logLine("initResPaths %s %s", a, b);
    free(a);
    free(b);
}

NATIVE(jint, initNativeLibrary)(JNIEnv *env, jclass c, jint width, jint height, jint colorScheme,
        jbyteArray locale, jbyteArray language, jbyteArray deviceID, jbyteArray versionMajor,
        jbyteArray versionMinor, jbyteArray versionMicro, jbyteArray platformVersion)
{
    char *s[7];
    jbyteArray arrays[7] = { locale, language, deviceID, versionMajor, versionMinor, versionMicro, platformVersion };
    int i;
    for (i = 0; i < 7; i++)
        s[i] = ALL(env, arrays[i]);
    logLine("initNativeLibrary %d %d %d %s %s %s %s %s %s %s", width, height, colorScheme,
            s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
    for (i = 0; i < 7; i++)
        free(s[i]);
    return 0;
}

NATIVE(void, tickAndDraw)(JNIEnv *env, jclass c, jint elapsedMillis)
{
    logLine("tickAndDraw %d", elapsedMillis);
}

NATIVE(void, reportAccelerometerPosition)(JNIEnv *env, jclass c, jint x, jint y, jint z)
{
    logLine("reportAccelerometerPosition %d %d %d", x, y, z);
}

NATIVE(void, pointerPressed)(JNIEnv *env, jclass c, jint i, jint x, jint y)
{
    logLine("pointerPressed %d %d %d", i, x, y);
}

NATIVE(void, pointerReleased)(JNIEnv *env, jclass c, jint i, jint x, jint y)
{
    logLine("pointerReleased %d %d %d", i, x, y);
}

NATIVE(void, pointerDragged)(JNIEnv *env, jclass c, jint i, jint x, jint y)
{
    logLine("pointerDragged %d %d %d", i, x, y);
}

NATIVE(void, keyPressed)(JNIEnv *env, jclass c, jint keyCode)
{
    logLine("keyPressed %d", keyCode);
}

NATIVE(void, keyReleased)(JNIEnv *env, jclass c, jint keyCode)
{
    logLine("keyReleased %d", keyCode);
}

NATIVE(void, requestAudioData)(JNIEnv *env, jclass c)
{
    logLine("requestAudioData");
}

NATIVE(void, setAdOffsets)(JNIEnv *env, jclass c, jint w, jint h, jint x, jint y)
{
    logLine("setAdOffsets %d %d %d %d", w, h, x, y);
}

NATIVE(void, systemEvent)(JNIEnv *env, jclass c, jint e)
{
    logLine("systemEvent %d", e);
}

NATIVE(void, multiTouchSupported)(JNIEnv *env, jclass c, jint supported)
{
    logLine("multiTouchSupported %d", supported);
}

NATIVE(void, setFBAppIDs)(JNIEnv *env, jclass c, jbyteArray appID, jbyteArray appSecret, jbyteArray appName)
{
    char *a = ALL(env, appID), *b = ALL(env, appSecret), *n = ALL(env, appName);
    logLine("setFBAppIDs %s %s %s", a, b, n);
    free(a);
    free(b);
    free(n);
}

NATIVE(void, javaToNativeFacebook)(JNIEnv *env, jclass c, jint action, jint result, jbyteArray data)
{
    char *s = ALL(env, data);
    logLine("javaToNativeFacebook %d %d %s", action, result, s);
    free(s);
}

/* The sum of the file's unsigned 32-bit little-endian words, a short last word padded with zeros;
   -1 when the file can't be read. */
NATIVE(jlong, nativeChecksum)(JNIEnv *env, jclass c, jbyteArray filename, jint filenameLength,
        jint filesize, jint progressInc, jint checkPercentage)
{
    char *name = text(env, filename, filenameLength);
    FILE *f = fopen(name, "rb");
    unsigned char buffer[65536];
    unsigned long long sum = 0;
    size_t n, i;
    logLine("nativeChecksum %s %d %d %d", name, filesize, progressInc, checkPercentage);
    free(name);
    if (!f)
        return -1;
    /* The buffer's size is a multiple of four, so only the last read can end inside a word. */
    while ((n = fread(buffer, 1, sizeof buffer, f)) > 0) {
        memset(buffer + n, 0, (4 - n % 4) % 4);
        for (i = 0; i < n; i += 4)
            sum += buffer[i] | buffer[i + 1] << 8 | buffer[i + 2] << 16 | (unsigned long long) buffer[i + 3] << 24;
    }
    if (ferror(f))
        sum = (unsigned long long) -1;
    fclose(f);
    return (jlong) sum;
}

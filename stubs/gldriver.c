/*
 * Native part of the GL driver stand-in (stubs/test/java/stubs/GLDriver.java). Robolectric leaves
 * javax.microedition.khronos to the JVM's own class loader, so the platform's EGL implementation
 * runs there uninstrumented and finds no driver. This registers its two natives that the game
 * reaches: the class setup of EGL and GL does nothing, and no EGL error is ever pending.
 */
#include <jni.h>

#define EGL_SUCCESS 0x3000

static void nativeClassInit(JNIEnv *env, jclass c)
{
}

static jint eglGetError(JNIEnv *env, jobject egl)
{
    return EGL_SUCCESS;
}

JNIEXPORT void JNICALL Java_stubs_GLDriver_registerEGL(JNIEnv *env, jclass c, jclass eglImpl, jclass glImpl)
{
    JNINativeMethod methods[] = {
        { "_nativeClassInit", "()V", (void *) nativeClassInit },
        { "eglGetError", "()I", (void *) eglGetError },
    };
    (*env)->RegisterNatives(env, eglImpl, methods, 2);
    (*env)->RegisterNatives(env, glImpl, methods, 1);
}

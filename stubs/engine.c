/*
 * Stand-in for the app's native engine (the renderer and the world-server client), which is not
 * rebuilt here. Built as libvpgles1renderer.so and libvpgles2renderer.so, it implements each
 * native method that the Java side declares and forwards it to org.peldaren.vp.engine.Engine,
 * which records the calls and holds the download queue. It draws nothing and makes no threads.
 */
#include <jni.h>
#include <stdio.h>

#define ENGINE "org/peldaren/vp/engine/Engine"

static jmethodID method(JNIEnv *env, jclass *engine, const char *name, const char *signature) {
    *engine = (*env)->FindClass(env, ENGINE);
    return (*env)->GetStaticMethodID(env, *engine, name, signature);
}

static void record(JNIEnv *env, const char *call) {
    jclass engine;
    jmethodID m = method(env, &engine, "record", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, engine, m, (*env)->NewStringUTF(env, call));
}

static void recordString(JNIEnv *env, const char *name, jstring argument) {
    jclass engine;
    jmethodID m = method(env, &engine, "record", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, engine, m, (*env)->NewStringUTF(env, name), argument);
}

static void recordFloats(JNIEnv *env, const char *name, jdouble a, jdouble b, jint count) {
    jclass engine;
    jmethodID m = method(env, &engine, "record", "(Ljava/lang/String;DDI)V");
    (*env)->CallStaticVoidMethod(env, engine, m, (*env)->NewStringUTF(env, name), a, b, count);
}

static void recordNumbers(JNIEnv *env, const char *format, long long a, long long b) {
    char call[64];
    snprintf(call, sizeof call, format, a, b);
    record(env, call);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_ChatFragment_sendChat(JNIEnv *env, jobject self, jstring message) {
    recordString(env, "sendChat", message);
}

JNIEXPORT jint JNICALL Java_org_peldaren_vp_MainActivity_enterWorld(JNIEnv *env, jobject self, jstring name) {
    recordString(env, "enterWorld", name);
    return 0;
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_MainActivity_setVisibility(JNIEnv *env, jobject self, jint visibility) {
    recordNumbers(env, "setVisibility %lld", visibility, 0);
}

JNIEXPORT jlong JNICALL Java_org_peldaren_vp_VPGLSurfaceView_getGLES1Renderer(JNIEnv *env, jclass cls) {
    record(env, "getGLES1Renderer");
    return 1;
}

JNIEXPORT jlong JNICALL Java_org_peldaren_vp_VPGLSurfaceView_getGLES2Renderer(JNIEnv *env, jclass cls) {
    record(env, "getGLES2Renderer");
    return 2;
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPGLSurfaceView_moveForward(JNIEnv *env, jobject self, jfloat amount) {
    recordFloats(env, "moveForward", amount, 0, 1);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPGLSurfaceView_lookAround(JNIEnv *env, jobject self, jfloat phi, jfloat theta) {
    recordFloats(env, "lookAround", phi, theta, 2);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPGLSurfaceView_keyDown(JNIEnv *env, jobject self, jint key) {
    recordNumbers(env, "keyDown %lld", key, 0);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPGLSurfaceView_keyUp(JNIEnv *env, jobject self, jint key) {
    recordNumbers(env, "keyUp %lld", key, 0);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPRenderer_init(JNIEnv *env, jclass cls, jlong renderer) {
    recordNumbers(env, "init %lld", renderer, 0);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPRenderer_resize(JNIEnv *env, jclass cls, jint width, jint height) {
    recordNumbers(env, "resize %lld %lld", width, height);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_VPRenderer_render(JNIEnv *env, jclass cls) {
    record(env, "render");
}

JNIEXPORT jlong JNICALL Java_org_peldaren_vp_Downloader_getNextDownload(JNIEnv *env, jobject self) {
    jclass engine;
    jmethodID m = method(env, &engine, "nextDownload", "()J");
    return (*env)->CallStaticLongMethod(env, engine, m);
}

static jstring download(JNIEnv *env, const char *name, jlong handle) {
    jclass engine;
    jmethodID m = method(env, &engine, name, "(J)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, m, handle);
}

JNIEXPORT jstring JNICALL Java_org_peldaren_vp_Downloader_getDownloadURL(JNIEnv *env, jobject self, jlong handle) {
    return download(env, "downloadURL", handle);
}

JNIEXPORT jstring JNICALL Java_org_peldaren_vp_Downloader_getDownloadFilename(JNIEnv *env, jobject self, jlong handle) {
    return download(env, "downloadFilename", handle);
}

JNIEXPORT void JNICALL Java_org_peldaren_vp_Downloader_runDownloadCallback(JNIEnv *env, jobject self, jlong handle, jboolean result) {
    recordNumbers(env, result ? "runDownloadCallback %lld true" : "runDownloadCallback %lld false", handle, 0);
}

/*
 * Stand-in for the media SDK's native library (libwasabimedia). Each native of
 * com.quasaza.wasabi.media.jni.MediaAdapter and ...jni.MediaDownload hands its arguments on to the
 * Java stand-ins AdapterEngine and DownloadEngine (stubs/java) and returns their status code.
 */
#include <jni.h>
#include <stdarg.h>

#define ADAPTER "com/quasaza/wasabi/media/engine/AdapterEngine"
#define DOWNLOAD "com/quasaza/wasabi/media/engine/DownloadEngine"
#define MA "Lcom/quasaza/wasabi/media/MediaAdapter$"
#define MD "Lcom/quasaza/wasabi/media/MediaDownload$"

/* A failed look-up leaves its Java exception pending, which the caller then sees. */
static jint forward(JNIEnv *env, const char *engineName, const char *name, const char *signature, ...) {
    jclass engine = (*env)->FindClass(env, engineName);
    if (engine == NULL) return -1;
    jmethodID method = (*env)->GetStaticMethodID(env, engine, name, signature);
    if (method == NULL) return -1;
    va_list args;
    va_start(args, signature);
    jint result = (*env)->CallStaticIntMethodV(env, engine, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaAdapter_open(JNIEnv *env, jclass cls, jobject config, jlongArray handle) {
    return forward(env, ADAPTER, "open", "(" MA "Config;[J)I", config, handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaAdapter_adapt(JNIEnv *env, jclass cls, jlong handle, jobject params,
        jobject playlistProxy, jobjectArray result, jobjectArray outPlaybackInfo) {
    return forward(env, ADAPTER, "adapt", "(J" MA "Params;Lcom/quasaza/wasabi/media/PlaylistProxy;[Ljava/lang/Boolean;[" MA "PlaybackInfo;)I",
            handle, params, playlistProxy, result, outPlaybackInfo);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaAdapter_close(JNIEnv *env, jclass cls, jlong handle) {
    return forward(env, ADAPTER, "close", "(J)I", handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_get(JNIEnv *env, jclass cls, jlongArray holder) {
    return forward(env, DOWNLOAD, "get", "([J)I", holder);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_release(JNIEnv *env, jclass cls, jlong handle) {
    return forward(env, DOWNLOAD, "release", "(J)I", handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_setListener(JNIEnv *env, jclass cls, jlong handle, jobject listener) {
    return forward(env, DOWNLOAD, "setListener", "(J" MD "Listener;)I", handle, listener);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_removeListener(JNIEnv *env, jclass cls, jlong handle) {
    return forward(env, DOWNLOAD, "removeListener", "(J)I", handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_pause(JNIEnv *env, jclass cls, jlong handle) {
    return forward(env, DOWNLOAD, "pause", "(J)I", handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_resume(JNIEnv *env, jclass cls, jlong handle) {
    return forward(env, DOWNLOAD, "resume", "(J)I", handle);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_setConstraints(JNIEnv *env, jclass cls, jlong handle, jobject constraints) {
    return forward(env, DOWNLOAD, "setConstraints", "(J" MD "Constraints;)I", handle, constraints);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_queryStatus(JNIEnv *env, jclass cls, jlong handle, jobjectArray holder) {
    return forward(env, DOWNLOAD, "queryStatus", "(J[" MD "Status;)I", handle, holder);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_addContent(JNIEnv *env, jclass cls, jlong handle, jstring id, jobject content) {
    return forward(env, DOWNLOAD, "addContent", "(JLjava/lang/String;" MD "ContentBase;)I", handle, id, content);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_cancelContent(JNIEnv *env, jclass cls, jlong handle, jstring id) {
    return forward(env, DOWNLOAD, "cancelContent", "(JLjava/lang/String;)I", handle, id);
}

JNIEXPORT jint JNICALL Java_com_quasaza_wasabi_media_jni_MediaDownload_queryContentStatus(JNIEnv *env, jclass cls, jlong handle, jstring id,
        jobjectArray holder) {
    return forward(env, DOWNLOAD, "queryContentStatus", "(JLjava/lang/String;[" MD "ContentStatus;)I", handle, id, holder);
}

/*
 * Stand-in for the native libChatLib that ChatApp loads (the real one is not available).
 * It hides no keys: get(n) returns this run's setting CHATLIB_KEY_<n> from the environment
 * (build/prepare.sh draws them into target/native/keys.properties when that file is missing, and
 * the local server reads the same ones),
 * getHash(seed) is an FNV-1a hash of CHATLIB_KEY_1 and the seed, and init(Context) does nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_pl_beltavia_chatai_ChatLib_get(JNIEnv *env, jclass cls, jint keyType) {
    char name[32];
    snprintf(name, sizeof name, "CHATLIB_KEY_%d", (int) keyType);
    const char *value = getenv(name);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_pl_beltavia_chatai_ChatLib_getHash(JNIEnv *env, jclass cls, jlong seed) {
    char text[128], out[17];
    const char *key = getenv("CHATLIB_KEY_1");
    snprintf(text, sizeof text, "%s:%lld", key == NULL ? "" : key, (long long) seed);
    unsigned long long hash = 14695981039346656037ULL;
    for (const char *p = text; *p; p++) {
        hash ^= (unsigned char) *p;
        hash *= 1099511628211ULL;
    }
    snprintf(out, sizeof out, "%016llx", hash);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_pl_beltavia_chatai_ChatLib_init(JNIEnv *env, jclass cls, jobject context) {
}

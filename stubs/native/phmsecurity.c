/*
 * Stand-in for libphmsecurity, the native library behind
 * com.calbetro.zagolive.security.NativeKeys, which is not in the tree.
 * Each getter returns a JVM system property read through java.lang.System.getProperty:
 * phm.baseUrl (both URL getters), phm.deviceKey, phm.hmacKey; "" when the property is unset.
 * It decodes nothing and holds no value of its own.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
                                                             (*env)->NewStringUTF(env, name));
    return value != NULL ? value : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_calbetro_zagolive_security_NativeKeys_getBaseUrlDev(JNIEnv *env, jclass cls)
{
    return property(env, "phm.baseUrl");
}

JNIEXPORT jstring JNICALL
Java_com_calbetro_zagolive_security_NativeKeys_getBaseUrlLive(JNIEnv *env, jclass cls)
{
    return property(env, "phm.baseUrl");
}

JNIEXPORT jstring JNICALL
Java_com_calbetro_zagolive_security_NativeKeys_getDeviceKey(JNIEnv *env, jclass cls)
{
    return property(env, "phm.deviceKey");
}

JNIEXPORT jstring JNICALL
Java_com_calbetro_zagolive_security_NativeKeys_getHmacKey(JNIEnv *env, jclass cls)
{
    return property(env, "phm.hmacKey");
}

/*
 * Stand-in for the licence server behind the native library yfauth
 * (YfAuthenticationInternal.sdkAuth). It always refuses: whatever the request holds, the
 * answer carries status 0 (success would be 1), so the caller reports onAuthenticateError.
 * No key, setting or date makes it accept.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_dravilix_auth_internal_YfAuthenticationInternal_sdkAuth(JNIEnv *env, jclass cls, jstring json)
{
    (void) cls;
    (void) json;
    return (*env)->NewStringUTF(env, "{\"status\":0,\"msg\":\"licence refused\"}");
}

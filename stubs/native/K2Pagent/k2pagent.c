/*
 * Stand-in for the K2Pagent library, the UDP transport agent of com.dravilix.net.K2Pagent, which
 * can't be had here. A plain stand-in: it carries no traffic, so the push goes straight to the URL
 * the agent was created with. GetUrl hands that URL back, version names the stand-in, GetRunInfo
 * fills the four run-info fields of an agent with nothing in flight. Own code, written from the
 * Java caller.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *url;
} agent_t;

static agent_t *get_agent(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (agent_t *) (intptr_t) (*env)->GetLongField(env, thiz,
            (*env)->GetFieldID(env, cls, "mInstance", "J"));
}

static void set_agent(JNIEnv *env, jobject thiz, agent_t *a)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mInstance", "J"),
                         (jlong) (intptr_t) a);
}

JNIEXPORT jint JNICALL Java_com_dravilix_net_K2Pagent_CreateObj(JNIEnv *env, jobject thiz,
        jobject weak_this, jint user_mode, jint net_mode, jstring desc, jint timeout,
        jbyteArray nonce, jint persist)
{
    agent_t *a = calloc(1, sizeof(agent_t));
    const char *s;
    if (!a || !desc) {
        free(a);
        return -1;
    }
    s = (*env)->GetStringUTFChars(env, desc, NULL);
    a->url = strdup(s);
    (*env)->ReleaseStringUTFChars(env, desc, s);
    set_agent(env, thiz, a);
    return 0;
}

JNIEXPORT void JNICALL Java_com_dravilix_net_K2Pagent_DestroyObj(JNIEnv *env, jobject thiz)
{
    agent_t *a = get_agent(env, thiz);
    if (a) {
        set_agent(env, thiz, NULL);
        free(a->url);
        free(a);
    }
}

JNIEXPORT jstring JNICALL Java_com_dravilix_net_K2Pagent_version(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "K2Pagent stand-in 1.0 (no UDP transport)");
}

JNIEXPORT jstring JNICALL Java_com_dravilix_net_K2Pagent_GetUrl(JNIEnv *env, jobject thiz)
{
    agent_t *a = get_agent(env, thiz);
    return a ? (*env)->NewStringUTF(env, a->url) : NULL;
}

/* Nothing is in flight: no retransmission timer runs and both windows are empty. */
JNIEXPORT void JNICALL Java_com_dravilix_net_K2Pagent_GetRunInfo(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetFloatField(env, thiz, (*env)->GetFieldID(env, cls, "sndRtoDuration", "F"), 0.0f);
    (*env)->SetFloatField(env, thiz, (*env)->GetFieldID(env, cls, "sndRto", "F"), 0.0f);
    (*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "rcvWnd", "I"), 0);
    (*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "sndWnd", "I"), 0);
}

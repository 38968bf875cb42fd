/*
 * Stand-in for the native library native-lib, the measurement agent, which is outside code that
 * can't be had here. runAgent starts the Java stand-in nativelib.AgentStandIn (java/ beside this
 * file), reports its port through the service's setPortCallback as the agent does ("" when it can't
 * listen), and returns when the agent quits.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_se_cyvadex_bbk_AppRunning_MeasurementAgentService_runAgent(JNIEnv *env, jobject thiz, jobject settings)
{
    jclass agentClass = (*env)->FindClass(env, "nativelib/AgentStandIn");
    if (agentClass == NULL) return;
    jmethodID start = (*env)->GetStaticMethodID(env, agentClass, "start",
                                                "(Ljava/util/Map;)Lnativelib/AgentStandIn;");
    jobject agent = (*env)->CallStaticObjectMethod(env, agentClass, start, settings);
    if ((*env)->ExceptionCheck(env)) return;

    jmethodID port = (*env)->GetMethodID(env, agentClass, "port", "()Ljava/lang/String;");
    jstring portText = (jstring) (*env)->CallObjectMethod(env, agent, port);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                                             "setPortCallback", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, callback, portText);
    if ((*env)->ExceptionCheck(env)) return;

    jmethodID awaitQuit = (*env)->GetMethodID(env, agentClass, "awaitQuit", "()V");
    (*env)->CallVoidMethod(env, agent, awaitQuit);
}

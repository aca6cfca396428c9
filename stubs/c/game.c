/*
 * Stand-in for the game engine's native library (the real one is the game's C++ engine, not in
 * this tree): the two JNI methods BmobUtil declares. Each prints what it receives through
 * java.lang.System.out, where the engine would reconfigure its ads and show its in-app layer.
 */
#include <jni.h>
#include <stdio.h>

static void println(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID method = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, method, (*env)->NewStringUTF(env, text));
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

JNIEXPORT void JNICALL Java_com_obnenor_bmobutil_BmobUtil_showadLayer(JNIEnv *env, jclass cls,
		jstring iconurl, jstring imagename, jstring appid, jboolean enable)
{
	char line[2048];
	snprintf(line, sizeof line, "engine showadLayer %s %s %s %s", chars(env, iconurl), chars(env, imagename),
			chars(env, appid), enable ? "true" : "false");
	println(env, line);
}

JNIEXPORT void JNICALL Java_com_obnenor_bmobutil_BmobUtil_resetGameInfo(JNIEnv *env, jclass cls,
		jint adturn, jint commentturn, jstring bannerpercent, jstring cppercent, jint opentimesshowbanner)
{
	char line[1024];
	snprintf(line, sizeof line, "engine resetGameInfo %d %d %s %s %d", adturn, commentturn,
			chars(env, bannerpercent), chars(env, cppercent), opentimesshowbanner);
	println(env, line);
}

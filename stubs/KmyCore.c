/* Stand-in for libKmyCore, the engine's native core, which is not part of this project. It renders
   nothing: each call that KmyRender makes writes one line, its name and its arguments, through
   android.util.Log with the tag KmyCore. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "KmyCore"), (*env)->NewStringUTF(env, line));
}

static void sayString(JNIEnv *env, const char *name, jstring value) {
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	say(env, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define ENTRY(name, ...) \
	JNIEXPORT void JNICALL Java_com_drararel_kmy_KmyRender_##name(JNIEnv *env, jclass render, ##__VA_ARGS__)

ENTRY(appPause) { say(env, "appPause"); }
ENTRY(appPlay) { say(env, "appPlay"); }
ENTRY(appSuspend) { say(env, "appSuspend"); }
ENTRY(appResume) { say(env, "appResume"); }
ENTRY(appInitialize, jstring option) { sayString(env, "appInitialize", option); }
ENTRY(entryInitialize, jstring packageName) { sayString(env, "entryInitialize", packageName); }
ENTRY(entryRun, jboolean once) { say(env, "entryRun %d", once); }
ENTRY(entrySuspend) { say(env, "entrySuspend"); }
ENTRY(entryResume) { say(env, "entryResume"); }
ENTRY(entryKeyEvent, jint action, jint device) { say(env, "entryKeyEvent %d %d", action, device); }
ENTRY(entryTouchEventMulti, jint action, jfloat x, jfloat y, jint index) {
	say(env, "entryTouchEventMulti %d %g %g %d", action, x, y, index);
}
ENTRY(entryAccelerometerEvent, jint action, jfloat x, jfloat y, jfloat z) {
	say(env, "entryAccelerometerEvent %d %g %g %g", action, x, y, z);
}
ENTRY(entrySetVramSize, jint size) { say(env, "entrySetVramSize %d", size); }
ENTRY(setScreenSize, jint width, jint height) { say(env, "setScreenSize %d %d", width, height); }
ENTRY(setInstanceCount, jint count) { say(env, "setInstanceCount %d", count); }

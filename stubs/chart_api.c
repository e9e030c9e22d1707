/*
 * Stand-in for the maker's native library chart_api, which cannot be had. It hides none of the
 * app's strings: vv100 returns an opaque name made only from its key number ("vv100_<key>"),
 * never SQL and never a meaningful key; vv101, vv102, vv106 and vv107 do nothing.
 * Built by the Maven build into target/native/libchart_api.so.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_fenvotra_mobileeconomist_MobileEconomist_vv100(JNIEnv *env, jobject self, jint key) {
	char name[32];
	snprintf(name, sizeof name, "vv100_%d", (int) key);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_com_fenvotra_mobileeconomist_MobileEconomist_vv101(JNIEnv *env, jobject self, jstring s, jint n) {
}

JNIEXPORT void JNICALL Java_com_fenvotra_mobileeconomist_MobileEconomist_vv102(JNIEnv *env, jobject self, jint a, jint b) {
}

JNIEXPORT void JNICALL Java_com_fenvotra_mobileeconomist_MobileEconomist_vv106(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_fenvotra_mobileeconomist_MobileEconomist_vv107(JNIEnv *env, jobject self, jstring path) {
}

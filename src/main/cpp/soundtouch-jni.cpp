// libsoundtouchjni: the native side of com.dalvedor.jni.NativeSoundtouchJNI over SoundTouch's C
// interface (Debian's libsoundtouch-dev). A SoundTouch handle and a ShortArray buffer (a native
// array of shorts) reach Java as long addresses.
#include <jni.h>
#include <stdint.h>

extern "C" {
#include <SoundTouchDLL.h>
}

#define JNI_FN(type, name) extern "C" JNIEXPORT type JNICALL \
	Java_com_dalvedor_jni_NativeSoundtouchJNI_##name
#define ST(jthis) ((HANDLE) (intptr_t) (jthis))
#define SHORTS(addr) ((short *) (intptr_t) (addr))

JNI_FN(void, setTempoJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setTempo(ST(jthis), v); }
JNI_FN(void, setTempoChangeJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setTempoChange(ST(jthis), v); }
JNI_FN(void, setRateJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setRate(ST(jthis), v); }
JNI_FN(void, setRateChangeJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setRateChange(ST(jthis), v); }
JNI_FN(void, setPitchJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setPitch(ST(jthis), v); }
JNI_FN(void, setPitchOctavesJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setPitchOctaves(ST(jthis), v); }
JNI_FN(void, setPitchSemiTonesJni)(JNIEnv *, jclass, jlong jthis, jfloat v) { soundtouch_setPitchSemiTones(ST(jthis), v); }
JNI_FN(void, setChannelsJni)(JNIEnv *, jclass, jlong jthis, jint n) { soundtouch_setChannels(ST(jthis), n); }
JNI_FN(void, setSampleRateJni)(JNIEnv *, jclass, jlong jthis, jint n) { soundtouch_setSampleRate(ST(jthis), n); }
JNI_FN(void, flushJni)(JNIEnv *, jclass, jlong jthis) { soundtouch_flush(ST(jthis)); }
JNI_FN(void, clearJni)(JNIEnv *, jclass, jlong jthis) { soundtouch_clear(ST(jthis)); }
JNI_FN(jint, numUnprocessedSamplesJni)(JNIEnv *, jclass, jlong jthis) { return soundtouch_numUnprocessedSamples(ST(jthis)); }
JNI_FN(jint, numSamplesJni)(JNIEnv *, jclass, jlong jthis) { return soundtouch_numSamples(ST(jthis)); }
JNI_FN(jboolean, setSettingJni)(JNIEnv *, jclass, jlong jthis, jint id, jint value) {
	return soundtouch_setSetting(ST(jthis), id, value) ? JNI_TRUE : JNI_FALSE;
}
JNI_FN(jint, getSettingJni)(JNIEnv *, jclass, jlong jthis, jint id) { return soundtouch_getSetting(ST(jthis), id); }
JNI_FN(jlong, newSoundTouchJni)(JNIEnv *, jclass) { return (jlong) (intptr_t) soundtouch_createInstance(); }
JNI_FN(void, deleteSoundTouchJni)(JNIEnv *, jclass, jlong jthis) { soundtouch_destroyInstance(ST(jthis)); }

JNI_FN(void, putSamplesJni)(JNIEnv *, jclass, jlong jthis, jlong input, jint numSamples) {
	soundtouch_putSamples_i16(ST(jthis), SHORTS(input), numSamples);
}
JNI_FN(jint, receiveSamplesJni)(JNIEnv *, jclass, jlong jthis, jlong output, jint maxSamples) {
	return soundtouch_receiveSamples_i16(ST(jthis), SHORTS(output), maxSamples);
}
JNI_FN(void, putSamplesJArrayJni)(JNIEnv *env, jclass, jlong jthis, jshortArray input, jint numSamples) {
	jshort *samples = env->GetShortArrayElements(input, NULL);
	soundtouch_putSamples_i16(ST(jthis), samples, numSamples);
	env->ReleaseShortArrayElements(input, samples, JNI_ABORT);
}
JNI_FN(jint, receiveSamplesJArrayJni)(JNIEnv *env, jclass, jlong jthis, jshortArray output, jint maxSamples) {
	jshort *samples = env->GetShortArrayElements(output, NULL);
	jint received = soundtouch_receiveSamples_i16(ST(jthis), samples, maxSamples);
	env->ReleaseShortArrayElements(output, samples, 0);
	return received;
}

JNI_FN(jlong, newShortArrayJni)(JNIEnv *, jclass, jint size) { return (jlong) (intptr_t) new short[size](); }
JNI_FN(void, deleteShortArrayJni)(JNIEnv *, jclass, jlong jthis) { delete[] SHORTS(jthis); }
JNI_FN(jshort, shortArrayGetItemJni)(JNIEnv *, jclass, jlong jthis, jint index) { return SHORTS(jthis)[index]; }
JNI_FN(void, shortArrayPutItemJni)(JNIEnv *, jclass, jlong jthis, jint index, jshort item) { SHORTS(jthis)[index] = item; }

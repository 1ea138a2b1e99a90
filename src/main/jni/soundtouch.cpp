// SoundEngine's native side: a pitch shifter on Debian's SoundTouch (float samples).
#include <jni.h>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;

struct Shifter {
	SoundTouch touch;
	float *pBuf;
	int nBufLen;
};

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_brivania_talking_SoundEngine_##name

JNI(jlong, nativeCreate)(JNIEnv *, jclass, jint nBufLen, jint nSampleRate, jfloat fSemiTones)
{
	Shifter *p = new Shifter();
	p->nBufLen = nBufLen;
	p->pBuf = new float[nBufLen];
	p->touch.setSampleRate(nSampleRate);
	p->touch.setChannels(1);
	p->touch.setPitchSemiTones(fSemiTones);
	return (jlong) p;
}

JNI(void, nativeClear)(JNIEnv *, jclass, jlong h)
{
	((Shifter *) h)->touch.clear();
}

JNI(void, nativePutSamples)(JNIEnv *env, jclass, jlong h, jshortArray s, jint n)
{
	Shifter *p = (Shifter *) h;
	if (n > p->nBufLen)
		n = p->nBufLen;
	jshort *pIn = env->GetShortArrayElements(s, NULL);
	for (int i = 0; i < n; i++)
		p->pBuf[i] = pIn[i] / 32768.0f;
	env->ReleaseShortArrayElements(s, pIn, JNI_ABORT);
	p->touch.putSamples(p->pBuf, n);
	p->touch.flush();
}

JNI(jint, nativeGetSamples)(JNIEnv *env, jclass, jlong h, jshortArray out, jint max)
{
	Shifter *p = (Shifter *) h;
	if (max > p->nBufLen)
		max = p->nBufLen;
	int n = p->touch.receiveSamples(p->pBuf, max);
	jshort *pOut = env->GetShortArrayElements(out, NULL);
	for (int i = 0; i < n; i++) {
		float f = p->pBuf[i] * 32768.0f;
		pOut[i] = (jshort) (f > 32767.0f ? 32767.0f : (f < -32768.0f ? -32768.0f : f));
	}
	env->ReleaseShortArrayElements(out, pOut, 0);
	return n;
}

JNI(void, nativeDestroy)(JNIEnv *, jclass, jlong h)
{
	Shifter *p = (Shifter *) h;
	delete[] p->pBuf;
	delete p;
}

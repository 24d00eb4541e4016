/*
 * Stand-in for the Hunspell part of the app's native library libEBDic (not part of this
 * project): com.poc.spellchecker.Hunspell's natives handed on to Debian's libhunspell.
 * One dictionary is open at a time. Hunspell.test is never called and not provided.
 */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>
#include <hunspell/hunspell.h>

#define FN(name) JNICALL Java_com_poc_spellchecker_Hunspell_##name

static Hunhandle *hun;

/* The caller passes (affix path, dictionary path), Hunspell_create's order. */
JNIEXPORT jint FN(init)(JNIEnv *env, jobject thiz, jstring aff, jstring dic)
{
	const char *a = (*env)->GetStringUTFChars(env, aff, NULL);
	const char *d = (*env)->GetStringUTFChars(env, dic, NULL);
	int ok = access(a, R_OK) == 0 && access(d, R_OK) == 0;

	if (ok) {
		if (hun)
			Hunspell_destroy(hun);
		hun = Hunspell_create(a, d);
	}
	(*env)->ReleaseStringUTFChars(env, aff, a);
	(*env)->ReleaseStringUTFChars(env, dic, d);
	return ok && hun;
}

JNIEXPORT void FN(finalize)(JNIEnv *env, jobject thiz)
{
	if (hun)
		Hunspell_destroy(hun);
	hun = NULL;
}

JNIEXPORT jint FN(spell)(JNIEnv *env, jobject thiz, jstring word)
{
	const char *w;
	int r;

	if (!hun)
		return 0;
	w = (*env)->GetStringUTFChars(env, word, NULL);
	r = Hunspell_spell(hun, w) != 0;
	(*env)->ReleaseStringUTFChars(env, word, w);
	return r;
}

JNIEXPORT jobjectArray FN(suggest)(JNIEnv *env, jobject thiz, jstring word, jint flag)
{
	jobjectArray a;
	char **list = NULL;
	const char *w;
	int n = 0, i;

	if (hun) {
		w = (*env)->GetStringUTFChars(env, word, NULL);
		n = Hunspell_suggest(hun, &list, w);
		(*env)->ReleaseStringUTFChars(env, word, w);
	}
	a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, list[i]));
	if (list)
		Hunspell_free_list(hun, &list, n);
	return a;
}

JNIEXPORT jint FN(isSupport)(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jint FN(isInit)(JNIEnv *env, jclass cls)
{
	return hun != NULL;
}

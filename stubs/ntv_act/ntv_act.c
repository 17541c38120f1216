/*
 * Stand-in for the native score renderer libntv_act, which is not part of this source. It exports
 * the JNI functions that jp.co.solritec.ScoreIF.ScoreIF declares so that ScoreIF loads and runs.
 * It renders nothing: it only checks that a file is a Standard MIDI File (starts with "MThd"),
 * keeps whether one is loaded and a score created, and answers from that.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int loaded = 0;
static int created = 0;

/* 0 when the file at path reads and starts with "MThd", else -1 */
static int check_smf(JNIEnv *env, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char head[4];
    int result = -1;
    FILE *f = fopen(p, "rb");
    if (f != NULL) {
        if (fread(head, 1, 4, f) == 4 && memcmp(head, "MThd", 4) == 0) {
            result = 0;
        }
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}

JNIEXPORT void JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_Init(JNIEnv *env, jclass c)
{
    loaded = created = 0;
}

JNIEXPORT void JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_Exit(JNIEnv *env, jclass c)
{
    loaded = created = 0;
}

JNIEXPORT jint JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_LoadSMF(JNIEnv *env, jclass c, jstring path)
{
    int result = check_smf(env, path);
    loaded = (result == 0);
    created = 0;
    return result;
}

JNIEXPORT void JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_CloseSMF(JNIEnv *env, jclass c)
{
    loaded = created = 0;
}

JNIEXPORT jint JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_Create(JNIEnv *env, jclass c, jint mode, jint measnum)
{
    created = loaded;
    return loaded ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_NumOfPage(JNIEnv *env, jclass c)
{
    return created ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_GetSBitMap(JNIEnv *env, jclass c, jobject bminfo)
{
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jint JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_ScoutMeas1(JNIEnv *env, jclass c, jstring path)
{
    return check_smf(env, path);
}

JNIEXPORT jstring JNICALL Java_jp_co_solritec_ScoreIF_ScoreIF_GetTopEndMeasureNum(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "");
}

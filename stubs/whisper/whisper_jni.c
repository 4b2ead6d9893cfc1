/*
 * Stand-in for the native speech engine ("whisper") that WhisperBridge loads. Neither the engine
 * nor a model can be had here, so this small JNI library implements the three functions that
 * WhisperBridge declares: initModel opens a context only when the model file exists, freeModel
 * releases it, and transcribeBuffer describes the audio it is handed (its length and peak level)
 * instead of recognising speech. The build compiles it into target/native/libwhisper.so.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_com_syrotix_tdha_ai_WhisperBridge_initModel(JNIEnv *env, jobject self, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *model = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (model == NULL) return 0;
    fclose(model);
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jstring JNICALL Java_com_syrotix_tdha_ai_WhisperBridge_transcribeBuffer(
        JNIEnv *env, jobject self, jlong ctx, jfloatArray pcmData, jint sampleRate) {
    jsize count = (*env)->GetArrayLength(env, pcmData);
    jfloat *samples = (*env)->GetFloatArrayElements(env, pcmData, NULL);
    float peak = 0.0f;
    for (jsize i = 0; i < count; i++) {
        if (fabsf(samples[i]) > peak) peak = fabsf(samples[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, pcmData, samples, JNI_ABORT);
    char text[128];
    snprintf(text, sizeof text, "[%.2f s de áudio, pico %.2f]", (double) count / sampleRate, peak);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_syrotix_tdha_ai_WhisperBridge_freeModel(JNIEnv *env, jobject self, jlong ctx) {
    free((void *) (intptr_t) ctx);
}

/*
 * Stand-in for the light-tracking SDK's JNI library (belrelia-native-lib), whose real decoder can't
 * be had here. It decodes a plain scheme of its own, not the real SDK's: the mean Y of each row; no
 * light when the brightest and darkest row means differ by less than 32; otherwise 16 equal bands from
 * the top (left-over rows ignored), a band above the midpoint of those extremes is a 1, top band the
 * most significant bit. The same number on 3 frames in a row confirms it; each agreeing frame calls
 * updateProgress(k, 3) on the tracker, and the third returns the number's decimal string.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BANDS 16
#define CONFIRM 3
#define MIN_CONTRAST 32

static char *device_params;
static long last_code = -1;
static int agreeing;

JNIEXPORT void JNICALL
Java_belrelia_io_liphysdk_LightFlyCamera_setDevicePram(JNIEnv *env, jobject self, jstring json) {
    const char *chars = (*env)->GetStringUTFChars(env, json, NULL);
    free(device_params);
    device_params = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, json, chars);
}

/* The 16-bit code in the frame, or -1 when it shows no light. */
static long decode(const unsigned char *y, int width, int height) {
    int band_rows = height / BANDS;
    if (width <= 0 || band_rows == 0) return -1;
    double *rows = malloc(sizeof(double) * height);
    double low = 255, high = 0;
    for (int r = 0; r < height; r++) {
        long sum = 0;
        for (int c = 0; c < width; c++) sum += y[(long) r * width + c];
        rows[r] = (double) sum / width;
        if (rows[r] < low) low = rows[r];
        if (rows[r] > high) high = rows[r];
    }
    long code = -1;
    if (high - low >= MIN_CONTRAST) {
        double mid = (high + low) / 2;
        code = 0;
        for (int b = 0; b < BANDS; b++) {
            double sum = 0;
            for (int r = b * band_rows; r < (b + 1) * band_rows; r++) sum += rows[r];
            code = (code << 1) | (sum / band_rows > mid);
        }
    }
    free(rows);
    return code;
}

JNIEXPORT jstring JNICALL
Java_belrelia_io_liphysdk_LightFlyCamera_performTracking(JNIEnv *env, jobject self, jint width,
        jint height, jbyteArray data, jobject surface) {
    if (data == NULL || (*env)->GetArrayLength(env, data) < (jsize) width * height) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    long code = decode((const unsigned char *) bytes, width, height);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (code < 0) {
        last_code = -1;
        agreeing = 0;
        return NULL;
    }
    agreeing = code == last_code ? agreeing + 1 : 1;
    last_code = code;
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "updateProgress", "(II)V");
    (*env)->CallVoidMethod(env, self, update, agreeing, CONFIRM);
    if (agreeing < CONFIRM) return NULL;
    last_code = -1;
    agreeing = 0;
    char text[24];
    snprintf(text, sizeof text, "%ld", code);
    return (*env)->NewStringUTF(env, text);
}

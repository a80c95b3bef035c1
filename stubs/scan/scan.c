/*
 * Stand-in for the native library "scan" behind com.evnolin.mobilescan.ScanLib.
 *
 * The real library is a GL renderer and a vision engine. This plain stand-in, built by the Maven
 * build and loaded by ScanLib's own System.loadLibrary("scan"), has only the functions that the
 * app calls and keeps plain state:
 * - putYUVData keeps the luma plane as the current image.
 * - Marks are bytes equal to 255 (findTags); bright pixels, bytes above 128, are the beans
 *   (extractBeans), which buildPoints keeps as the scan's points and addScanSheet as a sheet.
 * - archiveSheets / archiveModel give the sheets' (or the opened model's) bytes.
 * - Calibration keeps the accepted images.
 * The renderer's calls keep or ignore their values.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NUM_OF_CALIB 8

typedef struct {
    unsigned char *data;
    size_t size;
} Buffer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(...) { pthread_mutex_lock(&lock); __VA_ARGS__; pthread_mutex_unlock(&lock); }

static Buffer image;            /* luma plane, width x height */
static int width, height;
static Buffer marks;            /* x, y floats of the bytes equal to 255 */
static Buffer beans;            /* x, y floats of the bytes above 128 */
static Buffer points;           /* the scan's points: the beans that buildPoints kept */
static Buffer sheets;           /* per sheet: an int count of floats, then the floats */
static int numOfSheets;
static Buffer model;            /* the opened model's archive */
static Buffer calibImages;      /* the accepted calibration images, one after another */
static int calibIndex;

static void set(Buffer *buffer, const void *data, size_t size) {
    buffer->data = realloc(buffer->data, size);
    memcpy(buffer->data, data, size);
    buffer->size = size;
}

static void append(Buffer *buffer, const void *data, size_t size) {
    buffer->data = realloc(buffer->data, buffer->size + size);
    memcpy(buffer->data + buffer->size, data, size);
    buffer->size += size;
}

static void clear(Buffer *buffer) {
    free(buffer->data);
    buffer->data = NULL;
    buffer->size = 0;
}

/* A copy of the buffer, taken under the lock. */
static jbyteArray toByteArray(JNIEnv *env, const Buffer *buffer) {
    jbyteArray array;
    LOCKED(
        array = (*env)->NewByteArray(env, (jsize) buffer->size);
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) buffer->size,
                                   (const jbyte *) buffer->data)
    )
    return array;
}

static jfloatArray toFloatArray(JNIEnv *env, const Buffer *buffer) {
    jfloatArray array;
    LOCKED(
        jsize n = (jsize) (buffer->size / sizeof(float));
        array = (*env)->NewFloatArray(env, n);
        (*env)->SetFloatArrayRegion(env, array, 0, n, (const jfloat *) buffer->data)
    )
    return array;
}

/* Sets or appends (op) the first size bytes of data to the buffer, under the lock. */
static void fromByteArray(JNIEnv *env, jbyteArray data, size_t size, Buffer *buffer,
                          void (*op)(Buffer *, const void *, size_t)) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    LOCKED(op(buffer, bytes, size))
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Keeps the x, y of every byte of data above threshold; returns their number. */
static int collect(JNIEnv *env, jbyteArray data, int threshold, Buffer *positions) {
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int count = 0;
    clear(positions);
    for (jsize i = 0; i < size; i++) {
        if ((unsigned char) bytes[i] > threshold) {
            float position[2] = {
                (float) (width > 0 ? i % width : i), (float) (width > 0 ? i / width : 0)
            };
            append(positions, position, sizeof(position));
            count++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return count;
}

#define SCAN(name) Java_com_evnolin_mobilescan_ScanLib_##name

/* The renderer */

JNIEXPORT void JNICALL SCAN(init)(JNIEnv *env, jobject self, jobject assets, jstring path,
                                  jint yuvWidth, jint yuvHeight) {
    LOCKED(width = yuvWidth; height = yuvHeight)
}

JNIEXPORT void JNICALL SCAN(render)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL SCAN(resize)(JNIEnv *env, jobject self, jint w, jint h) {}

JNIEXPORT void JNICALL SCAN(startManip)(JNIEnv *env, jobject self, jfloatArray prim,
                                        jfloatArray sec, jint ptrNum) {}

JNIEXPORT void JNICALL SCAN(manip)(JNIEnv *env, jobject self, jfloatArray prim, jfloatArray sec) {}

JNIEXPORT void JNICALL SCAN(endManip)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL SCAN(fitZoom)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL SCAN(clickDetermine)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    return 0;
}

JNIEXPORT void JNICALL SCAN(setPointSize)(JNIEnv *env, jobject self, jfloat size) {}

JNIEXPORT void JNICALL SCAN(setCalibColor)(JNIEnv *env, jobject self, jfloatArray color) {}

JNIEXPORT void JNICALL SCAN(setBoardColor)(JNIEnv *env, jobject self, jfloatArray color,
                                           jboolean isLeft) {}

JNIEXPORT void JNICALL SCAN(enableBoards)(JNIEnv *env, jobject self, jboolean enable) {}

JNIEXPORT void JNICALL SCAN(enableScan)(JNIEnv *env, jobject self, jboolean enable) {}

JNIEXPORT void JNICALL SCAN(enableCamera)(JNIEnv *env, jobject self, jboolean enable) {}

JNIEXPORT void JNICALL SCAN(setScanTexture)(JNIEnv *env, jobject self, jbyteArray data) {}

JNIEXPORT void JNICALL SCAN(setScanReference)(JNIEnv *env, jobject self, jbyteArray data) {}

JNIEXPORT void JNICALL SCAN(setYReference)(JNIEnv *env, jobject self, jbyteArray data) {}

JNIEXPORT void JNICALL SCAN(saveRGBData)(JNIEnv *env, jobject self, jintArray data, jint w,
                                         jint h) {}

/* The camera image */

JNIEXPORT void JNICALL SCAN(putYUVData)(JNIEnv *env, jobject self, jbyteArray data, jint uStride,
                                        jint w, jint h) {
    LOCKED(width = w; height = h)
    fromByteArray(env, data, (size_t) w * h, &image, set);
}

JNIEXPORT jbyteArray JNICALL SCAN(getImageU8)(JNIEnv *env, jobject self) {
    return toByteArray(env, &image);
}

JNIEXPORT jbyteArray JNICALL SCAN(getImageU8C3)(JNIEnv *env, jobject self) {
    Buffer rgb;
    LOCKED(
        rgb.size = image.size * 3;
        rgb.data = malloc(rgb.size + 1);
        for (size_t i = 0; i < rgb.size; i++) rgb.data[i] = image.data[i / 3]
    )
    jbyteArray array = toByteArray(env, &rgb);
    free(rgb.data);
    return array;
}

/* Boards and tags */

JNIEXPORT jint JNICALL SCAN(findTags)(JNIEnv *env, jobject self, jbyteArray data) {
    jint count;
    LOCKED(count = collect(env, data, 254, &marks))
    return count;
}

static jfloat matchDistance(jfloat dist) {
    jfloat result;
    LOCKED(result = marks.size > 0 ? 0.0f : 10.0f * dist)
    return result;
}

JNIEXPORT jfloat JNICALL SCAN(matchBoard)(JNIEnv *env, jobject self, jfloat dist, jboolean isLeft) {
    return matchDistance(dist);
}

JNIEXPORT jfloat JNICALL SCAN(matchCalib)(JNIEnv *env, jobject self, jfloat dist) {
    return matchDistance(dist);
}

JNIEXPORT jfloatArray JNICALL SCAN(getBoardObjPos)(JNIEnv *env, jobject self) {
    return toFloatArray(env, &marks);
}

JNIEXPORT jfloatArray JNICALL SCAN(getBoardImgPos)(JNIEnv *env, jobject self) {
    return toFloatArray(env, &marks);
}

JNIEXPORT jintArray JNICALL SCAN(locateBoards)(JNIEnv *env, jobject self, jfloatArray objPos,
                                               jfloatArray imgPos, jbyteArray data) {
    jint info[4];
    LOCKED(
        info[0] = info[1] = (jint) (marks.size / (2 * sizeof(float)));
        info[2] = width;
        info[3] = height
    )
    jintArray array = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, array, 0, 4, info);
    return array;
}

/* Scanning */

JNIEXPORT jint JNICALL SCAN(extractBeans)(JNIEnv *env, jobject self, jbyteArray data) {
    jint count;
    LOCKED(count = collect(env, data, 128, &beans))
    return count;
}

JNIEXPORT jfloatArray JNICALL SCAN(getBeans)(JNIEnv *env, jobject self) {
    return toFloatArray(env, &beans);
}

JNIEXPORT jintArray JNICALL SCAN(buildPoints)(JNIEnv *env, jobject self, jfloatArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jfloat *floats = (*env)->GetFloatArrayElements(env, data, NULL);
    jint info[6] = { n / 2, 0, 0, 0, 0, 0 };
    LOCKED(set(&points, floats, n * sizeof(float)))
    (*env)->ReleaseFloatArrayElements(env, data, floats, JNI_ABORT);
    jintArray array = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, array, 0, 6, info);
    return array;
}

JNIEXPORT jfloatArray JNICALL SCAN(getAccumulators)(JNIEnv *env, jobject self) {
    return toFloatArray(env, &points);
}

JNIEXPORT jboolean JNICALL SCAN(buildNormals)(JNIEnv *env, jobject self, jfloatArray acc) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL SCAN(rewindScan)(JNIEnv *env, jobject self) {
    LOCKED(clear(&points))
}

/* Sheets and models */

JNIEXPORT jboolean JNICALL SCAN(addScanSheet)(JNIEnv *env, jobject self) {
    jboolean added;
    LOCKED(
        added = points.size > 0;
        if (added) {
            jint count = (jint) (points.size / sizeof(float));
            append(&sheets, &count, sizeof(count));
            append(&sheets, points.data, points.size);
            numOfSheets++;
        }
    )
    return added;
}

JNIEXPORT jint JNICALL SCAN(getNumOfSheets)(JNIEnv *env, jobject self) {
    jint count;
    LOCKED(count = numOfSheets)
    return count;
}

JNIEXPORT void JNICALL SCAN(removeAllSheets)(JNIEnv *env, jobject self) {
    LOCKED(clear(&sheets); numOfSheets = 0)
}

JNIEXPORT jfloat JNICALL SCAN(alignLastSheet)(JNIEnv *env, jobject self, jfloat sampleDst2,
                                              jfloat ppDist2, jfloat ppCosNor, jfloat threshold) {
    return 0.0f;
}

JNIEXPORT jbyteArray JNICALL SCAN(archiveSheets)(JNIEnv *env, jobject self) {
    return toByteArray(env, &sheets);
}

JNIEXPORT jbyteArray JNICALL SCAN(archiveModel)(JNIEnv *env, jobject self) {
    const Buffer *archive;
    LOCKED(archive = model.size > 0 ? &model : &sheets)
    return toByteArray(env, archive);
}

JNIEXPORT jboolean JNICALL SCAN(unarchiveModel)(JNIEnv *env, jobject self, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    fromByteArray(env, data, size, &model, set);
    return size > 0;
}

JNIEXPORT void JNICALL SCAN(removeModel)(JNIEnv *env, jobject self) {
    LOCKED(clear(&model))
}

/* Calibration */

JNIEXPORT jint JNICALL SCAN(getNumOfCalib)(JNIEnv *env, jobject self) {
    return NUM_OF_CALIB;
}

JNIEXPORT jint JNICALL SCAN(getCalibIndex)(JNIEnv *env, jobject self) {
    jint index;
    LOCKED(index = calibIndex)
    return index;
}

JNIEXPORT void JNICALL SCAN(setCalibIndex)(JNIEnv *env, jobject self, jint index) {
    LOCKED(calibIndex = index)
}

JNIEXPORT void JNICALL SCAN(acceptCalibCorners)(JNIEnv *env, jobject self, jbyteArray data) {
    fromByteArray(env, data, (*env)->GetArrayLength(env, data), &calibImages, append);
}

JNIEXPORT jbyteArray JNICALL SCAN(getCalibImages)(JNIEnv *env, jobject self) {
    return toByteArray(env, &calibImages);
}

JNIEXPORT void JNICALL SCAN(clearCalibCorners)(JNIEnv *env, jobject self) {
    LOCKED(clear(&calibImages))
}

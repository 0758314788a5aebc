/*
 * Stand-in for the native "uaciso" engine behind UacIso, which on a phone streams PCM to a USB DAC's
 * isochronous OUT endpoint through usbfs. No device is here: a thread takes the written PCM out of a
 * ring buffer at the stream's rate in real time, one 1 ms packet at a time, counting the frames it
 * took, the packets, and the packets that found too little data (underruns). Pause holds it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_pelnevel_player_usb_UacIso_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t room = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static unsigned char *ring;
static int cap, head, len, frame_bytes, rate, running, paused, underruns, packets, buffer_kb = 512;
static long long frames;

static double now_s(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void *consume(void *arg) {
    (void) arg;
    double last = now_s(), owed = 0;
    struct timespec tick = {0, 1000000};
    pthread_mutex_lock(&mu);
    while (running) {
        pthread_mutex_unlock(&mu);
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&mu);
        double t = now_s();
        if (!paused) owed += (t - last) * rate;
        last = t;
        int want = (int) owed;
        if (want <= 0) continue;
        owed -= want;
        int take = len / frame_bytes < want ? len / frame_bytes : want;
        if (take < want) underruns++;
        packets++;
        frames += take;
        head = (head + take * frame_bytes) % cap;
        len -= take * frame_bytes;
        pthread_cond_broadcast(&room);
    }
    pthread_mutex_unlock(&mu);
    return NULL;
}

static void stop(void) {
    pthread_mutex_lock(&mu);
    int was = running;
    running = 0;
    pthread_cond_broadcast(&room);
    pthread_mutex_unlock(&mu);
    if (was) pthread_join(worker, NULL);
    free(ring);
    ring = NULL;
    cap = len = head = 0;
}

JNIEXPORT jint JNICALL FN(nativeStreamStart)(JNIEnv *env, jobject self, jint fd, jint iface, jint alt, jint ep,
        jint nominalRate, jint channels, jint bytesPerSample, jint packetUs, jint maxPkt) {
    if (nominalRate <= 0 || channels <= 0 || bytesPerSample < 2 || bytesPerSample > 4 || maxPkt <= 0) return -22;
    stop();
    frame_bytes = channels * bytesPerSample;
    cap = buffer_kb * 1024 / frame_bytes * frame_bytes;
    ring = malloc(cap);
    rate = nominalRate;
    frames = underruns = packets = paused = 0;
    running = 1;
    return pthread_create(&worker, NULL, consume, NULL);
}

/* Blocks while the ring is full; -1 once the stream is stopped. */
JNIEXPORT jint JNICALL FN(nativeWrite)(JNIEnv *env, jobject self, jbyteArray data, jint length) {
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    int done = 0;
    pthread_mutex_lock(&mu);
    while (running && done < length) {
        if (len == cap) { pthread_cond_wait(&room, &mu); continue; }
        int tail = (head + len) % cap;
        int n = length - done;
        if (n > cap - len) n = cap - len;
        if (n > cap - tail) n = cap - tail;
        memcpy(ring + tail, src + done, n);
        len += n;
        done += n;
    }
    int ok = running;
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return ok ? done : -1;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject self) { stop(); }
JNIEXPORT void JNICALL FN(nativeSetPaused)(JNIEnv *env, jobject self, jboolean p) {
    pthread_mutex_lock(&mu);
    paused = p;
    pthread_mutex_unlock(&mu);
}
JNIEXPORT jboolean JNICALL FN(nativeRunning)(JNIEnv *env, jobject self) { return running; }
JNIEXPORT jlong JNICALL FN(nativeFrames)(JNIEnv *env, jobject self) { return frames; }
JNIEXPORT jint JNICALL FN(nativeBuffered)(JNIEnv *env, jobject self) { return len; }
JNIEXPORT jint JNICALL FN(nativeCapacity)(JNIEnv *env, jobject self) { return cap; }
JNIEXPORT jint JNICALL FN(nativeUnderruns)(JNIEnv *env, jobject self) { return underruns; }
/* Takes effect at the next start. */
JNIEXPORT void JNICALL FN(nativeSetBuffer)(JNIEnv *env, jobject self, jint kb) { buffer_kb = kb; }
/* No transfers to queue here, and no sound to scale. */
JNIEXPORT void JNICALL FN(nativeSetUrbs)(JNIEnv *env, jobject self, jint n) {}
JNIEXPORT void JNICALL FN(nativeSetGain)(JNIEnv *env, jobject self, jfloat gain) {}

/* Packets sent, packets done, failed transfers. */
JNIEXPORT jintArray JNICALL FN(nativeStats)(JNIEnv *env, jobject self) {
    jint v[3] = {packets, packets, 0};
    jintArray a = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, a, 0, 3, v);
    return a;
}

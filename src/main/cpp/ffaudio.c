/*
 * libffaudio: FfAudio's native side over FFmpeg (avformat / avcodec / swresample / avutil).
 * Opens a track by path or file descriptor, decodes it to interleaved little-endian stereo PCM at the asked
 * rate and bytes per sample (0 keeps the source's), seeks, and reads tags and stream heads.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/channel_layout.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int src_rate, src_ch, src_bits, src_float;
    int out_rate, out_ch, out_bytes;
    int64_t duration_ms;
    uint8_t *pend;              /* converted PCM not yet handed out */
    int pend_len, pend_off, pend_cap;
    int input_done, flushed;
    int64_t pos;                /* output frames handed out (or skipped) since the start */
    int64_t seek_target_ms;     /* >= 0: drop output before this time after a seek */
    char err[256];
} FfTrack;

static void set_err(FfTrack *t, const char *what, int code) {
    char buf[128] = "";
    if (code) av_strerror(code, buf, sizeof buf);
    snprintf(t->err, sizeof t->err, "%s%s%s", what, code ? ": " : "", buf);
}

/* A path, or for fd >= 0 the descriptor through /proc (seekable, unlike pipe:). */
static int open_input(AVFormatContext **fmt, const char *path, int fd) {
    char proc[64];
    if (!path) { snprintf(proc, sizeof proc, "/proc/self/fd/%d", fd); path = proc; }
    int r = avformat_open_input(fmt, path, NULL, NULL);
    if (r < 0) return r;
    return avformat_find_stream_info(*fmt, NULL);
}

static int bits_of(const AVCodecParameters *par, enum AVSampleFormat sf) {
    if (par->bits_per_raw_sample > 0) return par->bits_per_raw_sample;
    if (par->bits_per_coded_sample > 0 && av_get_bytes_per_sample(sf) * 8 >= par->bits_per_coded_sample)
        return par->bits_per_coded_sample;
    return av_get_bytes_per_sample(sf) * 8;
}

static void track_free(FfTrack *t) {
    if (!t) return;
    swr_free(&t->swr);
    avcodec_free_context(&t->dec);
    avformat_close_input(&t->fmt);
    av_packet_free(&t->pkt);
    av_frame_free(&t->frame);
    free(t->pend);
    free(t);
}

static int setup_swr(FfTrack *t) {
    AVChannelLayout in = {0}, out = {0};
    if (t->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&in, t->src_ch);
    else av_channel_layout_copy(&in, &t->dec->ch_layout);
    av_channel_layout_default(&out, t->out_ch);
    enum AVSampleFormat of = t->out_bytes == 2 ? AV_SAMPLE_FMT_S16 : AV_SAMPLE_FMT_S32;
    swr_free(&t->swr);
    int r = swr_alloc_set_opts2(&t->swr, &out, of, t->out_rate, &in, t->dec->sample_fmt, t->src_rate, 0, NULL);
    av_channel_layout_uninit(&in);
    av_channel_layout_uninit(&out);
    if (r >= 0) r = swr_init(t->swr);
    return r;
}

static FfTrack *track_open(const char *path, int fd, int want_rate, int want_bps) {
    FfTrack *t = calloc(1, sizeof *t);
    const AVCodec *codec = NULL;
    t->seek_target_ms = -1;
    if (open_input(&t->fmt, path, fd) < 0) goto fail;
    t->stream = av_find_best_stream(t->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (t->stream < 0 || !codec) goto fail;
    AVStream *st = t->fmt->streams[t->stream];
    t->dec = avcodec_alloc_context3(codec);
    if (avcodec_parameters_to_context(t->dec, st->codecpar) < 0 || avcodec_open2(t->dec, codec, NULL) < 0) goto fail;
    t->src_rate = t->dec->sample_rate;
    t->src_ch = t->dec->ch_layout.nb_channels;
    t->src_bits = bits_of(st->codecpar, t->dec->sample_fmt);
    enum AVSampleFormat packed = av_get_packed_sample_fmt(t->dec->sample_fmt);
    t->src_float = packed == AV_SAMPLE_FMT_FLT || packed == AV_SAMPLE_FMT_DBL;
    if (t->src_rate <= 0 || t->src_ch <= 0) goto fail;
    t->out_rate = want_rate > 0 ? want_rate : t->src_rate;
    t->out_ch = 2;              /* stereo, as DacPlayer writes it straight into the DAC's stream */
    t->out_bytes = want_bps > 0 ? want_bps : t->src_bits <= 16 ? 2 : t->src_bits <= 24 ? 3 : 4;
    if (t->out_bytes < 2 || t->out_bytes > 4) goto fail;
    if (t->fmt->duration > 0) t->duration_ms = t->fmt->duration / 1000;
    else if (st->duration > 0) t->duration_ms = av_rescale_q(st->duration, st->time_base, (AVRational){1, 1000});
    if (setup_swr(t) < 0) goto fail;
    t->pkt = av_packet_alloc();
    t->frame = av_frame_alloc();
    return t;
fail:
    track_free(t);
    return NULL;
}

/* Converts the decoded frame (or, with frame NULL, what the resampler still holds) into pend. */
static int convert(FfTrack *t, AVFrame *f) {
    int in = f ? f->nb_samples : 0;
    int max = swr_get_out_samples(t->swr, in);
    if (max <= 0) return 0;
    int need = t->pend_len + max * t->out_ch * 4;
    if (need > t->pend_cap) {
        uint8_t *p = realloc(t->pend, need);
        if (!p) return AVERROR(ENOMEM);
        t->pend = p;
        t->pend_cap = need;
    }
    uint8_t *dst = t->pend + t->pend_len;
    int n = swr_convert(t->swr, &dst, max, f ? (const uint8_t **) f->extended_data : NULL, in);
    if (n < 0) return n;
    int samples = n * t->out_ch;
    if (t->out_bytes == 3) {   /* S32 -> packed 24-bit: keep the upper three bytes of each sample */
        for (int i = 0; i < samples; i++) memmove(dst + 3 * i, dst + 4 * i + 1, 3);
    }
    int bytes = samples * t->out_bytes;
    /* after a seek, drop what lies before the target */
    if (f && t->seek_target_ms >= 0) {
        AVRational tb = t->fmt->streams[t->stream]->time_base;
        int64_t ts = f->best_effort_timestamp;
        int64_t target = t->seek_target_ms * t->out_rate / 1000;
        int64_t drop = ts == AV_NOPTS_VALUE ? 0 : target - av_rescale_q(ts, tb, (AVRational){1, t->out_rate});
        t->seek_target_ms = -1;
        if (drop > 0) {
            int64_t drop_bytes = drop * t->out_ch * t->out_bytes;
            if (drop_bytes > bytes) drop_bytes = bytes;
            memmove(dst, dst + drop_bytes, bytes - drop_bytes);
            bytes -= (int) drop_bytes;
        }
    }
    t->pend_len += bytes;
    return 0;
}

/* 1: more PCM in pend, 0: end of stream, < 0: error. */
static int decode_more(FfTrack *t) {
    if (t->pend_off == t->pend_len) t->pend_off = t->pend_len = 0;
    for (;;) {
        int r = avcodec_receive_frame(t->dec, t->frame);
        if (r == 0) {
            r = convert(t, t->frame);
            av_frame_unref(t->frame);
            if (r < 0) { set_err(t, "resample", r); return r; }
            if (t->pend_len > t->pend_off) return 1;
            continue;
        }
        if (r == AVERROR_EOF) {
            if (t->flushed) return 0;
            t->flushed = 1;
            r = convert(t, NULL);
            if (r < 0) { set_err(t, "resample", r); return r; }
            return t->pend_len > t->pend_off ? 1 : 0;
        }
        if (r != AVERROR(EAGAIN)) { set_err(t, "decode", r); return r; }
        if (t->input_done) { set_err(t, "decoder stalled", 0); return -1; }
        r = av_read_frame(t->fmt, t->pkt);
        if (r < 0) {
            if (r != AVERROR_EOF) { set_err(t, "read", r); return r; }
            t->input_done = 1;
            avcodec_send_packet(t->dec, NULL);
            continue;
        }
        if (t->pkt->stream_index == t->stream) {
            r = avcodec_send_packet(t->dec, t->pkt);
            /* a damaged packet is skipped, as players do */
            if (r < 0 && r != AVERROR(EAGAIN) && r != AVERROR_INVALIDDATA) {
                av_packet_unref(t->pkt);
                set_err(t, "decode", r);
                return r;
            }
        }
        av_packet_unref(t->pkt);
    }
}

/* Copies up to cap bytes (whole frames) of PCM; 0 at the end, -1 on error. */
static int track_read(FfTrack *t, uint8_t *out, int cap) {
    int frame_bytes = t->out_ch * t->out_bytes;
    cap -= cap % frame_bytes;
    if (cap <= 0) { set_err(t, "buffer smaller than one frame", 0); return -1; }
    int done = 0;
    while (done < cap) {
        if (t->pend_off == t->pend_len) {
            int r = decode_more(t);
            if (r < 0) return done > 0 ? done : -1;
            if (r == 0) break;
        }
        int n = t->pend_len - t->pend_off;
        if (n > cap - done) n = cap - done;
        memcpy(out + done, t->pend + t->pend_off, n);
        t->pend_off += n;
        done += n;
    }
    t->pos += done / frame_bytes;
    return done;
}

static int track_seek(FfTrack *t, int64_t ms) {
    int r = av_seek_frame(t->fmt, -1, ms * (AV_TIME_BASE / 1000), AVSEEK_FLAG_BACKWARD);
    if (r < 0) { set_err(t, "seek", r); return -1; }
    avcodec_flush_buffers(t->dec);
    if (setup_swr(t) < 0) { set_err(t, "resample", 0); return -1; }
    t->pend_off = t->pend_len = 0;
    t->input_done = t->flushed = 0;
    t->seek_target_ms = ms;
    t->pos = ms * t->out_rate / 1000;
    return 0;
}

/* Decodes and drops PCM up to ms from the current position: 0 done, 1 past the end, -1 error. */
static int track_skip_to(FfTrack *t, int64_t ms) {
    int frame_bytes = t->out_ch * t->out_bytes;
    int64_t left = (ms * t->out_rate / 1000 - t->pos) * frame_bytes;
    while (left > 0) {
        if (t->pend_off == t->pend_len) {
            int r = decode_more(t);
            if (r < 0) return -1;
            if (r == 0) return 1;
        }
        int64_t n = t->pend_len - t->pend_off;
        if (n > left) n = left;
        t->pend_off += (int) n;
        left -= n;
        t->pos += n / frame_bytes;
    }
    return 0;
}

/* ——— tags and heads ——— */

static const char *TAG_KEYS[10] = {"title", "artist", "album", "album_artist", "date", "track", "disc", "genre", "comment", "encoder"};

static const char *tag(AVFormatContext *fmt, int stream, const char *key) {
    AVDictionaryEntry *e = av_dict_get(fmt->metadata, key, NULL, 0);
    if (!e && stream >= 0) e = av_dict_get(fmt->streams[stream]->metadata, key, NULL, 0);
    return e ? e->value : "";
}

static jobjectArray strings(JNIEnv *env, AVFormatContext *fmt, int stream, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, tag(fmt, stream, TAG_KEYS[i]));
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

/* Stores the attached picture (if any) at out[1] and its MIME type at out[2]. */
static void cover(JNIEnv *env, AVFormatContext *fmt, jobjectArray out) {
    const char *mime = "";
    for (unsigned i = 0; i < fmt->nb_streams; i++) {
        AVStream *st = fmt->streams[i];
        if (!(st->disposition & AV_DISPOSITION_ATTACHED_PIC) || st->attached_pic.size <= 0) continue;
        jbyteArray b = (*env)->NewByteArray(env, st->attached_pic.size);
        (*env)->SetByteArrayRegion(env, b, 0, st->attached_pic.size, (const jbyte *) st->attached_pic.data);
        (*env)->SetObjectArrayElement(env, out, 1, b);
        mime = st->codecpar->codec_id == AV_CODEC_ID_PNG ? "image/png" : "image/jpeg";
        break;
    }
    (*env)->SetObjectArrayElement(env, out, 2, (*env)->NewStringUTF(env, mime));
}

typedef struct { const uint8_t *data; int64_t size, pos; } Mem;

static int mem_read(void *opaque, uint8_t *buf, int n) {
    Mem *m = opaque;
    if (m->pos >= m->size) return AVERROR_EOF;
    if (n > m->size - m->pos) n = (int) (m->size - m->pos);
    memcpy(buf, m->data + m->pos, n);
    m->pos += n;
    return n;
}

static int64_t mem_seek(void *opaque, int64_t off, int whence) {
    Mem *m = opaque;
    if (whence == AVSEEK_SIZE) return m->size;
    int64_t p = (whence & ~AVSEEK_FORCE) == SEEK_CUR ? m->pos + off : (whence & ~AVSEEK_FORCE) == SEEK_END ? m->size + off : off;
    if (p < 0 || p > m->size) return -1;
    return m->pos = p;
}

/* ——— JNI ——— */

#define FN(name) Java_com_pelnevel_player_audio_FfAudio_##name

JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jobject self, jstring path, jint fd, jint rate, jint bps) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FfTrack *t = track_open(p, fd, rate, bps);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) t;
}

JNIEXPORT jintArray JNICALL FN(nativeInfo)(JNIEnv *env, jobject self, jlong h) {
    FfTrack *t = (FfTrack *) (intptr_t) h;
    jint v[8] = {t->src_rate, t->src_ch, t->src_bits, t->out_rate, t->out_ch, t->out_bytes,
                 (jint) t->duration_ms, t->src_float};
    jintArray a = (*env)->NewIntArray(env, 8);
    (*env)->SetIntArrayRegion(env, a, 0, 8, v);
    return a;
}

JNIEXPORT jstring JNICALL FN(nativeLastError)(JNIEnv *env, jobject self, jlong h) {
    return (*env)->NewStringUTF(env, ((FfTrack *) (intptr_t) h)->err);
}

JNIEXPORT jint JNICALL FN(nativeRead)(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint cap) {
    FfTrack *t = (FfTrack *) (intptr_t) h;
    jint len = (*env)->GetArrayLength(env, buf);
    if (cap > len) cap = len;
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = track_read(t, (uint8_t *) b, cap);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(nativeSeek)(JNIEnv *env, jobject self, jlong h, jlong ms) {
    return track_seek((FfTrack *) (intptr_t) h, ms);
}

JNIEXPORT jint JNICALL FN(nativeSkipTo)(JNIEnv *env, jobject self, jlong h, jlong ms) {
    return track_skip_to((FfTrack *) (intptr_t) h, ms);
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject self, jlong h) {
    track_free((FfTrack *) (intptr_t) h);
}

/* [String[] title, artist, album; byte[] cover; String mime; int[] rate, bits, channels, codec id, duration ms, kbps] */
JNIEXPORT jobjectArray JNICALL FN(nativeProbeMem)(JNIEnv *env, jobject self, jbyteArray data) {
    Mem m = {NULL, (*env)->GetArrayLength(env, data), 0};
    uint8_t *copy = malloc(m.size);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) m.size, (jbyte *) copy);
    m.data = copy;
    const int io_size = 32768;
    AVIOContext *io = avio_alloc_context(av_malloc(io_size), io_size, 0, &m, mem_read, NULL, mem_seek);
    AVFormatContext *fmt = avformat_alloc_context();
    fmt->pb = io;
    jobjectArray out = NULL;
    if (avformat_open_input(&fmt, NULL, NULL, NULL) == 0) {
        avformat_find_stream_info(fmt, NULL);
        int s = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        out = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/Object"), NULL);
        (*env)->SetObjectArrayElement(env, out, 0, strings(env, fmt, s, 3));
        cover(env, fmt, out);
        jint v[6] = {0};
        if (s >= 0) {
            AVCodecParameters *par = fmt->streams[s]->codecpar;
            int64_t br = par->bit_rate > 0 ? par->bit_rate : fmt->bit_rate;
            v[0] = par->sample_rate;
            v[1] = par->bits_per_raw_sample > 0 ? par->bits_per_raw_sample : par->bits_per_coded_sample;
            v[2] = par->ch_layout.nb_channels;
            v[3] = par->codec_id;
            v[4] = fmt->duration > 0 ? (jint) (fmt->duration / 1000) : 0;
            v[5] = br > 0 ? (jint) (br / 1000) : 0;
        }
        jintArray ints = (*env)->NewIntArray(env, 6);
        (*env)->SetIntArrayRegion(env, ints, 0, 6, v);
        (*env)->SetObjectArrayElement(env, out, 3, ints);
        avformat_close_input(&fmt);
    } else {
        avformat_free_context(fmt);
    }
    av_freep(&io->buffer);
    avio_context_free(&io);
    free(copy);
    return out;
}

/* [String[10] title … encoder; byte[] cover; String mime], or null when the file can't be opened. */
JNIEXPORT jobjectArray JNICALL FN(nativeTags)(JNIEnv *env, jobject self, jstring path, jint fd) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    AVFormatContext *fmt = NULL;
    int r = open_input(&fmt, p, fd);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (r < 0) { avformat_close_input(&fmt); return NULL; }
    int s = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    jobjectArray out = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, out, 0, strings(env, fmt, s, 10));
    cover(env, fmt, out);
    avformat_close_input(&fmt);
    return out;
}

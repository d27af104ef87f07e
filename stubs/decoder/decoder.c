/*
 * Stand-in for the camera maker's native decoder libDecoder: the six DecJNI natives, handing on
 * to libavcodec, libswscale and libswresample. Video comes out as packed BGR, 3 bytes a pixel;
 * audio as 16-bit little-endian interleaved PCM at the stream's own rate and channels.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/imgutils.h>
#include <libavutil/log.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

typedef struct {
    AVCodecContext *c;
    AVCodecParserContext *parser;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    SwrContext *swr;
} Dec;

static Dec *dec_open(enum AVCodecID id, int rate, int channels, int bits)
{
    const AVCodec *codec = avcodec_find_decoder(id);
    Dec *d;
    av_log_set_level(AV_LOG_ERROR);
    if (!codec)
        return NULL;
    d = av_mallocz(sizeof(Dec));
    d->c = avcodec_alloc_context3(codec);
    d->c->thread_count = 1;
    d->c->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (rate > 0) {
        d->c->sample_rate = rate;
        av_channel_layout_default(&d->c->ch_layout, channels);
        d->c->bits_per_coded_sample = bits;
        d->parser = av_parser_init(id);
    }
    if (avcodec_open2(d->c, codec, NULL) < 0) {
        avcodec_free_context(&d->c);
        av_free(d);
        return NULL;
    }
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    return d;
}

static void dec_close(Dec *d)
{
    if (!d)
        return;
    if (d->parser)
        av_parser_close(d->parser);
    sws_freeContext(d->sws);
    swr_free(&d->swr);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
    avcodec_free_context(&d->c);
    av_free(d);
}

/* profile 1 MJPEG, 2 MPEG-4 part 2, 3 H.264 */
JNIEXPORT jlong JNICALL Java_org_prinero_camera_viewer_DecJNI_DecInit(JNIEnv *env, jobject self, jint profile)
{
    enum AVCodecID id = profile == 1 ? AV_CODEC_ID_MJPEG : profile == 2 ? AV_CODEC_ID_MPEG4
                      : profile == 3 ? AV_CODEC_ID_H264 : AV_CODEC_ID_NONE;
    return (jlong) (intptr_t) dec_open(id, 0, 0, 0);
}

/* Decodes one frame; returns the bytes of BGR written, 0 when no picture came out, -1 on error. */
JNIEXPORT jint JNICALL Java_org_prinero_camera_viewer_DecJNI_DecProcess(JNIEnv *env, jobject self, jlong ctx,
        jbyteArray inbuf, jint insize, jbyteArray outbuf, jint outsize, jintArray outpos, jintArray outstride)
{
    Dec *d = (Dec *) (intptr_t) ctx;
    int ret, size = 0;
    if (!d || insize <= 0)
        return -1;
    if (av_new_packet(d->pkt, insize) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, inbuf, 0, insize, (jbyte *) d->pkt->data);
    ret = avcodec_send_packet(d->c, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0)
        return -1;
    while (avcodec_receive_frame(d->c, d->frame) == 0) {
        int w = d->frame->width, h = d->frame->height;
        jint jw = w, jh = h;
        uint8_t *dst[4] = {NULL};
        int dstStride[4] = {w * 3, 0, 0, 0};
        if (w * h * 3 > outsize || (*env)->GetArrayLength(env, outbuf) < w * h * 3) {
            av_frame_unref(d->frame);
            return -1;
        }
        d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_BGR24,
                                      SWS_BILINEAR, NULL, NULL, NULL);
        dst[0] = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, outbuf, NULL);
        sws_scale(d->sws, (const uint8_t * const *) d->frame->data, d->frame->linesize, 0, h, dst, dstStride);
        (*env)->ReleasePrimitiveArrayCritical(env, outbuf, dst[0], 0);
        (*env)->SetIntArrayRegion(env, outpos, 0, 1, &jw);
        (*env)->SetIntArrayRegion(env, outstride, 0, 1, &jh);
        size = w * h * 3;
        av_frame_unref(d->frame);
    }
    return size;
}

JNIEXPORT void JNICALL Java_org_prinero_camera_viewer_DecJNI_DecExit(JNIEnv *env, jobject self, jlong ctx)
{
    dec_close((Dec *) (intptr_t) ctx);
}

/* profile 1 u-law, 2 G.726 32 kbit/s (ADPCM), 3 AAC in ADTS */
JNIEXPORT jlong JNICALL Java_org_prinero_camera_viewer_DecJNI_AudioDecInit(JNIEnv *env, jobject self, jint profile)
{
    switch (profile) {
    case 1:
        return (jlong) (intptr_t) dec_open(AV_CODEC_ID_PCM_MULAW, 8000, 1, 8);
    case 2:
        return (jlong) (intptr_t) dec_open(AV_CODEC_ID_ADPCM_G726, 8000, 1, 4);
    case 3:
        return (jlong) (intptr_t) dec_open(AV_CODEC_ID_AAC, 48000, 2, 0);
    }
    return 0;
}

static int audio_drain(Dec *d, uint8_t *out, int room)
{
    int written = 0;
    while (avcodec_receive_frame(d->c, d->frame) == 0) {
        int ch = d->frame->ch_layout.nb_channels, n;
        uint8_t *dst;
        if (!d->swr) {
            swr_alloc_set_opts2(&d->swr, &d->frame->ch_layout, AV_SAMPLE_FMT_S16, d->frame->sample_rate,
                                &d->frame->ch_layout, d->frame->format, d->frame->sample_rate, 0, NULL);
            swr_init(d->swr);
        }
        n = FFMIN(d->frame->nb_samples, (room - written) / (2 * ch));
        dst = out + written;
        n = swr_convert(d->swr, &dst, n, (const uint8_t **) d->frame->extended_data, d->frame->nb_samples);
        if (n > 0)
            written += n * 2 * ch;
        av_frame_unref(d->frame);
    }
    return written;
}

/* Returns the bytes of PCM written into outbuf. */
JNIEXPORT jint JNICALL Java_org_prinero_camera_viewer_DecJNI_AudioDecProcess(JNIEnv *env, jobject self, jlong ctx,
        jbyteArray inbuf, jint insize, jbyteArray outbuf)
{
    Dec *d = (Dec *) (intptr_t) ctx;
    int room, written = 0, pos = 0;
    uint8_t *in, *out;
    if (!d || insize <= 0)
        return 0;
    room = (*env)->GetArrayLength(env, outbuf);
    in = av_malloc(insize + AV_INPUT_BUFFER_PADDING_SIZE);
    memset(in + insize, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    (*env)->GetByteArrayRegion(env, inbuf, 0, insize, (jbyte *) in);
    out = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, outbuf, NULL);
    while (pos < insize) {
        if (d->parser) {
            uint8_t *data;
            int size;
            pos += av_parser_parse2(d->parser, d->c, &data, &size, in + pos, insize - pos,
                                    AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            if (!size)
                continue;
            d->pkt->data = data;
            d->pkt->size = size;
        } else {
            d->pkt->data = in;
            d->pkt->size = insize;
            pos = insize;
        }
        if (avcodec_send_packet(d->c, d->pkt) == 0)
            written += audio_drain(d, out + written, room - written);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, outbuf, out, 0);
    av_free(in);
    return written;
}

JNIEXPORT void JNICALL Java_org_prinero_camera_viewer_DecJNI_AudioDecExit(JNIEnv *env, jobject self, jlong ctx)
{
    dec_close((Dec *) (intptr_t) ctx);
}

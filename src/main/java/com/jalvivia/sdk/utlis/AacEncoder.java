package com.jalvivia.sdk.utlis;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalvivia.sdk.log.LogCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit mono PCM to AAC-LC with MediaCodec. Every output frame gets an ADTS header, the
 * form the camera sends and the MP4 packager reads.
 */
public class AacEncoder {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private final int sampleRate;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long presentationTimeUs;

    public AacEncoder(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Queues the PCM and returns the ADTS frames that are ready, or null while the encoder still
     * gathers its 1024 samples per frame. The codec is created on the first call.
     */
    public synchronized byte[] encode(byte[] pcm) {
        try {
            if (codec == null) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                presentationTimeUs = 0;
            }
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(pcm);
                codec.queueInputBuffer(inputIndex, 0, pcm.length, presentationTimeUs, 0);
                presentationTimeUs += pcm.length / 2 * 1000000L / sampleRate;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex >= 0) {
                    // The codec-specific data buffer is not audio; ADTS carries that information.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                        byte[] frame = new byte[bufferInfo.size + 7];
                        writeAdtsHeader(frame);
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.get(frame, 7, bufferInfo.size);
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                }
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            LogCodec.log(e);
            return null;
        }
    }

    /**
     * A later encode starts a new codec.
     */
    public synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                LogCodec.log(e);
            }
            codec = null;
        }
    }

    /**
     * ADTS header without CRC for one AAC-LC mono frame whose total length is frame.length.
     */
    private void writeAdtsHeader(byte[] frame) {
        int rateIndex = 11;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((1 << 6) | (rateIndex << 2));
        frame[3] = (byte) ((1 << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}

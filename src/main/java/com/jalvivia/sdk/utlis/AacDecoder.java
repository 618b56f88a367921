/*
 * Turns ADTS AAC frames into PCM blocks through one MediaCodec decoder that is built on first use.
 * decode creates the codec with the current sampleRate if none exists, queues the frame, then
 * drains every output buffer that is ready and passes each non-empty one to the callback.
 * setSampleRate and release drop the codec, so the next decode builds a new one. decode,
 * setSampleRate and release are synchronized on the instance, so a rate change cannot tear down
 * the codec in the middle of a decode.
 */
package com.jalvivia.sdk.utlis;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalvivia.sdk.log.LogCodec;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's ADTS AAC frames to 16-bit mono PCM with MediaCodec and hands each PCM
 * block to the callback. One decoder serves the whole process.
 */
public class AacDecoder {

    /**
     * Used until setSampleRate is called, and it only takes effect when a codec is built.
     */
    private int sampleRate = 8000;
    private MediaCodec codec;
    /**
     * Reused by every dequeueOutputBuffer call; its offset and size describe the buffer that was
     * just dequeued.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private DecodeCallback callback;

    public static AacDecoder getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A new rate takes effect with the next decode, which starts a new codec.
     */
    public synchronized void setSampleRate(int sampleRate) {
        // An equal rate keeps the running codec and whatever it has buffered.
        if (this.sampleRate != sampleRate) {
            release();
            this.sampleRate = sampleRate;
        }
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public synchronized void decode(byte[] data, int offset, int length) {
        try {
            if (codec == null) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
                // With KEY_IS_ADTS set, each input carries its own ADTS header, so no
                // codec-specific data is supplied.
                format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, 0);
                codec.start();
            }
            // Waits up to 10 ms for a free input buffer; if none frees up, this frame is not
            // queued.
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(data, offset, length);
                // The presentation time is always 0, because the callback receives no timestamp.
                codec.queueInputBuffer(inputIndex, 0, length, 0, 0);
            }
            // A timeout of 0 returns at once when no output is ready, so draining never blocks.
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // INFO_OUTPUT_FORMAT_CHANGED carries no data but more output may follow, so the loop
            // goes on; any other negative code ends it.
            while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex >= 0) {
                    // The bytes are copied before releaseOutputBuffer, because the codec reuses
                    // that buffer once it is released.
                    byte[] pcm = new byte[bufferInfo.size];
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.get(pcm);
                    codec.releaseOutputBuffer(outputIndex, false);
                    if (callback != null && pcm.length > 0) {
                        callback.onDecoded(pcm, 0, pcm.length);
                    }
                }
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            LogCodec.log(e);
        }
    }

    /**
     * A later decode starts a new codec.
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

    public interface DecodeCallback {
        void onDecoded(byte[] data, int offset, int length);
    }

    private static class Holder {
        private static AacDecoder INSTANCE = new AacDecoder();
    }
}

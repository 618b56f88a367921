package com.jalvivia.sdk.utlis;

/**
 * AAC encoder for the recording's audio track, fed with the 8000 Hz PCM decoded from G.711.
 */
public class RecordAudioEncoder extends AacEncoder {

    public RecordAudioEncoder() {
        super(8000);
    }

    /**
     * Drops the codec and what it still buffers, so a new recording starts clean.
     */
    public void reset() {
        release();
    }
}

// Stand-in for the native audio processing module (echo canceller, noise suppressor, gain control):
// it takes the settings and passes the audio through unchanged.
package com.jalvivia.media.sdk;

public class Apm {

    private boolean init;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic, boolean beamforming,
               boolean nextGenerationAec, boolean experimentalNs, boolean experimentalAgc, boolean wideband) {
        init = true;
    }

    public boolean getInit() {
        return init;
    }

    public void close() {
        init = false;
    }

    public void HighPassFilter(boolean enable) {
    }

    public void AECM(boolean enable) {
    }

    public void AECMSetSuppressionLevel(AecmMode mode) {
    }

    public void NS(boolean enable) {
    }

    public void NSSetLevel(NsLevel level) {
    }

    public void AGC(boolean enable) {
    }

    public void AGCSetAnalogLevelLimits(int minimum, int maximum) {
    }

    public void AGCStreamAnalogLevel() {
    }

    public void AGCSetMode(AgcMode mode) {
    }

    public void AGCSetTargetLevelDbfs(int level) {
    }

    public void AGCSetcompressionGainDb(int gain) {
    }

    public void AGCEnableLimiter(boolean enable) {
    }

    public void SetStreamDelay(int delayMs) {
    }

    /** Near-end (microphone) block from offset; left as it is. */
    public void ProcessCaptureStream(short[] samples, int offset) {
    }

    /** Far-end (speaker) block from offset; left as it is. */
    public void ProcessRenderStream(short[] samples, int offset) {
    }

    public enum AecmMode {
        Speakerphone
    }

    public enum NsLevel {
        High
    }

    public enum AgcMode {
        FixedDigital
    }
}

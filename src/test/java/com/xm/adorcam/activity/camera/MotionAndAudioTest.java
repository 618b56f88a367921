/*
 * Drives the Garden camera's motion and audio screens through the app's own activities and checks
 * each change against standIns.cameras.setting, which reads the value recorded for a device id
 * under a key. Each screen is reached from home through the camera's settings, and each sub-screen
 * is opened by calling its settings handler with a null View. Each test starts its own StandIns
 * before building the BackStack. The first two tests then go back twice and reopen the screen, so
 * a value has to survive a new screen instance, not just be drawn once.
 */
package com.xm.adorcam.activity.camera;

import static com.xm.adorcam.BackStack.answered;
import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.kyleduo.switchbutton.SwitchButton;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Motion detection (PIR and radar) and audio of the Garden camera. */
@RunWith(RobolectricTestRunner.class)
public class MotionAndAudioTest {
    /**
     * Device id for reading back the settings of the camera whose home row is labelled "Garden";
     * WorkModeTest uses the same value.
     */
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;

    @After
    public void tearDown() {
        // The finally makes standIns.stop() run even when closing the stack throws. stack is null
        // when a test fails before BackStack.home() returns, hence the check.
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /**
     * Taps the settings icon on the Garden row and returns the settings screen that opens. Tests
     * then call its handlers directly rather than clicking rows.
     */
    private CameraSettingsActivity settings() {
        return stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
    }

    @Test
    public void motionSensitivityRadarAndTheMotionSwitchReachTheCamera() throws Exception {
        // a camera type with a radar
        standIns = StandIns.start(BackStack.data(data -> BackStack.part(data, "CD00000003").addProperty("camera_type", 3)));
        stack = BackStack.home();
        settings().onCameraSettingMotion(null);
        CameraMotionActivity motion = stack.next(CameraMotionActivity.class);

        // One tap has to do two things: send 80 as pir_sensitivity and leave the 80 button
        // selected. The selection is checked only after answered(), once the exchange with the
        // camera has run.
        motion.findViewById(R.id.motion_80_ib).performClick();
        answered();
        assertEquals(80, standIns.cameras.setting(GARDEN, "pir_sensitivity"));
        assertTrue(motion.findViewById(R.id.motion_80_ib).isSelected());

        // the radar's Set and its switch each work again once the camera has answered
        EditText radar = motion.findViewById(R.id.camera_motion_radar_sensitivity_setting_et);
        View set = motion.findViewById(R.id.camera_motion_radar_sensitivity_setting_tv);
        View radarSwitch = motion.findViewById(R.id.camera_radar_detection_on_sb);
        // Each pair is {radar sensitivity, expected radar_status}. Round one sets 7 and toggles
        // the switch to 0; round two sets 5 and toggles it back to 1. checkedPerformClick fails
        // when a view is not shown and enabled, so round two catches a Set button or switch left
        // unusable by round one. The rounds leave radar_sen at 5 and the switch on, which the
        // reopened screen checks below.
        for (int[] sensitivityAndStatus : new int[][] {{7, 0}, {5, 1}}) {
            radar.setText(String.valueOf(sensitivityAndStatus[0]));
            shadowOf(set).checkedPerformClick();
            answered();
            shadowOf(radarSwitch).checkedPerformClick();
            answered();
            assertEquals(sensitivityAndStatus[0], standIns.cameras.setting(GARDEN, "radar_sen"));
            assertEquals(sensitivityAndStatus[1], standIns.cameras.setting(GARDEN, "radar_status"));
        }
        // an empty value is not sent: a prompt asks for one
        radar.setText("");
        shadowOf(set).checkedPerformClick();
        // Only the main looper is idled here, not answered(), since the prompt comes up without
        // waiting on the camera; idling it lets the dialog appear before dialogShows looks.
        ShadowLooper.idleMainLooper();
        assertTrue(BackStack.dialogShows(motion, text(R.string.camera_radar_sensitivity_please_input_on)));
        BackStack.tapDialog(motion, text(R.string.dialog_ok));

        // Turning motion detection off asks for confirmation first. Only once dialog_confirm is
        // tapped and answered() has run must pir_switch read 0 and the motion_cl section stop
        // showing.
        motion.findViewById(R.id.camera_motion_detection_on_sb).performClick();
        BackStack.tapDialog(motion, text(R.string.dialog_confirm));
        answered();
        assertEquals(0, standIns.cameras.setting(GARDEN, "pir_switch"));
        assertFalse(motion.findViewById(R.id.motion_cl).isShown());

        // The two backs leave the motion and settings screens, so a fresh settings screen and
        // motion screen are built from home.
        stack.back();
        stack.back();
        settings().onCameraSettingMotion(null);
        motion = stack.next(CameraMotionActivity.class);
        // The expected state is motion off, 80 selected, radar on and "5" in the field. That
        // matches the loop's second round, not its first.
        assertFalse(((SwitchButton) motion.findViewById(R.id.camera_motion_detection_on_sb)).isChecked());
        assertTrue(motion.findViewById(R.id.motion_80_ib).isSelected());
        assertTrue(((SwitchButton) motion.findViewById(R.id.camera_radar_detection_on_sb)).isChecked());
        assertEquals("5", ((EditText) motion.findViewById(R.id.camera_motion_radar_sensitivity_setting_et)).getText().toString());
    }

    @Test
    public void micSpeakerAndTheThreeVolumesReachTheCamera() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        settings().onCameraSettingAudio(null);
        CameraAudioSettingActivity audio = stack.next(CameraAudioSettingActivity.class);

        // All three sliders write the same volume key, so each assertion only proves the latest
        // drag: 70, then 40, then 30.
        BackStack.drag(audio.findViewById(R.id.gateway_volume_mic_seek), 70);
        answered();
        assertEquals(70, standIns.cameras.setting(GARDEN, "volume"));
        BackStack.drag(audio.findViewById(R.id.camera_audio_setting_speaker_seek), 40);
        answered();
        assertEquals(40, standIns.cameras.setting(GARDEN, "volume"));
        BackStack.drag(audio.findViewById(R.id.gateway_volume_alarm_seek), 30);
        answered();
        assertEquals(30, standIns.cameras.setting(GARDEN, "volume"));

        // Each switch asks for confirmation before it sends 0. Once the speaker is off, its volume
        // row stops being shown.
        audio.findViewById(R.id.camera_audio_setting_mic_sb).performClick();
        BackStack.tapDialog(audio, text(R.string.dialog_confirm));
        answered();
        assertEquals(0, standIns.cameras.setting(GARDEN, "mic"));
        audio.findViewById(R.id.camera_audio_setting_speaker_sb).performClick();
        BackStack.tapDialog(audio, text(R.string.dialog_confirm));
        answered();
        assertEquals(0, standIns.cameras.setting(GARDEN, "speaker"));
        assertFalse(audio.findViewById(R.id.camera_audio_setting_speaker_volume_ll).isShown());

        stack.back();
        stack.back();
        settings().onCameraSettingAudio(null);
        audio = stack.next(CameraAudioSettingActivity.class);
        // After reopening, each slider sits at its own position: 70, 40 and 30. The shared volume
        // key last received 30, so the screen keeps the three positions apart rather than copying
        // that key into every slider.
        assertFalse(((SwitchButton) audio.findViewById(R.id.camera_audio_setting_mic_sb)).isChecked());
        assertFalse(((SwitchButton) audio.findViewById(R.id.camera_audio_setting_speaker_sb)).isChecked());
        assertEquals(70, ((SeekBar) audio.findViewById(R.id.gateway_volume_mic_seek)).getProgress());
        assertEquals(40, ((SeekBar) audio.findViewById(R.id.camera_audio_setting_speaker_seek)).getProgress());
        assertEquals(30, ((SeekBar) audio.findViewById(R.id.gateway_volume_alarm_seek)).getProgress());
    }

    @Test
    public void anAlarmVolumeThatAnOfflineCameraNeverHearsOfSpringsBack() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        settings().onCameraSettingAudio(null);
        CameraAudioSettingActivity audio = stack.next(CameraAudioSettingActivity.class);
        SeekBar alarm = audio.findViewById(R.id.gateway_volume_alarm_seek);
        // The alarm slider's starting position is what it must return to.
        int before = alarm.getProgress();
        // the camera sleeps and its wake-up call goes nowhere
        standIns.cameras.camera(GARDEN).online = false;
        // The property is restored in finally. System.setProperty rejects a null value, so this
        // needs p2p.wakeup.url to have been set before the test.
        String wakeup = System.getProperty("p2p.wakeup.url");
        // Port 1 on the loopback address is where the wake-up call for the offline camera is sent.
        System.setProperty("p2p.wakeup.url", "http://127.0.0.1:1/wakeup");
        try {
            // Drags to 40 if the slider already sits at 30, and to 30 otherwise, so the drag is a
            // real change whatever the starting value.
            BackStack.drag(alarm, before == 30 ? 40 : 30);
            answered();
        } finally {
            System.setProperty("p2p.wakeup.url", wakeup);
        }
        assertEquals(before, alarm.getProgress());
    }

    @Test
    public void settingScreensOpenForASerialWithNoStoredRecord() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        // Each of the four screens is built straight from an intent whose device_sn is CD99999999.
        // Each must still be open afterwards rather than finishing itself.
        for (Class<? extends Activity> screen : Arrays.asList(CameraAudioSettingActivity.class,
                CameraWatermarkActivity.class, NightSettingActivity.class, StreamQualityActivity.class)) {
            Activity opened = StandIns.open(screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device_sn", "CD99999999"));
            assertFalse(opened.isFinishing());
        }
    }
}

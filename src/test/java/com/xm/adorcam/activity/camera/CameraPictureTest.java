/*
 * Tests the Garden camera's picture screens by walking from home into its settings, changing a
 * choice on each sub-screen, then checking both the value that standIns.cameras recorded under the
 * camera's serial and what the screen shows after going back twice and reopening it. The helpers
 * are shared: open always starts from home's settings icon, pick clicks a row and waits for the
 * camera's reply, and chosen reads the selection from the row's text colour or its check view.
 */
package com.xm.adorcam.activity.camera;

import static com.xm.adorcam.BackStack.answered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture settings of the Garden camera: watermark, spotlight, night vision, stream quality. */
@RunWith(RobolectricTestRunner.class)
public class CameraPictureTest {
    /**
     * The key under which standIns.cameras records the settings that the Garden row's screens
     * send.
     */
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        // Built only after StandIns.start has set cloud.host and started the broker and cameras
        // that the app connects to.
        stack = BackStack.home();
    }

    @After
    public void tearDown() {
        // The finally stops the servers and clears cloud.host even when closing the stack throws,
        // so a failed test leaves nothing running for the next; stack is null when setUp failed
        // before assigning it.
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /** Home, the Garden camera's settings, then the screen its row rowId opens. */
    private <T extends Activity> T open(int rowId, Class<T> cls) {
        // The row icon is found on home, the screen at the top of the stack, which is why each
        // test goes back twice before calling open again.
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        return stack.tap(settings.findViewById(rowId), cls);
    }

    /** Picks a row of the screen's list and waits for the camera's answer. */
    static void pick(ListView list, int row) {
        // The row number is passed as both position and id; getChildAt(row) needs the row to be
        // among the laid-out children.
        list.performItemClick(list.getChildAt(row), row, row);
        answered();
    }

    /** Whether the list shows row as the chosen one (white text on the green card). */
    static boolean chosen(ListView list, int row) {
        // Two row layouts are handled: work-mode rows have an option title whose colour marks the
        // choice, while watermark rows have no such title and show a check view instead.
        View item = list.getChildAt(row);
        TextView title = item.findViewById(R.id.a_camera_work_option_title);
        if (title == null) {
            return item.findViewById(R.id.a_camera_watermark_select).getVisibility() == View.VISIBLE;
        }
        // An exact match with Color.WHITE; any other colour counts as not chosen.
        return title.getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void aWatermarkWithTheLogoIsSetOnTheCameraAndShownOnReopening() {
        CameraWatermarkActivity watermark = open(R.id.a_camera_setting_watermark_rl, CameraWatermarkActivity.class);
        ListView list = watermark.findViewById(R.id.camera_watermark_lv);
        // Row 2 is recorded by the camera as osd 2, and the settings page later summarises it with
        // the timestamp-and-logo text.
        pick(list, 2);
        assertEquals(2, standIns.cameras.setting(GARDEN, "osd"));
        assertTrue(chosen(list, 2));

        // Two backs return to home, so the settings page checked below is built anew rather than
        // kept from before.
        stack.back();
        stack.back();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        assertEquals(settings.getString(R.string.camera_setting_watermark_timestamp_logo),
                ((TextView) settings.findViewById(R.id.camera_setting_watermark)).getText().toString());
        watermark = stack.tap(settings.findViewById(R.id.a_camera_setting_watermark_rl), CameraWatermarkActivity.class);
        assertTrue(chosen(watermark.findViewById(R.id.camera_watermark_lv), 2));
    }

    @Test
    public void theSpotlightBrightnessIsSentWhenTheSliderIsLetGo() {
        CameraSpotlightActivity spotlight = open(R.id.a_camera_setting_spotlight_rl, CameraSpotlightActivity.class);
        // The seek bar is dragged to 80 and the value goes out on release, hence the wait; the
        // camera then holds brightness 80 together with ctrl 1.
        BackStack.drag(spotlight.findViewById(R.id.camera_motion_sensitivity_seek), 80);
        answered();
        assertEquals(80, standIns.cameras.setting(GARDEN, "spotlight_bri"));
        assertEquals(1, standIns.cameras.setting(GARDEN, "ctrl"));

        stack.back();
        stack.back();
        spotlight = open(R.id.a_camera_setting_spotlight_rl, CameraSpotlightActivity.class);
        assertEquals(80, ((SeekBar) spotlight.findViewById(R.id.camera_motion_sensitivity_seek)).getProgress());
        assertEquals("80", ((TextView) spotlight.findViewById(R.id.camera_motion_sensitivity_sen)).getText().toString());
    }

    @Test
    public void theSpotlightNightModeSendsInfraredMode3() {
        NightSettingActivity night = open(R.id.a_camera_setting_night_vision_rl, NightSettingActivity.class);
        ListView list = night.findViewById(R.id.camera_work_mode_list_view);
        // Row 2 is the preselected one; picking row 1 sends ir_mode 3, so list position and mode
        // number differ.
        assertTrue(chosen(list, 2));
        pick(list, 1);
        assertEquals(3, standIns.cameras.setting(GARDEN, "ir_mode"));
        assertTrue(chosen(list, 1));

        stack.back();
        stack.back();
        night = open(R.id.a_camera_setting_night_vision_rl, NightSettingActivity.class);
        assertTrue(chosen(night.findViewById(R.id.camera_work_mode_list_view), 1));
    }

    @Test
    public void highQualitySendsLevel3() {
        StreamQualityActivity quality = open(R.id.a_camera_setting_quality_rl, StreamQualityActivity.class);
        ListView list = quality.findViewById(R.id.camera_work_mode_list_view);
        // The same mapping as night vision: the list starts on row 2, and row 1 goes out as
        // video_quality 3.
        assertTrue(chosen(list, 2));
        pick(list, 1);
        assertEquals(3, standIns.cameras.setting(GARDEN, "video_quality"));
        assertTrue(chosen(list, 1));

        stack.back();
        stack.back();
        quality = open(R.id.a_camera_setting_quality_rl, StreamQualityActivity.class);
        assertTrue(chosen(quality.findViewById(R.id.camera_work_mode_list_view), 1));
    }
}

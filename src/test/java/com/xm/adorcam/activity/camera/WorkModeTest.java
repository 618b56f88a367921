/*
 * Checks the Garden camera's work mode list and its custom mode screen against what the camera and
 * the cloud record. Picking a list row sends work_mode, clip_length and re_trigger to the camera.
 * The list screen fetches the custom mode's values into DBUtils, and tests that depend on them
 * wait for that record first. Outside custom mode a custom slider change is checked in the cloud
 * record and reaches the camera when custom is picked later. In custom mode it reaches the camera
 * straight away.
 */
package com.xm.adorcam.activity.camera;

import static com.xm.adorcam.BackStack.answered;
import static com.xm.adorcam.activity.camera.CameraPictureTest.chosen;
import static com.xm.adorcam.activity.camera.CameraPictureTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeUi;
import com.xm.adorcam.utils.DBUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera's work (power) mode, and the clip length and re-trigger time of its custom mode. */
@RunWith(RobolectricTestRunner.class)
public class WorkModeTest {
    /**
     * Same Garden device id as in MotionAndAudioTest.
     */
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;

    @After
    public void tearDown() {
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /**
     * Goes from the Garden row's settings icon to the settings screen and then to the work mode
     * screen. Each call adds both screens to the stack.
     */
    private CameraWorkModeActivity openWorkMode() {
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        settings.onCameraSettingWorking(null);
        return stack.next(CameraWorkModeActivity.class);
    }

    /**
     * The cloud's record for the Garden camera's serial, read fresh on each call.
     */
    private JsonObject cloudCamera() {
        return HomeUi.cloudCamera(standIns, "CD00000003");
    }

    @Test
    public void theLifeModeSendsItsClipAndStaysChosen() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        ListView list = openWorkMode().findViewById(R.id.camera_work_mode_list_view);
        // Row 1 starts chosen. Picking row 0 sends work_mode 1, and row 2 later sends 3, so in
        // both cases checked the mode number is the row index plus one.
        assertTrue(chosen(list, 1));
        pick(list, 0);
        assertEquals(1, standIns.cameras.setting(GARDEN, "work_mode"));
        assertEquals(10, standIns.cameras.setting(GARDEN, "clip_length"));
        assertEquals(0, standIns.cameras.setting(GARDEN, "re_trigger"));
        assertTrue(chosen(list, 0));

        // Two backs and a reopen check that row 0 is still chosen on a new screen.
        stack.back();
        stack.back();
        assertTrue(chosen(openWorkMode().findViewById(R.id.camera_work_mode_list_view), 0));
    }

    @Test
    public void onAFirstVisitCustomSendsTheClipAndReTriggerFetchedFromTheCloud() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        ListView list = openWorkMode().findViewById(R.id.camera_work_mode_list_view);
        // The expected 30 s clip and 15 s re-trigger are the values fetched for custom mode. So
        // row 2 is picked only once DBUtils holds that record.
        StandIns.waitFor("the custom mode's values", 5000, () -> DBUtils.getInstance().getCameraCustomWork("CD00000003") != null);
        pick(list, 2);
        assertEquals(3, standIns.cameras.setting(GARDEN, "work_mode"));
        assertEquals(30, standIns.cameras.setting(GARDEN, "clip_length"));
        assertEquals(15, standIns.cameras.setting(GARDEN, "re_trigger"));
    }

    @Test
    public void outsideCustomModeTheCustomClipGoesToTheCloudAndComesWithCustomModeLater() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraWorkModeActivity workMode = openWorkMode();
        ListView list = workMode.findViewById(R.id.camera_work_mode_list_view);
        // the screen fetches the custom mode's clip and re-trigger time from the cloud
        StandIns.waitFor("the custom mode's values", 5000, () -> DBUtils.getInstance().getCameraCustomWork("CD00000003") != null);
        // The custom option inside row 2 opens the custom screen instead of picking the row.
        CameraCustomWorkActivity custom = stack.tap(list.getChildAt(2).findViewById(R.id.a_camera_work_option_custom),
                CameraCustomWorkActivity.class);
        // Slider position 12 shows as "20s" and stores clip_length 20 in the cloud, so a slider
        // position is not a number of seconds. The cloud's re_trigger stays at the fetched 15.
        BackStack.drag(custom.findViewById(R.id.camera_custom_work_seek_clip), 12);
        answered();
        assertEquals(20, cloudCamera().get("clip_length").getAsInt());
        assertEquals(15, cloudCamera().get("re_trigger").getAsInt());
        assertEquals("20s", ((TextView) custom.findViewById(R.id.camera_custom_work_seek_text)).getText().toString());

        stack.back();
        // Picking custom after leaving the custom screen sends the edited 20 with the unchanged
        // 15.
        pick(list, 2);
        assertEquals(3, standIns.cameras.setting(GARDEN, "work_mode"));
        assertEquals(20, standIns.cameras.setting(GARDEN, "clip_length"));
        assertEquals(15, standIns.cameras.setting(GARDEN, "re_trigger"));
    }

    @Test
    public void inCustomModeTheSlidersGoStraightToTheCamera() throws Exception {
        // The data puts the camera in work mode 3 from the start, so the custom screen is opened
        // while custom mode is active.
        standIns = StandIns.start(BackStack.data(data -> BackStack.part(data, "CD00000003").addProperty("work_mode", 3)));
        stack = BackStack.home();
        ListView list = openWorkMode().findViewById(R.id.camera_work_mode_list_view);
        CameraCustomWorkActivity custom = stack.tap(list.getChildAt(2).findViewById(R.id.a_camera_work_option_custom),
                CameraCustomWorkActivity.class);
        // Trigger position 7 sends re_trigger 10 at once, with work_mode still 3.
        BackStack.drag(custom.findViewById(R.id.camera_custom_work_seek_trigger), 7);
        answered();
        assertEquals(3, standIns.cameras.setting(GARDEN, "work_mode"));
        assertEquals(10, standIns.cameras.setting(GARDEN, "re_trigger"));

        stack.back();
        custom = stack.tap(list.getChildAt(2).findViewById(R.id.a_camera_work_option_custom), CameraCustomWorkActivity.class);
        // The reopened screen shows position 7, not the 10 sent, so positions map back to the
        // slider.
        assertEquals(7, ((SeekBar) custom.findViewById(R.id.camera_custom_work_seek_trigger)).getProgress());
    }
}

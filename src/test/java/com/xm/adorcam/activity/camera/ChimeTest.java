/*
 * Tests the chime linked to the Garden doorbell: ringtone and volume sent to the camera, a name
 * sent to the cloud, the firmware upgrade from the info screen, and removal. setUp changes the
 * cloud data so the camera is a doorbell model and its chime TK00000004 has a custom ringtone and
 * one firmware on offer, then opens home and the chime list. Each test then opens the chime's
 * settings through openChime, acts on a sub-screen, and checks what the camera or the cloud
 * recorded and what the settings screen shows afterwards.
 */
package com.xm.adorcam.activity.camera;

import static com.xm.adorcam.BackStack.answered;
import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.DeviceInfoActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The chime of the Garden doorbell camera: ringtone, volume, name, info and removal. */
@RunWith(RobolectricTestRunner.class)
public class ChimeTest {
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;
    /**
     * The chime list opened in setUp; the removal test checks that it closes once its only chime
     * is gone.
     */
    private DingDongListActivity chimes;

    @Before
    public void setUp() throws Exception {
        // a doorbell model (the one whose row shows its chimes) with a chime that has a custom ringtone
        standIns = StandIns.start(BackStack.data(data -> {
            // The CM033 model is what makes the Garden row show its chimes, so tapRowIcon below
            // can find the chime icon.
            BackStack.part(data, "CD00000003").addProperty("camera_model", "CM033");
            JsonObject chime = BackStack.part(data, "TK00000004");
            // custom_music_id 5 on the chime is the value the camera later receives as custom_id.
            chime.addProperty("custom_music_id", 5);
            // A single firmware entry marked not latest, so the info screen offers an upgrade.
            chime.add("ota_list", JsonParser.parseString("[{\"model\": \"T1\", \"version\": \"2.0.1\", \"ota_type\": \"CHIME\","
                    + " \"build_date\": 1709500000000, \"latest\": false}]"));
        }));
        stack = BackStack.home();
        chimes = stack.tapRowIcon("Garden", R.id.layout_ding_dong, DingDongListActivity.class);
    }

    @After
    public void tearDown() {
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    private DingDongSettingActivity openChime() {
        RecyclerView list = chimes.findViewById(R.id.recycler_view);
        // Hall chime is the chime's name in the cloud data, and it must be listed before the first
        // row is tapped.
        assertTrue(BackStack.shows(chimes, "Hall chime"));
        return stack.tap(list.getChildAt(0), DingDongSettingActivity.class);
    }

    private static String shown(DingDongSettingActivity chime, int id) {
        return ((TextView) chime.findViewById(id)).getText().toString();
    }

    @Test
    public void theRingtoneAndVolumeReachTheCameraAndAreShownWhenTheChimeIsOpenedAgain() {
        DingDongSettingActivity chime = openChime();
        DingDongSoundActivity sound = stack.tap(chime.findViewById(R.id.layout_bell_set), DingDongSoundActivity.class);
        RecyclerView bells = sound.findViewById(R.id.recycler_view);
        // Selecting the second ringtone row sends position 2 with the chime's custom id 5.
        bells.getChildAt(1).findViewById(R.id.iv_select).performClick();
        answered();
        assertEquals(2, standIns.cameras.setting(GARDEN, "position"));
        assertEquals(5, standIns.cameras.setting(GARDEN, "custom_id"));
        stack.back();
        // The settings screen shows the bell label followed by the position number, here 2.
        assertEquals(text(R.string.text_bell) + 2, shown(chime, R.id.tv_bell_set));

        sound = stack.tap(chime.findViewById(R.id.layout_volume_set), DingDongSoundActivity.class);
        // The seek bar is dragged to 7 and the camera records volume 7, shown on the settings
        // screen as 7%.
        BackStack.drag(sound.findViewById(R.id.seek_bar), 7);
        answered();
        assertEquals(7, standIns.cameras.setting(GARDEN, "volume"));
        stack.back();
        assertEquals("7%", shown(chime, R.id.tv_volume_set));

        // Going back to the list and opening the chime again shows that both values were kept, not
        // only drawn on the old screen.
        stack.back();
        chime = openChime();
        assertEquals(text(R.string.text_bell) + 2, shown(chime, R.id.tv_bell_set));
        assertEquals("7%", shown(chime, R.id.tv_volume_set));
    }

    @Test
    public void aRenamedChimeShowsItsNameAndItsInfoItsSerialAndItsFirmwareIsUpgraded() {
        DingDongSettingActivity chime = openChime();
        DingDongNameActivity name = stack.tap(chime.findViewById(R.id.layout_name), DingDongNameActivity.class);
        ((EditText) name.findViewById(R.id.guide_change_name_et)).setText("Porch chime");
        // The success toast marks the cloud's acceptance.
        name.findViewById(R.id.guide_change_name_continue).performClick();
        StandIns.waitFor("the cloud's answer", 10000,
                () -> text(R.string.text_ding_dong_change_name_succed).equals(ShadowToast.getTextOfLatestToast()));
        // The main looper is moved on one second so posted delayed work, such as the name screen
        // closing, runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(name.isFinishing());
        stack.back();
        assertEquals("Porch chime", shown(chime, R.id.tv_device_name));
        // The cloud's state JSON holds the new name as tinkle_name.
        assertTrue(standIns.cloud.state().contains("\"tinkle_name\":\"Porch chime\""));

        // the camera passes the new firmware on to its chime, which then reports it
        DeviceInfoActivity info = stack.tap(chime.findViewById(R.id.layout_info), DeviceInfoActivity.class);
        // The info screen shows the chime's serial and its MAC address from the cloud data.
        assertTrue(BackStack.shows(info, "TK00000004"));
        assertTrue(BackStack.shows(info, "00:11:22:33:44:04"));
        // Confirming the upgrade dialog starts it; the offered firmware version is then shown,
        // followed by a progress dialog and a finished state.
        BackStack.tapDialog(info, text(R.string.dialog_upgrade_now));
        assertTrue(BackStack.shows(info, "2.0.1"));
        StandIns.waitFor("the upgrade's progress", 10000, () -> BackStack.dialogShows(info, text(R.string.dialog_background_update)));
        StandIns.waitFor("the finished upgrade", 10000, () -> BackStack.finishedUpgrade(info));
        BackStack.tapDialog(info, text(R.string.dialog_ok));
        stack.back();
        DeviceInfoActivity again = stack.tap(chime.findViewById(R.id.layout_info), DeviceInfoActivity.class);
        // A newly opened info screen reads the chime's reported firmware and shows it as the
        // latest version.
        StandIns.waitFor("the chime's latest firmware", 10000, () -> BackStack.shows(again, text(R.string.gateway_setting_latest_version)));
    }

    @Test
    public void aRemovedChimeIsClearedFromTheCameraAndTheCloud() {
        DingDongSettingActivity chime = openChime();
        // Removal asks for a confirmation, then the deleted toast names the chime.
        chime.findViewById(R.id.bt_device_remove).performClick();
        BackStack.tapDialog(chime, text(R.string.dialog_delete));
        StandIns.waitFor("the removal", 10000,
                () -> String.format(text(R.string.text_ding_dong_deleted), "Hall chime").equals(ShadowToast.getTextOfLatestToast()));
        // The camera receives the chime's serial as tinkle_sn, and the cloud's device list no
        // longer mentions it.
        assertEquals("TK00000004", standIns.cameras.setting(GARDEN, "tinkle_sn"));
        assertFalse(JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().get("devices").toString().contains("TK00000004"));

        // One second on the main looper lets the settings screen's delayed work run before going
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        stack.back();
        // its only chime gone, the list closes too
        assertTrue(chimes.isFinishing());
    }

    @Test
    public void aNameTheCloudRefusesLeavesTheNameScreenOpenWithTheCloudsReason() {
        DingDongSettingActivity chime = openChime();
        DingDongNameActivity name = stack.tap(chime.findViewById(R.id.layout_name), DingDongNameActivity.class);
        ((EditText) name.findViewById(R.id.guide_change_name_et)).setText("   ");
        name.findViewById(R.id.guide_change_name_continue).performClick();
        // A name of only spaces is still sent; the cloud refuses it, and its own reason is shown
        // as the toast.
        answered();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("name empty", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the name screen open.
        assertFalse(name.isFinishing());
    }
}

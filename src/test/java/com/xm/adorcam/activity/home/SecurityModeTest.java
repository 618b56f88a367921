/*
 * Robolectric tests of the security tab: choosing a scene mode for the home base's camera,
 * disarming after a question, editing a mode's options, a refused camera session, and an account
 * without devices. The helpers chain together. securityTab waits for the scene modes and switches
 * to tab 2, and modeGrid taps row 0 and opens the grid screen. choose and editMode then act on a
 * grid position (0 Home, 1 Away, 2 Disarmed, per the tests' comments), and toggleAndSave flips one
 * option and saves. Each outcome is checked in three places: the settings the cameras last
 * received, the cloud's JSON state, and the app's copies in MMKV and DBUtils.
 */
package com.xm.adorcam.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.activity.device.DeviceSecurityModeActivity;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.cache.MMKVUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Switching a device's security mode and customising a mode, from home's security tab, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SecurityModeTest {
    /**
     * The home base's serial; it is passed to addCamera when the camera is set up to refuse the
     * session.
     */
    private static final String BASE_SN = "HB00000001";
    /**
     * The id under which standIns.cameras keeps the home base's last settings.
     */
    private static final String BASE_DID = "XMSA-000001-HBASE";
    /**
     * The camera's serial, which keys its cloud entry, its cached scene and its MMKV mode key.
     */
    private static final String BASE_CAMERA = "CB00000002";
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Home with the account's devices and their scene modes loaded, on the security tab. */
    private static HomeTabHostActivity securityTab(Intent homeIntent) {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, homeIntent);
        // The tab needs the scene modes in MMKV before it can show rows, so the test waits for the
        // "scene_mode" key.
        StandIns.waitFor("the scene modes", 10000, () -> MMKVUtils.getSceneMode().getString("scene_mode", null) != null);
        home.setTab(2);
        StandIns.waitFor("the security tab's rows", 5000, () -> {
            RecyclerView list = home.findViewById(R.id.tab_security_recycler_view);
            // rowMode and modeGrid read position 0's view holder, so it must exist before they
            // run.
            return list != null && list.findViewHolderForAdapterPosition(0) != null;
        });
        return home;
    }

    /** The home base's row on the security tab opens its mode grid. */
    private static GridView modeGrid(HomeTabHostActivity home) {
        RecyclerView list = home.findViewById(R.id.tab_security_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.a_security_device_item).performClick();
        // The row click only records the started intent; the test opens FragmentSettingActivity
        // from that intent itself.
        return StandIns.open(FragmentSettingActivity.class, StandIns.nextStarted(home, 5000)).findViewById(R.id.tab_security_grid_view);
    }

    private static void choose(GridView grid, int position) {
        // The id passed equals the position, and the child at that position must already be laid
        // out.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** The mode's settings screen from its row's settings button. */
    private static DeviceSecurityModeActivity editMode(GridView grid, int position) {
        // Tapping the cell's settings button opens the editor without choosing the mode.
        grid.getChildAt(position).findViewById(R.id.a_security_item_mode_setting).performClick();
        return StandIns.open(DeviceSecurityModeActivity.class, StandIns.nextStarted((Activity) grid.getContext(), 5000));
    }

    private static void toggleAndSave(DeviceSecurityModeActivity edit, int option) {
        ((View) StandIns.withText(edit.getWindow().getDecorView(), edit.getString(option)).getParent()).performClick();
        ((CommonTitleBar) edit.findViewById(R.id.security_mode_setting_title_bar)).getRightTextView().performClick();
        // The editor finishes once the save completes, so isFinishing marks the end of the save.
        StandIns.waitFor("the settings to be saved", 10000, edit::isFinishing);
    }

    private static String rowMode(HomeTabHostActivity home) {
        RecyclerView list = home.findViewById(R.id.tab_security_recycler_view);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.a_security_mode_name)).getText().toString();
    }

    private JsonObject cloudCamera() {
        return HomeUi.cloudCamera(standIns, BASE_CAMERA);
    }

    /**
     * Finds the entry in mode_list whose scene_mode matches and returns one of its 0/1 states; for
     * example, cloudState(2, "push_state") reads Away's push state. It throws if the mode is
     * missing.
     */
    private int cloudState(int mode, String state) {
        for (JsonElement m : cloudCamera().getAsJsonArray("mode_list")) {
            if (m.getAsJsonObject().get("scene_mode").getAsInt() == mode) return m.getAsJsonObject().get(state).getAsInt();
        }
        throw new AssertionError("no mode " + mode);
    }

    /** The app's copy of the camera's modes (from the cloud's scene list). */
    private static RespScene cachedScene() {
        // Searches the scene list that DBUtils caches for the entry of the base's camera.
        for (RespScene scene : DBUtils.getInstance().getScenMode().getScene_list()) {
            if (scene.getCamera_sn().equals(BASE_CAMERA)) return scene;
        }
        throw new AssertionError("no scene of " + BASE_CAMERA);
    }

    /** The camera's states in the home base's last scene command (16). */
    private JSONObject cameraScene() {
        return ((JSONArray) standIns.cameras.setting(BASE_DID, "camera_scene")).optJSONObject(0);
    }

    @Test
    public void f1ChoosingAModeTellsTheCameraAndTheCloudAndTheTabShowsIt() {
        Intent homeIntent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        HomeTabHostActivity home = securityTab(homeIntent);
        assertEquals("Home mode", rowMode(home));

        choose(modeGrid(home), 1);   // Away
        // The key is "scene_mode" plus the camera serial, and -1 means the key is absent; the test
        // waits for Away's value, 2.
        StandIns.waitFor("the app's mode", 10000, () -> MMKVUtils.getSceneMode().getInt("scene_mode" + BASE_CAMERA, -1) == 2);
        // the camera took it and told the cloud
        assertEquals(2, standIns.cameras.setting(BASE_DID, "scene_mode"));
        assertEquals(2, cloudCamera().get("scene_mode").getAsInt());
        assertEquals(true, cameraScene().opt("camera_alarm_state"));   // Away's own states, kept as they were
        // The cloud keeps states as 0/1 while the camera receives booleans.
        assertEquals(1, cloudState(2, "camera_alarm_state"));

        // a fresh start shows what the cloud keeps
        MMKVUtils.getSceneMode().clearAll();
        assertEquals("Away mode", rowMode(securityTab(homeIntent)));
    }

    @Test
    public void f2EditingTheCurrentModeTellsTheCameraAndSavesItToTheCloud() {
        GridView grid = modeGrid(securityTab(StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)));
        toggleAndSave(editMode(grid, 0), R.string.security_mode_setting_push);   // Home, the current mode
        // Editing the current mode resends mode 1 to the camera along with its new states.
        assertEquals(1, standIns.cameras.setting(BASE_DID, "scene_mode"));
        assertEquals(false, cameraScene().opt("push_state"));
        assertEquals(0, cloudState(1, "push_state"));
        // The record state was not toggled, so it keeps its value of 1.
        assertEquals(1, cloudState(1, "record_state"));
        // the app's copy is the cloud's again
        assertEquals(0, cachedScene().getMode_list().get(0).getPush_state());
    }

    @Test
    public void disarmingAsksFirstThenTurnsEverythingOff() {
        GridView grid = modeGrid(securityTab(StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)));
        choose(grid, 2);   // Disarmed
        // asked over the grid's screen (home, under it, may show its announcement at any time)
        FragmentActivity screen = (FragmentActivity) grid.getContext();
        String question = screen.getString(R.string.tab_security_close_message);
        StandIns.waitFor("the question", 2000, () -> HomeUi.dialog(screen, question) != null);
        View dialog = HomeUi.dialog(screen, question);
        // While the question is showing, nothing has reached the camera yet.
        assertNull(standIns.cameras.setting(BASE_DID, "scene_mode"));
        StandIns.withText(dialog, grid.getContext().getString(R.string.dialog_confirm)).performClick();
        // The test waits on the cloud, then checks that the camera got mode 0 with all four states
        // off.
        StandIns.waitFor("the cloud's mode", 10000, () -> cloudCamera().get("scene_mode").getAsInt() == 0);
        assertEquals(0, standIns.cameras.setting(BASE_DID, "scene_mode"));
        JSONObject states = cameraScene();
        assertEquals(BASE_CAMERA, states.opt("camera_sn"));
        for (String state : new String[]{"record_state", "push_state", "camera_alarm_state", "base_alarm_state"}) {
            assertEquals(state, false, states.opt(state));
        }
    }

    @Test
    public void aModeJustChosenIsTheOneTheCameraIsToldAboutWhenEdited() {
        GridView grid = modeGrid(securityTab(StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)));
        choose(grid, 1);   // Away
        // Waiting until the cache says Away makes position 1 the current mode, so the edit reaches
        // the camera.
        StandIns.waitFor("the app's copy of the modes", 10000, () -> cachedScene().getScene_mode() == 2);
        toggleAndSave(editMode(grid, 1), R.string.security_mode_setting_camera);
        assertEquals(2, standIns.cameras.setting(BASE_DID, "scene_mode"));
        assertEquals(false, cameraScene().opt("camera_alarm_state"));
        assertEquals(0, cloudState(2, "camera_alarm_state"));
    }

    @Test
    public void editingAnotherModeSavesItToTheCloudOnly() {
        GridView grid = modeGrid(securityTab(StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)));
        toggleAndSave(editMode(grid, 1), R.string.security_mode_setting_record);   // Away, while in Home
        // Only Away's record state changes in the cloud; its push state stays at 1.
        assertEquals(0, cloudState(2, "record_state"));
        assertEquals(1, cloudState(2, "push_state"));
        // A mode that is not current is never sent to the camera.
        assertNull(standIns.cameras.setting(BASE_DID, "scene_mode"));
        // Home stays the current mode, in the cloud and in the app's copy that the tab shows
        assertEquals(1, cloudCamera().get("scene_mode").getAsInt());
        assertEquals(1, cachedScene().getScene_mode());
    }

    @Test
    public void aCameraThatRefusesTheSessionKeepsItsModeAndTheTabSaysWhy() {
        GridView grid = modeGrid(securityTab(StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)));
        // Registers the base's id with a password other than the app's, so the app's session to it
        // fails.
        standIns.cameras.addCamera(BASE_DID, "another password", BASE_SN);
        choose(grid, 1);
        // The message expected for code 1 must appear on the grid's screen.
        String why = ResultCode.getP2PCodeMessage(1);
        View screen = ((Activity) grid.getContext()).getWindow().getDecorView();
        StandIns.waitFor("the error", 10000, () -> StandIns.withText(screen, why) != null);
        assertNull(standIns.cameras.setting(BASE_DID, "scene_mode"));
        assertEquals(1, cloudCamera().get("scene_mode").getAsInt());
        // Camera, cloud and MMKV all keep Home, mode 1.
        assertEquals(1, MMKVUtils.getSceneMode().getInt("scene_mode" + BASE_CAMERA, -1));
    }

    @Test
    public void withoutDevicesTheTabOffersToAddOne() {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn("nodevices@example.com", "new12345"));
        // The account has no devices, so the cached home base list ends up empty.
        StandIns.waitFor("the empty device list", 10000, () -> DBUtils.getInstance().getHomeBaseList().isEmpty());
        home.setTab(2);
        StandIns.waitFor("the add button", 5000, () -> home.findViewById(R.id.tab_security_recycler_view) != null
                && home.findViewById(R.id.tab_security_recycler_view).findViewById(R.id.f_devices_add_device) != null);
        home.findViewById(R.id.tab_security_recycler_view).findViewById(R.id.f_devices_add_device).performClick();
        // The button starts the add-device type screen.
        assertEquals(AddDeviceTypeActivity.class.getName(), StandIns.nextStarted(home, 2000).getComponent().getClassName());
    }
}

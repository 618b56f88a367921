package com.xm.adorcam.activity.device.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.utils.WifiUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Adding a battery camera with the Wi-Fi name and password in a QR code, and the mounting guide of a camera. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void aCameraThatScansTheQrCodeJoinsTheAccountUnderItsPlaceName() throws Exception {
        onWifi("HomeWifi", 2437);
        ActivityController<HomeTabHostActivity> homeScreen = screen(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        HomeTabHostActivity home = homeScreen.get();
        RecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        StandIns.waitForDevices(home, 10000);
        StandIns.waitFor("the add button", 10000, () -> {
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return home.findViewById(R.id.f_devices_add_device) != null;
        });
        home.findViewById(R.id.f_devices_add_device).performClick();
        homeScreen.pause().stop();
        AddGuideActivity guide = openGuide(StandIns.nextStarted(home, 5000));

        QRCodeFragment qr = toQrCode(guide, "s3cret pass");
        ImageView code = qr.getView().findViewById(R.id.guide_qr_code_iv);
        assertEquals(1f, guide.getWindow().getAttributes().screenBrightness, 0f);
        JSONObject scanned = new JSONObject(decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        assertEquals("HomeWifi", scanned.getString("ssid"));
        assertEquals("s3cret pass", scanned.getString("pd"));
        assertEquals(1, scanned.getInt("c"));
        qr.getView().findViewById(R.id.guide_qr_code_next_bt).performClick();

        // the data's waiting camera scans the code and takes its token; the guide checks every 5 s
        StandIns.waitFor("the place page", 10000, () -> {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            return page(guide) instanceof CameraDoorSelectorFragment;
        });
        CameraDoorSelectorFragment place = (CameraDoorSelectorFragment) page(guide);
        RecyclerView places = place.getView().findViewById(R.id.guide_door_recycler_view);
        places.measure(0, 0);
        places.layout(0, 0, 1080, 4000);
        places.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.a_guide_door_rl).performClick();
        place.getView().findViewById(R.id.guide_camera_door_next).performClick();

        StandIns.waitFor("the charging page", 10000, () -> page(guide) instanceof CameraChargingBatteryFragment);
        String name = guide.getString(R.string.guide_selector_door_front);
        assertTrue(standIns.cloud.state(), standIns.cloud.state().contains("\"camera_sn\":\"CB00000005\",\"camera_name\":\"" + name + "\""));

        page(guide).getView().findViewById(R.id.guide_charging_battery_next_bt).performClick();
        page(guide).getView().findViewById(R.id.guide_mount_camera_next_bt).performClick();
        // the new camera's signal (-48 dBm in the data)
        previewShowsTheSignal(guide, R.string.add_device_guide_preview_effect_wifi_strength_level_4);
        homeScreen.restart().start().resume();
        RecyclerView devices = home.findViewById(R.id.tab_devices_recycler_view);
        StandIns.waitFor("the camera on home", 5000, () -> StandIns.withText(devices, name) != null);
    }

    @Test
    public void theMountingGuideOfACameraEndsInItsPreview() {
        ActivityController<HomeTabHostActivity> homeScreen = screen(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        HomeTabHostActivity home = homeScreen.get();
        StandIns.waitForDevices(home, 10000);
        // the row's settings icon, as the home list opens it
        Intent intent = new Intent(home, CameraSettingsActivity.class);
        intent.putExtra("device_sn", "CD00000003");
        homeScreen.pause().stop();
        ActivityController<CameraSettingsActivity> settingsScreen = screen(CameraSettingsActivity.class, intent);
        CameraSettingsActivity settings = settingsScreen.get();
        ((View) StandIns.withText(settings.getWindow().getDecorView(), settings.getString(R.string.lb_setting_mount_guide)).getParent()).performClick();
        assertTrue(settings.isFinishing());
        settingsScreen.pause().stop().destroy();
        Intent next = StandIns.nextStarted(settings, 5000);
        assertEquals(1, next.getIntExtra("position", 0));
        AddGuideActivity guide = StandIns.open(AddGuideActivity.class, next);
        MountCameraFragment mount = (MountCameraFragment) page(guide);
        assertEquals(guide.getString(R.string.add_device_guide_mount_camera_title),
                ((CommonTitleBar) guide.findViewById(R.id.add_device_guide_title_bar)).getCenterTextView().getText().toString());
        mount.getView().findViewById(R.id.guide_mount_camera_next_bt).performClick();
        // the Garden camera's signal (-62 dBm in the data)
        previewShowsTheSignal(guide, R.string.add_device_guide_preview_effect_wifi_strength_level_3);
    }

    /** Opens a screen and keeps its controller, to take it through its lifecycle as the user leaves it. */
    static <T extends Activity> ActivityController<T> screen(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The preview connects, streams, reads the signal (P2P 2 and 100) at its level and Finish closes the guide. */
    static void previewShowsTheSignal(AddGuideActivity guide, int level) {
        PreviewEffectFragment preview = (PreviewEffectFragment) page(guide);
        StandIns.waitFor("the signal", 10000, () -> !text(preview, R.id.guide_preview_effect_wifi_signal).isEmpty());
        StandIns.waitFor("the video", 10000, () -> preview.getView().findViewById(R.id.guide_preview_load_rl).getVisibility() == View.GONE);
        assertEquals(guide.getString(level), text(preview, R.id.guide_preview_effect_wifi_signal));
        preview.getView().findViewById(R.id.guide_preview_effect_finish_bt).performClick();
        assertEquals(200, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
        // the platform then stops the finished guide, and its preview stops the stream and the speed meter's timer,
        // which would otherwise go on posting to the main thread in later tests
        guide.getSupportFragmentManager().beginTransaction().remove(preview).commitNow();
    }

    /** Opens the guide as the add-device screen does when its one tile is tapped. */
    static AddGuideActivity openGuide(Intent fromHome) {
        AddDeviceTypeActivity types = StandIns.open(AddDeviceTypeActivity.class, fromHome);
        GridView grid = types.findViewById(R.id.add_device_type_grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return StandIns.open(AddGuideActivity.class, StandIns.nextStarted(types, 5000));
    }

    /** From the Wi-Fi page to the QR code: the password, confirm, wait out the sync page's countdown. */
    static QRCodeFragment toQrCode(AddGuideActivity guide, String password) {
        WifiConfigFragment wifi = (WifiConfigFragment) page(guide);
        assertEquals("HomeWifi", text(wifi, R.id.guide_wifi_ssid_et));
        ((EditText) wifi.getView().findViewById(R.id.guide_wifi_password_et)).setText(password);
        wifi.getView().findViewById(R.id.guide_wifi_config_next).performClick();
        clickDialog(guide.getString(R.string.dialog_confirm));

        CameraSyncFragment sync = (CameraSyncFragment) page(guide);
        View next = sync.getView().findViewById(R.id.guide_add_camera_sync_bt);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(next.isClickable());
        next.performClick();

        QRCodeFragment qr = (QRCodeFragment) page(guide);
        ImageView code = qr.getView().findViewById(R.id.guide_qr_code_iv);
        StandIns.waitFor("the QR code", 5000, () -> code.getVisibility() == View.VISIBLE);
        return qr;
    }

    static GuideBase page(AddGuideActivity guide) {
        ShadowLooper.idleMainLooper();
        return guide.fragmentAdapter.getList().get(((ViewPager) guide.findViewById(R.id.add_device_guide_view_pager)).getCurrentItem());
    }

    static String text(GuideBase page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The phone is on this Wi-Fi network, seen at this frequency, with location on and its permission granted. */
    static void onWifi(String ssid, int frequency) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the app's Wi-Fi helper keeps the managers of the process it was made in: made anew, as in a fresh process
        try {
            java.lang.reflect.Field helper = WifiUtils.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Clicks the button with this text in the dialog on top. */
    static void clickDialog(String label) {
        ShadowLooper.idleMainLooper();
        View button = StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no \"" + label + "\" in the dialog");
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Reads the QR code as a camera would: its light modules are transparent, so over a white page with a margin. The
     *  image holds the code alone, which the reader is told: without that it misses about one random token in fifty. */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth() + 40;
        int h = bitmap.getHeight() + 40;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == 0xff000000) pixels[(y + 20) * w + x + 20] = 0xff000000;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}

/*
 * Drives the add-camera guide from its Wi-Fi page up to the place page against StandIns' cloud. It
 * uses helpers shared with AddCameraTest to log in, set the phone's Wi-Fi, open the guide and
 * reach the QR page. The tests cover the Wi-Fi name and band checks, the polling after the QR
 * page's Next, a token the cloud rejects, a camera bound to another account, a place name the
 * cloud refuses, and refreshing a token request that failed. Timing comes from advancing the main
 * looper's clock, with short real sleeps between some steps.
 */
package com.xm.adorcam.activity.device.guide;

import static com.xm.adorcam.activity.device.guide.AddCameraTest.clickDialog;
import static com.xm.adorcam.activity.device.guide.AddCameraTest.onWifi;
import static com.xm.adorcam.activity.device.guide.AddCameraTest.openGuide;
import static com.xm.adorcam.activity.device.guide.AddCameraTest.page;
import static com.xm.adorcam.activity.device.guide.AddCameraTest.toQrCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.cache.MMKVUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The rules that adding a camera rests on: the Wi-Fi checks, the 5-s polling of checkBindDev, and its codes 202002 and 202005. */
@RunWith(RobolectricTestRunner.class)
public class BindRulesTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Logged in, on the Wi-Fi page of the guide, as home's "add" button and the one tile open it. */
    private AddGuideActivity guide() {
        StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // An intent straight to the type screen, so no home screen is opened.
        return openGuide(new Intent(RuntimeEnvironment.getApplication(), AddDeviceTypeActivity.class));
    }

    @Test
    public void theWifiNameMustBeGivenAndA24GHzNetworkNearby() {
        // 5180 MHz lies in the 5 GHz band, so the scan holds no 2.4 GHz network and Next first
        // warns of that.
        onWifi("HomeWifi", 5180);
        AddGuideActivity guide = guide();
        WifiConfigFragment wifi = (WifiConfigFragment) page(guide);
        View next = wifi.getView().findViewById(R.id.guide_wifi_config_next);
        EditText ssid = wifi.getView().findViewById(R.id.guide_wifi_ssid_et);

        next.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), guide.getString(R.string.dialog_wifi_no_24g)));
        // Cancel keeps the guide on the Wi-Fi page for the next checks.
        clickDialog(guide.getString(R.string.dialog_cancel));

        ssid.setText("");
        next.performClick();
        // An empty name stops at a toast, and the page stays.
        assertEquals(guide.getString(R.string.dialog_wifi_config_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(page(guide) instanceof WifiConfigFragment);

        // a network out of reach of the scan: the user may go on all the same
        ssid.setText("Cafe");
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), guide.getString(R.string.dialog_wifi_not_find)));
        // Continuing past the not-found warning and then confirming, as in the normal path,
        // reaches the sync page.
        clickDialog(guide.getString(R.string.dialog_continue));
        clickDialog(guide.getString(R.string.dialog_confirm));
        assertTrue(page(guide) instanceof CameraSyncFragment);
        // no beep heard: the help page
        page(guide).getView().findViewById(R.id.guide_add_camera_sync_beep).performClick();
        assertTrue(page(guide) instanceof NotBeepFragment);
    }

    @Test
    public void checkBindDevAsksAgainEveryFiveSecondsUntilTheCameraHasUsedTheToken() throws Exception {
        onWifi("HomeWifi", 2437);
        AddGuideActivity guide = guide();
        QRCodeFragment qr = toQrCode(guide, "pw");
        // The token is read back from the QR image, as the camera would read it.
        String token = new JSONObject(AddCameraTest.decode(qr.bitmap)).getString("t");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Before Next, nothing on the main looper is set as far as 4.5 s ahead, so no 5-s poll is
        // pending yet.
        assertTrue(main.getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 4500);
        qr.getView().findViewById(R.id.guide_qr_code_next_bt).performClick();
        // the first check finds no camera yet, and the next one is set 5 s on
        StandIns.waitFor("the first check's answer", 5000, () -> main.getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 4500);
        // The camera takes the token only after the first check, so only a later poll can find it.
        standIns.cloud.bindDevice(token, "CB00000078", 2, "B1");
        // 4900 ms of looper time reaches the poll set about 5 s on; the real sleep gives its
        // request time to answer, and the next idle runs what it posted.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The found camera first brings the connect page, and the place page follows after more
        // looper time.
        assertTrue(page(guide) instanceof CameraConnectFragment);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        StandIns.waitFor("the place page", 5000, () -> page(guide) instanceof CameraDoorSelectorFragment);
        // The guide now holds the serial the cloud bound.
        assertEquals("CB00000078", guide.getDeviceInfo().getDeviceSn());

        // a name of the user's own: "customize", type it, back to the list and on
        CameraDoorSelectorFragment place = (CameraDoorSelectorFragment) page(guide);
        customizePlace(place);
        ChangeNameFragment own = (ChangeNameFragment) page(guide);
        ((EditText) own.getView().findViewById(R.id.guide_change_name_et)).setText("Shed");
        own.getView().findViewById(R.id.guide_change_name_continue).performClick();
        assertTrue(page(guide) instanceof CameraDoorSelectorFragment);
        // Next on the place page sends the chosen name to the cloud, as the state check below
        // shows.
        place.getView().findViewById(R.id.guide_camera_door_next).performClick();
        StandIns.waitFor("the charging page", 10000, () -> page(guide) instanceof CameraChargingBatteryFragment);
        assertTrue(standIns.cloud.state().contains("\"camera_sn\":\"CB00000078\",\"camera_name\":\"Shed\""));
    }

    @Test
    public void aTokenTheCloudNoLongerKnowsStopsTheBinding() {
        onWifi("HomeWifi", 2437);
        AddGuideActivity guide = guide();
        QRCodeFragment qr = toQrCode(guide, "pw");
        // as after ten minutes on the QR page: the cloud has let the token expire (202002)
        qr.bindToken = "0000000000000000";
        qr.getView().findViewById(R.id.guide_qr_code_next_bt).performClick();
        String stopped = ResultCode.getCodeMessage(202002);
        StandIns.waitFor("the stop message", 5000, () -> ShadowDialog.getLatestDialog() != null
                && StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), stopped) != null);
        // Exit on the stop message closes the guide.
        clickDialog(guide.getString(R.string.dialog_exit));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aCameraOfAnotherAccountEndsInTheBindErrorOnceTheProgressIsFull() throws Exception {
        onWifi("HomeWifi", 2437);
        AddGuideActivity guide = guide();
        QRCodeFragment qr = toQrCode(guide, "pw");
        // the chime owner's camera scans this account's code (202005)
        standIns.cloud.bindDevice(new JSONObject(AddCameraTest.decode(qr.bitmap)).getString("t"), "CM00000006", 2, "CM033");
        qr.getView().findViewById(R.id.guide_qr_code_next_bt).performClick();
        String failed = guide.getString(R.string.add_device_guide_camera_init_fail);
        // Fifty seconds of looper time, one second at a time with a 20 ms real pause, and through
        // the first 44 no bind-error dialog may show.
        for (int second = 0; second < 50; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
            assertFalse("the error before the progress is full", second < 44 && ShadowDialog.getLatestDialog() != null
                    && StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed) != null);
        }
        // The error comes after that, with the guide still on the connect page.
        StandIns.waitFor("the bind error", 5000, () -> StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed) != null);
        assertTrue(page(guide) instanceof CameraConnectFragment);
        // The cloud keeps the camera with its other owner.
        assertTrue(standIns.cloud.state().contains("\"owner\":\"chime@example.com\",\"device_sn\":\"CM00000006\""));
        // OK on the error closes the guide.
        clickDialog(guide.getString(R.string.dialog_ok));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aPlaceNameTheCloudRefusesKeepsThePlacePage() throws Exception {
        onWifi("HomeWifi", 2437);
        AddGuideActivity guide = guide();
        QRCodeFragment qr = toQrCode(guide, "pw");
        standIns.cloud.bindDevice(new JSONObject(AddCameraTest.decode(qr.bitmap)).getString("t"), "CB00000078", 2, "B1");
        qr.getView().findViewById(R.id.guide_qr_code_next_bt).performClick();
        StandIns.waitFor("the place page", 10000, () -> {
            // Each check moves the looper 1 s on, so the 5-s polls fall due during the wait.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return page(guide) instanceof CameraDoorSelectorFragment;
        });
        CameraDoorSelectorFragment place = (CameraDoorSelectorFragment) page(guide);
        customizePlace(place);
        // a name of spaces only: the app takes it, the cloud refuses it (201006)
        ChangeNameFragment own = (ChangeNameFragment) page(guide);
        ((EditText) own.getView().findViewById(R.id.guide_change_name_et)).setText("   ");
        own.getView().findViewById(R.id.guide_change_name_continue).performClick();
        View next = place.getView().findViewById(R.id.guide_camera_door_next);
        // The place page's Next sends the spaces-only name.
        next.performClick();
        String refused = guide.getString(R.string.dialog_change_name_error);
        StandIns.waitFor("the rename error", 5000, () -> ShadowDialog.getLatestDialog() != null
                && StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused) != null);
        // The refusal shows a dialog and leaves the guide on the place page with Next clickable
        // again.
        assertTrue(page(guide) instanceof CameraDoorSelectorFragment);
        assertTrue(next.isClickable());
    }

    @Test
    public void refreshAsksAgainForATokenThatCouldNotBeHad() {
        onWifi("HomeWifi", 2437);
        AddGuideActivity guide = guide();
        WifiConfigFragment wifi = (WifiConfigFragment) page(guide);
        ((EditText) wifi.getView().findViewById(R.id.guide_wifi_password_et)).setText("pw");
        wifi.getView().findViewById(R.id.guide_wifi_config_next).performClick();
        clickDialog(guide.getString(R.string.dialog_confirm));
        CameraSyncFragment sync = (CameraSyncFragment) page(guide);
        // Two seconds of looper time end the sync page's countdown so its button can be tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the cloud out of reach while the QR page asks for its token
        String url = MMKVUtils.getUserInstant().decodeString("request_url", "");
        // Saves the real request address, then points requests at port 1 on the local host so the
        // token request fails.
        MMKVUtils.getUserInstant().encode("request_url", "http://127.0.0.1:1/v1/app");
        sync.getView().findViewById(R.id.guide_add_camera_sync_bt).performClick();
        QRCodeFragment qr = (QRCodeFragment) page(guide);
        View refresh = qr.getView().findViewById(R.id.guide_qr_code_refresh);
        // Refresh is enabled once the token request has failed.
        StandIns.waitFor("the failed token request", 5000, refresh::isEnabled);
        // The address goes back before Refresh, so the second request reaches the cloud and the
        // code shows.
        MMKVUtils.getUserInstant().encode("request_url", url);
        refresh.performClick();
        View code = qr.getView().findViewById(R.id.guide_qr_code_iv);
        StandIns.waitFor("the QR code", 5000, () -> code.getVisibility() == View.VISIBLE);
    }

    /** Taps the place list's last row, "customize", which opens the page for a name of the user's own. */
    private static void customizePlace(CameraDoorSelectorFragment place) {
        RecyclerView places = place.getView().findViewById(R.id.guide_door_recycler_view);
        // Measuring and laying the list out at 1080 by 4000 creates its row holders; without a
        // layout the lookup below finds no holder.
        places.measure(0, 0);
        places.layout(0, 0, 1080, 4000);
        places.findViewHolderForAdapterPosition(places.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.a_guide_door_rl).performClick();
    }
}

/*
 * Walks from the home list through the Garden camera's settings to the Wi-Fi page and sends a new
 * network name and password. It checks what the camera recorded and that the settings page
 * underneath finishes too. configure confirms twice: once to send, and once to accept the camera's
 * reset-Wi-Fi message, after which the Wi-Fi page must be finishing.
 */
package com.xm.adorcam.activity.device;

import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving the Garden camera to another Wi-Fi network. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        // stack is set only inside the test, so it may be null if the test failed earlier;
        // standIns stops either way.
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /** Types the network and its password, confirms, and confirms the camera's answer. */
    static void configure(WIFiSetupActivity wifi, String ssid, String password) {
        ((EditText) wifi.findViewById(R.id.guide_wifi_ssid_et)).setText(ssid);
        ((EditText) wifi.findViewById(R.id.guide_wifi_password_et)).setText(password);
        wifi.findViewById(R.id.guide_wifi_config_next).performClick();
        BackStack.tapDialog(wifi, text(R.string.dialog_confirm));
        // The second dialog appears only after the camera answers, so the test waits for its
        // message before tapping.
        StandIns.waitFor("the camera's answer", 10000, () -> BackStack.dialogShows(wifi, text(R.string.reset_wifi_message)));
        BackStack.tapDialog(wifi, text(R.string.dialog_confirm));
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void theNewNetworkReachesTheCameraAndTheSettingsPageCloses() {
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        WIFiSetupActivity wifi = stack.tap(settings.findViewById(R.id.gateway_setting_connect_network_rl), WIFiSetupActivity.class);
        configure(wifi, "Garage", "garage-pass");
        assertEquals("Garage", standIns.cameras.setting(GARDEN, "ssid"));
        assertEquals("garage-pass", standIns.cameras.setting(GARDEN, "pwd"));
        // Alongside ssid and pwd, the camera records mode 3.
        assertEquals(3, standIns.cameras.setting(GARDEN, "mode"));

        // back() returns the activity under the Wi-Fi page, the settings page, which is already
        // finishing.
        Activity under = stack.back();
        assertTrue(under.isFinishing());
    }
}

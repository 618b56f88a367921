/*
 * Opens the Garden camera's storage screen from the home list through its settings. It checks the
 * card sizes shown, that clear and format reach the camera, and that formatting without a card
 * shows the camera's error instead of the success toast. Each test starts StandIns and the home
 * back stack afresh. The camera record from standIns.cameras is read directly to check what a
 * format changed.
 */
package com.xm.adorcam.activity.device;

import static com.xm.adorcam.BackStack.answered;
import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.utils.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

/** The Garden camera's SD card, as the cloud and the camera report it; format and clear. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;
    private CameraStandIn.Camera camera;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        camera = standIns.cameras.camera(GARDEN);
        stack = BackStack.home();
    }

    @After
    public void tearDown() {
        try {
            // The stack closes before StandIns stops, and the finally makes the stop happen even
            // if closing throws.
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    private LocalStorageActivity open() {
        // Every open starts from the home row, so a second call needs the stack back at home
        // first.
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        return stack.tap(settings.findViewById(R.id.device_setting_video_storage_rl), LocalStorageActivity.class);
    }

    private static String shown(LocalStorageActivity storage, int id) {
        return ((TextView) storage.findViewById(id)).getText().toString();
    }

    @Test
    public void aFormattedCardIsEmptyWhenTheScreenOpensAgain() {
        LocalStorageActivity storage = open();
        // The cloud's figures show first; the wait ends once the clips size reads 0.49GB, and only
        // then is the total checked.
        StandIns.waitFor("the card's size", 10000, () -> shown(storage, R.id.local_storage_clips).equals("0.49GB"));
        assertEquals("58.59GB", shown(storage, R.id.local_storage_total));

        storage.onLocalStorageClear(null);
        answered();
        // Once the answer is in, the camera has recorded option 1 for the clear.
        assertEquals(1, standIns.cameras.setting(GARDEN, "option"));

        storage.onLocalStorageFormat(null);
        // Format goes through a confirm dialog before its request.
        BackStack.tapDialog(storage, text(R.string.dialog_confirm));
        answered();
        assertEquals(text(R.string.format_success_string), ShadowToast.getTextOfLatestToast());
        // The camera record itself is emptied, with no used space and no recordings.
        assertEquals(0, camera.sdUsed);
        assertTrue(camera.records.isEmpty());

        // Two backs leave storage and then settings, so open() starts again from the home row.
        stack.back();
        stack.back();
        LocalStorageActivity again = open();
        // the camera's own report comes after the cloud's
        StandIns.waitFor("the card's size from the camera", 10000, () -> shown(again, R.id.local_storage_clips).equals("0.00GB"));
        // After the format, the available space equals the total seen before, 58.59GB.
        assertEquals("58.59GB", shown(again, R.id.local_storage_available));
    }

    @Test
    public void formattingWithoutACardShowsTheCamerasError() {
        // The card is taken out before the screen opens.
        camera.sdCard = false;
        LocalStorageActivity storage = open();
        // the camera's own report (no card) comes after the cloud's; its session ends before the next
        StandIns.waitFor("the camera's report", 10000, () -> shown(storage, R.id.local_storage_total).equals("0.00GB"));
        storage.onLocalStorageFormat(null);
        BackStack.tapDialog(storage, text(R.string.dialog_confirm));
        StandIns.waitFor("the camera's error", 10000, () -> BackStack.shows(storage, ResultCode.getP2PCodeMessage(18)));
        // No toast at all in this test, because the error shows in place of the success toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

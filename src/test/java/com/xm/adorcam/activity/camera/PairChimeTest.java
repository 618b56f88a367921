/*
 * Follows chime pairing from the chime icon on home through the list, tips, binding and name
 * screens, and checks the result in the cloud state and back on home. No BackStack is used: each
 * screen is built with StandIns.open from the intent the previous one started. So the test pauses,
 * stops and later restarts home itself, and passes each result back with receiveResult, innermost
 * screen first. The second test opens the binding screen directly with no chime waiting. It steps
 * the main looper a second at a time to the countdown's end, then retries and expects a new token
 * on the camera.
 */
package com.xm.adorcam.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Pairing a chime with a camera, from the chime icon of the camera's row on home. */
@RunWith(RobolectricTestRunner.class)
public class PairChimeTest {
    /**
     * Account used by StandIns.logIn to build home's launch intent in both tests.
     */
    static final String OWNER = "chime@example.com";
    /**
     * Serial handed to the binding screen as device_sn in the second test.
     */
    static final String CAMERA = "CM00000006";
    /**
     * Device id under which the token sent to the camera is read back.
     */
    static final String CAMERA_DID = "XMSA-000006-CMPOR";
    private StandIns standIns;

    @After
    public void tearDown() {
        // Only standIns needs stopping here, since this class builds activities without a
        // BackStack.
        standIns.stop();
    }

    @Test
    public void aChimePressedWhileTheCameraListensJoinsItUnderItsName() throws Exception {
        standIns = StandIns.start();
        // setup() takes home through create, start and resume with the intent from StandIns.logIn.
        ActivityController<HomeTabHostActivity> homeScreen = Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(OWNER, "chime1234")).setup();
        HomeTabHostActivity home = homeScreen.get();
        // The icon is polled for up to 10 s rather than expected at once, since home fills in its
        // rows after loading.
        StandIns.waitFor("the chime icon", 10000, () -> home.findViewById(R.id.layout_ding_dong) != null);
        home.findViewById(R.id.layout_ding_dong).performClick();
        DingDongListActivity list = StandIns.open(DingDongListActivity.class, StandIns.nextStarted(home, 5000));
        // Home is paused and stopped by hand, as it would be under another screen. It is brought
        // back with restart() further down.
        homeScreen.pause().stop();
        ((CommonTitleBar) list.findViewById(R.id.camera_motion_title_bar)).getRightImageButton().performClick();
        DingDongTipsActivity tips = StandIns.open(DingDongTipsActivity.class, StandIns.nextStarted(list, 5000));
        tips.findViewById(R.id.tv_next).performClick();
        Intent bindingIntent = StandIns.nextStarted(tips, 5000);
        DingDongBindingActivity binding = StandIns.open(DingDongBindingActivity.class, bindingIntent);

        // the camera gets the token over P2P (381) and listens; the data's waiting chime is pressed and the camera reports it
        TextView countdown = binding.findViewById(R.id.tv_time);
        StandIns.waitFor("the countdown", 5000, () -> countdown.getText().length() > 0);
        // Once the countdown shows, three seconds of simulated main-looper time pass. By then
        // binding must have started the name screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent nameIntent = StandIns.nextStarted(binding, 5000);
        // The serial passed on is the chime's, TK00000008, not the camera's.
        assertEquals("TK00000008", nameIntent.getStringExtra("device_sn"));
        DingDongNameActivity name = StandIns.open(DingDongNameActivity.class, nameIntent);
        ((EditText) name.findViewById(R.id.guide_change_name_et)).setText("Hall");
        name.findViewById(R.id.guide_change_name_continue).performClick();
        // The result code is polled because it is only set once the save has answered. The cloud
        // state must then hold the chime's serial and the name "Hall" in one fragment, and the
        // whole state is the failure message.
        StandIns.waitFor("the name saved", 5000, () -> shadowOf(name).getResultCode() == Activity.RESULT_OK);
        assertTrue(standIns.cloud.state(), standIns.cloud.state().contains("\"tinkle_sn\":\"TK00000008\",\"tinkle_name\":\"Hall\""));

        // each screen hands the result back to the one that opened it; the list closes and home reloads
        shadowOf(binding).receiveResult(nameIntent, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        shadowOf(tips).receiveResult(bindingIntent, shadowOf(binding).getResultCode(), shadowOf(binding).getResultIntent());
        // The list finishes on receiving the tips screen's result.
        shadowOf(list).receiveResult(new Intent(list, DingDongTipsActivity.class), shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        assertTrue(list.isFinishing());
        // Restarting home must make its chime count text, formatted for 1, appear within 5 s.
        homeScreen.restart().start().resume();
        String one = home.getString(R.string.text_ding_dong_bind_num, 1);
        StandIns.waitFor("the chime on home", 5000, () -> one.contentEquals(((TextView) home.findViewById(R.id.tv_ding_dong)).getText()));
    }

    @Test
    public void withNoChimePressedInAMinuteTheBindingOffersToTryAgainWithANewToken() throws Exception {
        // With chime_queue removed from the data, no chime is waiting to be pressed during
        // binding.
        standIns = StandIns.start(BackStack.data(data -> data.remove("chime_queue")));
        ActivityController<HomeTabHostActivity> homeScreen = Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(OWNER, "chime1234")).setup();
        StandIns.waitFor("the chime icon", 10000, () -> homeScreen.get().findViewById(R.id.layout_ding_dong) != null);
        homeScreen.pause().stop();
        // as the chime tips page opens it
        Intent intent = new Intent(homeScreen.get(), DingDongBindingActivity.class);
        intent.putExtra("device_sn", CAMERA);
        DingDongBindingActivity binding = StandIns.open(DingDongBindingActivity.class, intent);
        StandIns.waitFor("the token on the camera", 10000, () -> standIns.cameras.setting(CAMERA_DID, "token") != null);
        // The first token is kept to compare with the one sent after the retry.
        Object first = standIns.cameras.setting(CAMERA_DID, "token");
        TextView countdown = binding.findViewById(R.id.tv_time);
        StandIns.waitFor("the countdown", 5000, () -> countdown.getText().length() > 0);
        // Seconds 1 to 59 each advance one simulated second, with a 10 ms real sleep that gives
        // work off the main thread a chance to post back. Throughout, the binding layout must stay
        // visible.
        for (int second = 1; second < 60; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
            assertEquals(View.VISIBLE, binding.findViewById(R.id.layout_binding).getVisibility());
        }
        // The sixtieth second ends the wait: the error layout shows and the binding layout is
        // gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, binding.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.GONE, binding.findViewById(R.id.layout_binding).getVisibility());
        // Drains every activity binding started. Each must have no component, so no explicit
        // screen such as the name screen was opened during the timeout.
        for (Intent started; (started = shadowOf(binding).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }

        binding.findViewById(R.id.tv_retry).performClick();
        // Retry must put a token on the camera that differs from the first within 10 s.
        StandIns.waitFor("a new token on the camera", 10000, () -> !first.equals(standIns.cameras.setting(CAMERA_DID, "token")));
    }
}

/*
 * Drives the app's Firebase messaging service the way the platform would: Robolectric builds the
 * service around an intent for a new token or an incoming message. The tests then check what
 * follows. A token reaches the cloud's push registration when a user is logged in and is not sent
 * without a session. A message with a notification body posts a notification whose tap intent
 * opens the camera's live view, or a web page for push 116. A data-only message posts nothing. The
 * last tests send PushMessageReceiver.RECEIVE_MESSAGE as a broadcast and read the next activity
 * the application started.
 */
package com.xm.adorcam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.activity.view.LiveViewActivity;
import com.xm.adorcam.utils.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** FCM hands the app its token and push messages; a message's notification opens the camera. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Created in setUp for every test and stopped in tearDown; registered() reads the cloud's
     * recorded requests through it.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test even when an assertion has failed, so the StandIns
        // started in setUp are always stopped.
        standIns.stop();
    }

    /** What FCM does: starts the app's messaging service with the event in an intent. */
    private static void deliver(Intent event) {
        // Runs the service's whole lifecycle on the test thread: create, one startCommand with
        // flags 0 and start id 1, then destroy. When deliver returns, the intent has been handed
        // to the service, but any request the service sends from another thread may still be
        // running. That is why the token checks poll or sleep.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1).destroy();
    }

    private static void newToken(String token) {
        // The new token goes in the "token" extra of an ACTION_NEW_TOKEN intent, which is where
        // FirebaseMessagingService reads it from.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
    }

    /** A message as FCM sends it: a notification body (optional) and the data key "payload". */
    private static void message(String body, String payload) {
        // The "payload" extra becomes a data entry of the message. The gcm.notification.body key
        // is added only when a body is given, which gives the message a notification part. Passing
        // null gives a data-only message, as the second test does.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("payload", payload);
        if (body != null) event.putExtra("gcm.notification.body", body);
        deliver(event);
    }

    private static Notification latestNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification the shadow NotificationManager has recorded, or null when
        // none has been posted. The tests read it when at most one notification exists, so first
        // and latest are the same.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    private static int notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications the shadow manager holds. The second test uses it to show that
        // a data-only message posts none and the announcement posts exactly one.
        return shadowOf(manager).size();
    }

    /** The push registrations the cloud has received with this id. */
    private int registered(String registerId) {
        int n = 0;
        // The cloud's state is a JSON object whose "received" array has one object per request,
        // with its path and body fields. The loop counts /user/push/register calls carrying this
        // register_id, and each match must also say push_type FCM or the test fails here. For
        // example, a token sent once gives 1, so waiting for exactly 1 also catches a second
        // registration.
        for (JsonElement e : JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("received")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("path").getAsString().equals("/user/push/register") && registerId.equals(r.get("register_id").getAsString())) {
                assertEquals("FCM", r.get("push_type").getAsString());
                n++;
            }
        }
        return n;
    }

    @Test
    public void aNewTokenIsRegisteredAndAnAlertOpensItsCamerasLiveView() {
        // Logs in before the token arrives; the second test shows that without a session a new
        // token is never sent to the cloud.
        StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        // the alert's camera is looked up in the device list that home stores
        StandIns.waitFor("the stored devices", 10000, () -> DBUtils.getInstance().getDeviceInfo("CB00000002") != null);
        newToken("fcm-token-2");
        // Polls for up to 5 seconds because the registration request leaves the service
        // asynchronously.
        StandIns.waitFor("the token at the cloud", 5000, () -> registered("fcm-token-2") == 1);

        // The payload names camera CB00000002, stored by home above, with push 1. Its title
        // becomes the notification's title, and the notification body becomes its text.
        message("Motion detected", "{\"push\":1,\"camera_sn\":\"CB00000002\",\"title\":\"Front door\"}");
        Notification notification = latestNotification();
        assertEquals("Front door", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion detected", notification.extras.getString(Notification.EXTRA_TEXT));

        // the tap
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LiveViewActivity.class.getName(), tap.getComponent().getClassName());
        // Opening LiveViewActivity with exactly the tap's intent checks that the intent carries
        // enough for the screen to stay open and show the camera's title.
        LiveViewActivity live = StandIns.open(LiveViewActivity.class, tap);
        assertFalse(live.isFinishing());
        CommonTitleBar titleBar = live.findViewById(R.id.live_view_title_bar);
        assertEquals("Front door", titleBar.getCenterTextView().getText().toString());
    }

    @Test
    public void withoutASessionOrANotificationNothingHappensAndOtherPushesOpenTheirPages() throws Exception {
        // no one logged in: the token is not sent
        newToken("fcm-token-3");
        // There is nothing to poll for when the token must stay unsent, so the test waits a fixed
        // 300 ms and then expects no registration.
        Thread.sleep(300);
        assertEquals(0, registered("fcm-token-3"));

        // a data-only message is not shown
        message(null, "{\"push\":1,\"camera_sn\":\"CB00000002\",\"title\":\"Front door\"}");
        assertEquals(0, notifications());

        // push 116 is an announcement: the tap opens its page
        message("A new feature", "{\"push\":116,\"url\":\"https://example.com/news\",\"title\":\"News\"}");
        Intent tap = shadowOf(latestNotification().contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.com/news", tap.getStringExtra("url"));
        assertEquals("News", tap.getStringExtra("title"));
        // The data-only message above posted nothing, so this count of 1 is the announcement
        // alone.
        assertTrue(notifications() == 1);

        // the Xiaomi receiver (not used while BuildConfig.isFcmPush) is registered and opens the camera on a tap too
        Bundle extra = new Bundle();
        extra.putString("payload", "{\"push\":1,\"camera_sn\":\"CB00000002\"}");
        // The receiver is reached through a broadcast rather than a direct call, which also checks
        // that it is registered for RECEIVE_MESSAGE. "notified" is set to true, and the payload
        // rides in the "extra" bundle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.RECEIVE_MESSAGE)
                .putExtra("notified", true).putExtra("extra", extra));
        // Broadcast receivers run on the main looper, so the looper is idled before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), opened.getComponent().getClassName());
        // The payload's camera_sn is passed on to the live view as the device_sn extra.
        assertEquals("CB00000002", opened.getStringExtra("device_sn"));
    }

    @Test
    public void aTapOnAnAnnouncementFromTheXiaomiReceiverOpensItsPage() {
        Bundle extra = new Bundle();
        extra.putString("payload", "{\"push\":116,\"url\":\"https://example.com/news\",\"title\":\"News\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.RECEIVE_MESSAGE)
                .putExtra("notified", true).putExtra("extra", extra));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Push 116 from this receiver opens WebViewActivity with the payload's url, the same
        // mapping as the Firebase path uses.
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/news", opened.getStringExtra("url"));
    }

    @Test
    public void aTapOnAXiaomiNotificationWithoutAPayloadOpensNothing() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.RECEIVE_MESSAGE)
                .putExtra("notified", true).putExtra("extra", new Bundle()));
        ShadowLooper.idleMainLooper();
        // An empty extra bundle has no payload, and no activity is started for it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

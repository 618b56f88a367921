package com.xm.adorcam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import q.rorbin.badgeview.QBadgeView;

/** After login the app follows each device's MQTT topic; what the cloud publishes there shows at home. */
@RunWith(RobolectricTestRunner.class)
public class MyMqttClientTest {
    private static final String BASE_TOPIC = "/topic/adorcam/device/HB00000001/sub";
    private static final String CAMERA_TOPIC = "/topic/adorcam/device/CD00000003/sub";

    private StandIns standIns;
    private ActivityController<HomeTabHostActivity> home;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Logs in and opens home; returns once its devices show and their topics are followed. */
    private HomeTabHostActivity openHome() {
        home = Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)).setup();
        StandIns.waitFor("the devices and their topics", 15000, () -> row("Garden") != null
                && standIns.broker.subscribed(BASE_TOPIC) && standIns.broker.subscribed(CAMERA_TOPIC));
        return home.get();
    }

    private static String message(int cmdId, String payload) {
        return "{\"result\":true,\"cmd_id\":" + cmdId + ",\"payload\":" + payload + "}";
    }

    /** The device list's row that shows this name. */
    private View row(String name) {
        RecyclerView list = home.get().findViewById(R.id.tab_devices_recycler_view);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandIns.withText(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        return null;
    }

    private boolean usbShown(String name) {
        return row(name).findViewById(R.id.a_device_camera_usb).getVisibility() == View.VISIBLE;
    }

    private static Dialog rechargeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_recharge_title) != null ? dialog : null;
    }

    /** The home base's camera (recharge option off) is plugged in or out; waits until the app has taken it in. */
    private void frontDoorUsb(boolean in) throws InterruptedException {
        standIns.broker.publish(BASE_TOPIC, message(in ? 1003005 : 1003006, "{\"camera_sn\":\"CB00000002\"}"));
        StandIns.waitFor("the stored USB state", 5000, () -> DBUtils.getInstance().getDeviceInfo("CB00000002").getUsbStatus() == (in ? 1 : 0));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCamerasUsbPowerPublishedOverMqttShowsInTheDeviceList() throws Exception {
        openHome();
        assertTrue(usbShown("Garden"));
        standIns.broker.publish(CAMERA_TOPIC, message(1003006, "{\"camera_sn\":\"CD00000003\"}"));
        StandIns.waitFor("the USB icon to go", 5000, () -> !usbShown("Garden"));
        standIns.broker.publish(CAMERA_TOPIC, message(1003005, "{\"camera_sn\":\"CD00000003\"}"));
        StandIns.waitFor("the USB icon", 5000, () -> usbShown("Garden"));

        // a camera whose recharge option is off: the app offers to turn it on while it is plugged in
        frontDoorUsb(true);
        Dialog dialog = rechargeDialog();
        assertNotNull(dialog);
        frontDoorUsb(false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRechargeDialogIsOfferedOnlyForACameraThatDoesNotRechargeAndOnceADayAfterLater() throws Exception {
        HomeTabHostActivity activity = openHome();
        // the garden camera recharges (charge_mode 1)
        standIns.broker.publish(CAMERA_TOPIC, message(1003006, "{\"camera_sn\":\"CD00000003\"}"));
        StandIns.waitFor("the USB icon to go", 5000, () -> !usbShown("Garden"));
        standIns.broker.publish(CAMERA_TOPIC, message(1003005, "{\"camera_sn\":\"CD00000003\"}"));
        StandIns.waitFor("the USB icon", 5000, () -> usbShown("Garden"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(rechargeDialog());

        // "turn on" opens the camera's settings, which switch the option on
        frontDoorUsb(true);
        rechargeDialog().findViewById(R.id.dialog_recharge_set).performClick();
        Intent settings = StandIns.nextStarted(activity, 5000);
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("CB00000002", settings.getStringExtra("device_sn"));
        assertTrue(settings.getBooleanExtra("mode", false));

        // "not now" keeps it quiet for the rest of the day
        frontDoorUsb(false);
        frontDoorUsb(true);
        rechargeDialog().findViewById(R.id.dialog_recharge_later).performClick();
        assertNull(rechargeDialog());
        frontDoorUsb(false);
        frontDoorUsb(true);
        assertNull(rechargeDialog());
    }

    @Test
    public void afterTheBrokerDropsTheConnectionTheDevicesTopicsAreFollowedAgain() throws Exception {
        openHome();
        // the broker restarts: the app's connection and every subscription end
        int port = standIns.broker.port();
        // paho keeps its reconnect delay in one static field that the dead clients of earlier tests keep doubling
        ReflectionHelpers.setStaticField(MqttAsyncClient.class, "reconnectDelay", 1000);
        standIns.broker.stop();
        standIns.broker.start(port);
        StandIns.waitFor("the topics followed again", 20000, () -> standIns.broker.subscribed(BASE_TOPIC)
                && standIns.broker.subscribed(CAMERA_TOPIC));
        standIns.broker.publish(CAMERA_TOPIC, message(1003006, "{\"camera_sn\":\"CD00000003\"}"));
        StandIns.waitFor("the USB icon to go", 5000, () -> !usbShown("Garden"));
    }

    /** Records what MyMqttClient posts on the bus. */
    public static class Bus {
        final List<ABusBase> posted = new ArrayList<>();

        @Subscribe
        public void onBus(ABusBase bus) {
            synchronized (posted) {
                posted.add(bus);
            }
        }

        ABusBase find(String type) {
            synchronized (posted) {
                for (ABusBase bus : posted) if (type.equals(bus.getType())) return bus;
            }
            return null;
        }
    }

    @Test
    public void newEventsSdCardReportsAndFirmwareNewsReachTheirListeners() {
        HomeTabHostActivity activity = openHome();
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        try {
            // the user is on another screen when a camera records a new event: back home, the events tab has a dot
            activity.onUserMenuGuests(null);
            home.pause().stop();
            standIns.broker.publish(BASE_TOPIC, message(1003007, "{\"camera_sn\":\"CB00000002\",\"event_num\":3}"));
            StandIns.waitFor("the new event", 5000, () -> bus.find("new_event") != null);
            home.restart().start().resume();
            QBadgeView badge = ReflectionHelpers.getField(activity, "mBadgeView");
            assertEquals(-1, badge.getBadgeNumber());

            // an SD card report updates the stored device and goes to the storage screen
            standIns.broker.publish(BASE_TOPIC, message(1003004,
                    "{\"device_sn\":\"HB00000001\",\"card_state\":2,\"used\":100,\"free\":200,\"total\":300}"));
            StandIns.waitFor("the SD card report", 5000, () -> bus.find("sd_card_info") != null);
            assertEquals(2, DBUtils.getInstance().getDeviceInfo("HB00000001").getCardState());
            assertEquals(300, DBUtils.getInstance().getDeviceInfo("HB00000001").getCardTotal());

            // a firmware upgrade's progress goes to the device information screen as it came
            standIns.broker.publish(CAMERA_TOPIC, message(103001, "{\"camera_sn\":\"CD00000003\",\"progress\":40}"));
            StandIns.waitFor("the firmware news", 5000, () -> bus.find("bus_mqtt_camera_update") != null);
            assertTrue(bus.find("bus_mqtt_camera_update").getTag().toString().contains("CD00000003"));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
    }
}

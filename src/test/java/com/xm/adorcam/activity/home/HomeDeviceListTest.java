package com.xm.adorcam.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B1-B5, B9, I2: the device list on home, from login, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeDeviceListTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Logs in and opens home as the login screen does; waits until the list shows rows. */
    static HomeTabHostActivity openHome(String email, String password, int rows) {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(email, password));
        SwipeRecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        StandIns.waitFor(rows + " device rows", 10000, () -> list.getOriginAdapter() != null && list.getOriginAdapter().getItemCount() == rows);
        return home;
    }

    /** The row of the list that shows this text. */
    static View row(HomeTabHostActivity home, String text) {
        RecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void b1_everyDeviceOfTheAccountShowsWithItsState() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);

        assertNotNull("home base row", row(home, "Home base"));
        View frontDoor = row(home, "Front door");
        View garden = row(home, "Garden");
        assertNotNull("the home base's camera", frontDoor);
        assertNotNull("the standalone camera", garden);

        assertEquals(R.drawable.icon_battery_5, drawable(frontDoor, R.id.a_device_camera_battery));
        assertEquals(R.drawable.icon_battery_1, drawable(garden, R.id.a_device_camera_battery));
        assertEquals(R.drawable.icon_wifi_3, drawable(frontDoor, R.id.a_device_camera_wifi));
        assertEquals("70%", ((TextView) frontDoor.findViewById(R.id.a_device_camera_wifi_single)).getText().toString());
        assertEquals("56%", ((TextView) garden.findViewById(R.id.a_device_camera_wifi_single)).getText().toString());
        assertEquals(View.GONE, frontDoor.findViewById(R.id.a_device_camera_usb).getVisibility());
        assertEquals(View.VISIBLE, garden.findViewById(R.id.a_device_camera_usb).getVisibility());
        assertEquals(R.drawable.icon_camera_alarm_open, drawable(garden, R.id.a_device_camera_alarm));
    }
}

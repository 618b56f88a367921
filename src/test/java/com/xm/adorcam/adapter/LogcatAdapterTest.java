/*
 * Fills XMLog's three parallel static lists with two entries and reads the rows LogcatAdapter
 * builds for them, checking head, text and the red title of the error entry. The plain platform
 * Application is used instead of the one in the manifest.
 */
package com.xm.adorcam.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.sdk.log.XMLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The log list of the debug dialog shows each entry's head and text, errors in red. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogcatAdapterTest {

    @After
    public void tearDown() {
        // The lists are static, so they are emptied after each test to keep entries from reaching
        // other tests.
        XMLog.cleanList();
    }

    @Test
    public void eachRowShowsItsHeadAndTextAndAnErrorIsRed() {
        // Entry i is made of the grade, head and description at index i of the three lists, so
        // they are filled together.
        XMLog.logGrade.add("Debug");
        XMLog.logHead.add("P2PSession");
        XMLog.logDescription.add("connected");
        XMLog.logGrade.add("Error");
        XMLog.logHead.add("P2PStreamCall");
        XMLog.logDescription.add("connect failed: -3");
        LogcatAdapter adapter = new LogcatAdapter(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View first = adapter.getView(0, null, parent);
        assertEquals("P2PSession", ((TextView) first.findViewById(R.id.logcat_title_tv)).getText().toString());
        assertEquals("connected", ((TextView) first.findViewById(R.id.logcat_msg_tv)).getText().toString());
        // The first row's view is passed back as convertView, so the checks also cover rebinding a
        // reused row.
        View second = adapter.getView(1, first, parent);
        TextView title = second.findViewById(R.id.logcat_title_tv);
        assertEquals("P2PStreamCall", title.getText().toString());
        assertEquals("connect failed: -3", ((TextView) second.findViewById(R.id.logcat_msg_tv)).getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
    }
}

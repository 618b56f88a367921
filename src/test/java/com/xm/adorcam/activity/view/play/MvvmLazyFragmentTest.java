/*
 * Checks when MvvmLazyFragment calls its create, resume and pause callbacks as a host adds a
 * fragment hidden and later shows and hides it. Probe records each callback's name in order, and
 * commitNow runs each transaction at once, so the list can be checked right after every step.
 */
package com.xm.adorcam.activity.view.play;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.xm.adorcam.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lazy fragment's callbacks (the clip player's base) as its host shows it. */
@RunWith(RobolectricTestRunner.class)
public class MvvmLazyFragmentTest {
    /**
     * The smallest subclass that works: it borrows an existing layout, needs no parameters and
     * only logs the callbacks.
     */
    public static class Probe extends MvvmLazyFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_logcat_layout;
        }

        @Override
        protected void initParams() {
        }

        @Override
        protected void onFragmentCreate() {
            calls.add("create");
        }

        @Override
        protected void onFragmentPause() {
            calls.add("pause");
        }

        @Override
        protected void onFragmentResume() {
            calls.add("resume");
        }

        @Override
        protected void onFragmentDestroy() {
            calls.add("destroy");
        }
    }

    @Test
    public void aFragmentAddedHiddenAndShownLaterIsCreatedAndResumed() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Probe probe = new Probe();
        // Adding and hiding in one transaction must call nothing.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, probe).hide(probe).commitNow();
        assertEquals(Arrays.asList(), probe.calls);
        host.getSupportFragmentManager().beginTransaction().show(probe).commitNow();
        // Hiding again pauses it but neither destroys nor creates it again.
        assertEquals(Arrays.asList("create", "resume"), probe.calls);
        host.getSupportFragmentManager().beginTransaction().hide(probe).commitNow();
        assertEquals(Arrays.asList("create", "resume", "pause"), probe.calls);
    }
}

/*
 * Shows the camera-sync instructions with an animated GIF and an optional voice prompt, and delays
 * Next with a short countdown. fetchData starts the countdown, and sendTimeNext and the handler
 * pass the remaining seconds back and forth once per second until Next is enabled. Next trims
 * later pages and appends a QRCodeFragment carrying this fragment's arguments. The beep link
 * appends a NotBeepFragment instead. The voice preference is stored under "guide_voice" and shared
 * between fetchData and the speaker toggle.
 */
package com.xm.halo.activity.device.guide;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.cache.MMKVUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CameraSyncFragment extends GuideBase {

    private View rootView;
    private ViewPager viewPager;
    Button nextBT;
    private Bundle mBundle;
    TextView title;
    private TextView textView;
    /**
     * Created in onCreateView, so fetchData and sendTimeNext need the view to exist first.
     */
    private CameraSyncFragmentHandler handler;
    private GifImageView gifImageView;
    /**
     * Seconds left on the countdown. sendTimeNext decrements it before posting each tick.
     */
    private int second;
    private ImageView speakerIm;

    /**
     * Runs on each entry to the page. It plays the voice guide if enabled and restarts the
     * countdown from scratch.
     */
    @Override
    public void fetchData() {
        title.setText(getString(R.string.add_device_guide_operation));
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
            int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(),country_code,3);
        } else {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
        }
        // Drops any pending tick so that re-entering the page does not run two countdowns at once.
        handler.removeMessages(100);
        // With second = 2, the label shows "(2s)". The first tick carries 1 and shows "(1s)", and
        // the second carries 0 and enables the button, about two seconds later.
        second=2;
        nextBT.setText(getString(R.string.add_device_guide_camera_next) + " (" + (second) + "s)");
        nextBT.setBackgroundResource(R.drawable.guide_not_next_icon);
        nextBT.setClickable(false);
        sendTimeNext();
    }

    /**
     * Appends the QR-code page after trimming any pages beyond this one, then moves the pager onto
     * it.
     */
    public void nextPager() {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        // drop the pages after the current one before appending
        if (viewPager.getCurrentItem()!=(list.size()-1)){
            while (viewPager.getCurrentItem()!=(list.size()-1)){
                list.remove(list.size()-1);
            }
        }
        QRCodeFragment qrCodeFragment = new QRCodeFragment();
        // Forwards the arguments this fragment received, when it had any.
        if (mBundle!=null){
            qrCodeFragment.setArguments(mBundle);
        }
        list.add(qrCodeFragment);
        qrCodeFragment.setViewPager(viewPager);
        qrCodeFragment.setTitleTextView(title);
        addGuideActivity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Captured on every view creation, even when the cached root view is reused.
        mBundle = this.getArguments();
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.guide_add_camera_sync, container, false);

            nextBT = rootView.findViewById(R.id.guide_add_camera_sync_bt);
            textView = rootView.findViewById(R.id.guide_add_camera_des);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });
            // The "no beep" link follows the same trimming and append pattern but adds a
            // NotBeepFragment.
            rootView.findViewById(R.id.guide_add_camera_sync_beep).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
                    ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                    if (viewPager.getCurrentItem()!=(list.size()-1)){
                        while (viewPager.getCurrentItem()!=(list.size()-1)){
                            list.remove(list.size()-1);
                        }
                    }
                    NotBeepFragment notBeepFragment = new NotBeepFragment();
                    list.add(notBeepFragment);
                    addGuideActivity.fragmentAdapter.setList(list);
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                }
            });
            gifImageView = rootView.findViewById(R.id.guide_add_camera_sync_icon);
            ((GifDrawable)gifImageView.getDrawable()).start();
            // Holds the activity only weakly. Ticks that arrive after the activity is collected
            // are ignored.
            handler = new CameraSyncFragmentHandler(getActivity());

            String s1 = getString(R.string.add_device_guide_operation_next);
            String s2 = getString(R.string.add_device_guide_operation_moving);
            String s3 = getString(R.string.add_device_guide_operation_scanning);
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            // The three instruction strings are joined with blank lines between them, and the text
            // view scrolls if they overflow.
            textView.setText(s1 + "\n"+"\n" + s2 + "\n"+"\n" + s3);
            speakerIm = rootView.findViewById(R.id.guide_speaker_im);
            speakerIm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the stored voice preference, which defaults to on. Turning it off
                    // stops playback. Turning it on restarts the guide audio with the saved
                    // country code, defaulting to 1.
                    if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
                        speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
                        MMKVUtils.getAnnounceInstant().encode("guide_voice", false);
                        MediaPlayerUtils.getInstance().stopPlayer();
                    } else {
                        MMKVUtils.getAnnounceInstant().encode("guide_voice", true);
                        speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
                        int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
                        MediaPlayerUtils.getInstance().startPlayGuide(getContext(), country_code, 3);
                    }
                }
            });
        }

        return rootView;
    }
    /**
     * An inner class, so it reaches the fragment's button and sendTimeNext directly.
     */
    class CameraSyncFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        CameraSyncFragmentHandler(Activity pActivity) {
            mActivityReference = new WeakReference<>(pActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final Activity activity = mActivityReference.get();

            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        // countdown tick: enable the button once it reaches zero
                        int time = msg.getData().getInt("time");
                        if (time<=0){
                            nextBT.setBackgroundResource(R.drawable.bt_green_selector_duf);
                            nextBT.setClickable(true);
                            nextBT.setText(getString(R.string.add_device_guide_camera_next));
                        }else {
                            // A positive value updates the seconds label and schedules the next
                            // tick, so the chain continues until a tick carries 0.
                            String s = getString(R.string.add_device_guide_camera_next);
                            nextBT.setText(s + " (" + time + "s)");
                            sendTimeNext();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Decrements before posting, so each message carries the value to show one second later.
     */
    private void sendTimeNext() {

        second--;
        Message message = new Message();
        message.what = 100;
        Bundle bundle = new Bundle();
        bundle.putInt("time", second);
        message.setData(bundle);
        handler.sendMessageDelayed(message, 1000);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void cleanData() {

    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title=title;
    }

    @Override
    public void setViewPager(ViewPager pViewPager) {
        this.viewPager=pViewPager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending tick so the handler does not update the button after the view is
        // destroyed.
        handler.removeMessages(100);
    }
}

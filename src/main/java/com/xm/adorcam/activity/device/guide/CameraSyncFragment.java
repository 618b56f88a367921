/*
 * Shows the camera sync instructions with an animated image and an optional spoken guide, and
 * enables Next only after a short countdown. fetchData starts the voice and the countdown.
 * sendTimeNext and the handler then hand the remaining seconds back and forth until Next turns
 * green. Next drops any pages after this one and appends a QR code page that receives this
 * fragment's arguments, while the beep link appends a NotBeepFragment instead. The voice setting
 * is persisted under "guide_voice" and is shared by fetchData and the speaker toggle.
 */
package com.xm.adorcam.activity.device.guide;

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

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CameraSyncFragment extends GuideBase{
    TextView title;
    Button nextBT;
    private GifImageView gifImageView;
    private View rootView;
    private TextView textView;
    /**
     * Drives the Next countdown. It is created in onCreateView, so fetchData and onDestroyView
     * rely on the view having been built first.
     */
    private CameraSyncFragmentHandler handler;
    private ImageView speakerIm;
    /**
     * The arguments are kept so nextPager can forward them to the QR code page.
     */
    private Bundle mBundle;
    private ViewPager viewPager;
    /**
     * Seconds left before Next is enabled; sendTimeNext decrements it before posting each tick.
     */
    private int second;

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    @Override
    public void onResume() {
        super.onResume();
    }//onResume

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mBundle = getArguments();
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.guide_add_camera_sync, container, false);
            nextBT = rootView.findViewById(R.id.guide_add_camera_sync_bt);
            textView = rootView.findViewById(R.id.guide_add_camera_des);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });
            rootView.findViewById(R.id.guide_add_camera_sync_beep).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same trimming as nextPager: pages after the current one are removed
                    // so the no-beep page follows directly.
                    AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
                    ArrayList<GuideBase> list = rootActivity.fragmentAdapter.getList();
                    if (viewPager.getCurrentItem() != list.size() - 1) {
                        while (viewPager.getCurrentItem() != list.size() - 1) {
                            list.remove(list.size() - 1);
                        }
                    }
                    NotBeepFragment notBeepFragment = new NotBeepFragment();
                    list.add(notBeepFragment);
                    rootActivity.fragmentAdapter.setList(list);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });

            //gif动画
            gifImageView = rootView.findViewById(R.id.guide_add_camera_sync_icon);
            // Expects the layout to give this image view a GifDrawable; the animation starts as
            // soon as the view is built.
            GifDrawable gifFromResource = (GifDrawable) gifImageView.getDrawable();
            gifFromResource.start();
            handler = new CameraSyncFragmentHandler(getActivity());
            String next = getString(R.string.add_device_guide_operation_next);
            String moving = getString(R.string.add_device_guide_operation_moving);
            String scanning = getString(R.string.add_device_guide_operation_scanning);
            // A scrolling movement method lets the three joined instruction paragraphs scroll
            // inside the text view.
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            textView.setText(next + "\n\n" + moving + "\n\n" + scanning);
            //语音控制按钮
            speakerIm = rootView.findViewById(R.id.guide_speaker_im);
            speakerIm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The voice flag defaults to true when unset. Each tap flips it, persists it,
                    // and stops or restarts the guide audio to match.
                    if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
                        speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
                        MMKVUtils.getAnnounceInstant().encode("guide_voice", false);
                        MediaPlayerUtils.getInstance().stopPlayer();
                    } else {
                        MMKVUtils.getAnnounceInstant().encode("guide_voice", true);
                        speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
                        int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
                        MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 3);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void nextPager() {
        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = rootActivity.fragmentAdapter.getList();
        // Without an injected pager there is nothing to navigate, so the tap does nothing.
        if (viewPager == null) {
            return;
        }
        // For example, on index 1 of a 4-page list, indices 3 and 2 are removed, so the QR page
        // becomes index 2.
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        QRCodeFragment fragment = new QRCodeFragment();
        if (null != mBundle) {
            fragment.setArguments(mBundle);
        }
        list.add(fragment);
        fragment.setViewPager(viewPager);
        fragment.setTitleTextView(title);
        rootActivity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void fetchData() {
        // The title is injected through setTitleTextView; until then neither the voice nor the
        // countdown is started.
        if (null == title) {
            return;
        }
        title.setText(getString(R.string.add_device_guide_operation));
        boolean hasVoice = MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true);
        if (hasVoice) {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 3);
        } else {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
        }

        // Cancels any tick still pending, so showing the page again restarts from two seconds
        // rather than running two countdowns.
        handler.removeMessages(100);
        // Trace: the label first shows 2s. sendTimeNext posts 1, which is shown a second later,
        // and that tick posts 0. One second after that, Next becomes clickable, two seconds after
        // fetchData.
        second = 2;
        String name = getString(R.string.add_device_guide_camera_next);
        nextBT.setText(name + " (" + second + "s)");//下一步
        nextBT.setBackgroundResource(R.drawable.guide_not_next_icon);
        nextBT.setClickable(false);
        sendTimeNext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending ticks so the handler does not update the button after its view has been
        // destroyed.
        handler.removeMessages(100);
    }

    @Override
    public void cleanData() {

    }

    /**
     * Decrements first, so the posted value is the count to display when the message arrives one
     * second later.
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

    /**
     * Bound to the looper of the thread that creates it, here the UI thread in onCreateView, so
     * handleMessage can touch views. It holds the activity weakly and ignores ticks once the
     * activity is gone.
     */
    class CameraSyncFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        CameraSyncFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100: {
                        int time = msg.getData().getInt("time", 0);
                        // At zero the countdown ends and Next is enabled with its plain label.
                        // Otherwise the remaining seconds are shown and the next tick is
                        // scheduled.
                        if (time <= 0) {
                            nextBT.setBackgroundResource(R.drawable.bt_green_selector_duf);
                            nextBT.setClickable(true);
                            String next = getString(R.string.add_device_guide_camera_next);
                            nextBT.setText(next);
                        } else {
                            String next = getString(R.string.add_device_guide_camera_next);
                            nextBT.setText(next + " (" + time + "s)");
                            sendTimeNext();
                        }
                        break;
                    }

                    default:
                        break;
                }
            }//if
        }//handleMessage
    }
}

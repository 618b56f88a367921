/*
 * Shows the Wi-Fi setup QR code that the camera scans during the add-device guide. fetchData calls
 * getDevBindToken, whose network callback stores a bind token and posts "bind_token". The
 * main-thread handler for that event calls bindToken, which builds a JSON payload from the
 * bundle's ssid and password, the token and a country code, uploads it, raises screen brightness
 * and draws the code. A token less than 54 s old is reused rather than fetched again. The refresh
 * icon serves as both the loading spinner and the retry button. nextPager hands the bundle, now
 * holding the token, to the next page and restores the saved brightness.
 */
package com.xm.adorcam.activity.device.guide;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BrightnessUtils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AnimateUtil;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成二维码页面
 */
public class QRCodeFragment extends GuideBase {

    private View rootView;
    private ImageView qrIV;
    private ImageView refreshIV;
    /**
     * Holds the most recently drawn QR image.
     */
    Bitmap bitmap = null;
    private TextView title;
    TextView nextBT;
    private ViewPager viewPager;
    private Bundle mBundle;
    /**
     * bindToken and tokenTime hold the current token and when it arrived, in milliseconds, for the
     * reuse check in getDevBindToken.
     */
    String bindToken;
    long tokenTime;
    /**
     * Window brightness saved in fetchData and restored by nextPager and cleanData after bindToken
     * sets it to 255.
     */
    int bright;

    RotateAnimation mAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must carry the ssid and password; nextPager later writes the token into this
        // same bundle and passes it on.
        mBundle = getArguments();
        AppLog.log("mBundle = " + mBundle);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_qr_code, container, false);
            nextBT = rootView.findViewById(R.id.guide_qr_code_next_bt);
            qrIV = rootView.findViewById(R.id.guide_qr_code_iv);
            refreshIV = rootView.findViewById(R.id.guide_qr_code_refresh);
            // Any exception while switching pages is only printed, so the user stays on this page.
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        nextPager(new CameraConnectFragment());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            rootView.findViewById(R.id.guide_not_voice_prompt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        nextPager(new AddDeviceHelpFragment());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The icon spins and ignores clicks from creation until a token arrives or
            // loadTokenError stops it.
            mAnimation = AnimateUtil.getRotateAnimation(500);
            refreshIV.startAnimation(mAnimation);
            refreshIV.setEnabled(false);
            // A manual refresh restarts the spinner and restores the normal icon before asking
            // again; a token that is still fresh is reused without a request.
            refreshIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshIV.startAnimation(mAnimation);
                    refreshIV.setEnabled(false);
                    refreshIV.setImageResource(R.drawable.icon_refresh);
                    getDevBindToken();
                }
            });
        }

        return rootView;
    }

    @Override
    public void fetchData() {
        if (title != null) {
            title.setText(getString(R.string.add_device_guide_scan_qr_code));
        }
        // The "guide_voice" setting defaults to true, and the stored country code defaults to 1
        // when absent.
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 4);
        }
        getDevBindToken();
        // Saved here so later page changes can put the window back to this level.
        bright = BrightnessUtils.getWindowBrightness(getActivity().getWindow());
        AppLog.log("bright---->" + bright);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(QRCodeFragment.this)) {
            EventBus.getDefault().register(QRCodeFragment.this);
        }
        // Next is clickable only while the QR image is shown, which matches the state left by
        // bindToken or the token reuse path.
        if (qrIV.getVisibility() == View.VISIBLE) {
            nextBT.setClickable(true);
        } else {
            nextBT.setClickable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, a "bind_token" event is not received, so bindToken does not run for a
        // token that arrives then.
        if (EventBus.getDefault().isRegistered(QRCodeFragment.this)) {
            EventBus.getDefault().unregister(QRCodeFragment.this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase abusBase) {
        try {
            switch (abusBase.getType()) {
                // Because this subscriber is in MAIN mode, bindToken runs on the UI thread even
                // when the network callback that posted the event does not.
                case "bind_token":
                    bindToken();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs mBundle with ssid and password. Uploads the payload, whose result is only logged, then
     * raises brightness to 255 for scanning and shows the code. qrContent is null only when
     * building the JSON failed.
     */
    public void bindToken() {
        String ssid = mBundle.getString(BUNDLE_SSID_KEY);
        String pwd = mBundle.getString(BUNDLE_PASSWORD_KEY);
        AppLog.log("ssid = " + ssid);
        String qrContent = qrCodeString(ssid, pwd, bindToken, 1);
        if (qrContent != null) {
            XMAccountController.postP2pConnectInfo(qrContent, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String json) {
                    AppLog.log("WIFI配置上传成功");
                }

                @Override
                public void failed(Call call, IOException ex) {
                    AppLog.log("WIFI配置上传失败");

                }

                @Override
                public void error(HttpErrorInfo errorInfo) {

                }
            });
        }
        if (qrContent != null) {
            if (getActivity() != null) {
                BrightnessUtils.setWindowBrightness(getActivity().getWindow(), 255);
            }

            qrIV.setVisibility(View.VISIBLE);
            refreshIV.setVisibility(View.GONE);
            // The token has arrived, so the spinner stops and the refresh button becomes clickable
            // again.
            refreshIV.setEnabled(true);
            refreshIV.clearAnimation();
            showQRCode(qrContent);
            nextBT.setClickable(true);
        }
        AppLog.log("QRCodeFragment----->" + (qrContent != null ? "qr code ready" : "null"));
    }


    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    public void getDevBindToken() {
        // 0.9 * 60 * 1000 is 54000 ms. A token younger than that just reveals qrIV, which still
        // holds the bitmap from the earlier bindToken call.
        if (bindToken != null && System.currentTimeMillis() - tokenTime < 0.9 * 60 * 1000) {
            qrIV.setVisibility(View.VISIBLE);
            refreshIV.setVisibility(View.GONE);
            refreshIV.setEnabled(true);
            refreshIV.clearAnimation();
            nextBT.setClickable(true);
            return;
        }
        // Clearing the token first means a failed request leaves no stale token for the reuse
        // check or for nextPager.
        bindToken = null;
        qrIV.setVisibility(View.GONE);
        refreshIV.setVisibility(View.VISIBLE);
        try {
            XMAccountController.getBindDevToken(new CustomNetCall() {

                @Override
                public void success(Result result, Call call, String json) {
                    if (result.isResult()) {
                        // The payload is written back to JSON with Gson so that org.json can read
                        // "bind_token"; a missing key throws and shows the retry state.
                        String s = new Gson().toJson(result.getPayload());
                        try {
                            JSONObject object = new JSONObject(s);
                            bindToken = object.getString("bind_token");
                            AppLog.log("----->bind token received");
                            tokenTime = System.currentTimeMillis();
                            // Posting an event rather than calling bindToken directly moves the UI
                            // work onto the main thread.
                            EventBus.getDefault().post(ABusBase.newInstance("bind_token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadTokenError();
                        }
                    } else {
                        loadTokenError();
                    }
                }

                @Override
                public void failed(Call call, IOException ex) {
                    loadTokenError();
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    super.error(errorInfo);
                    if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loadTokenError();
        }
    }

    /**
     * Does nothing when the fragment is detached; it runs on the UI thread because the network
     * callbacks may not. It stops the spinner and shows the retry image.
     */
    private void loadTokenError() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshIV.setImageResource(R.drawable.wifi_setup_refresh);
                refreshIV.setVisibility(View.VISIBLE);
                refreshIV.setEnabled(true);
                refreshIV.clearAnimation();
            }
        });
    }

    private void showQRCode(String content) {
        try {
            bitmap = create2DCode(content);
            qrIV.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same trimming as in the preview page, and it does nothing when no pager has been set.
     * The next page receives the token in the shared bundle, plus the pager and title, and
     * brightness is restored before the page changes.
     */
    public void nextPager(GuideBase nextPage) {
        if (viewPager == null) {
            return;
        }
        final AddGuideActivity activity = (AddGuideActivity) getActivity();
        final ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        if (viewPager.getCurrentItem() != (list.size() - 1)) {
            while (viewPager.getCurrentItem() != (list.size() - 1)) {
                list.remove(list.size() - 1);
            }
        }
        mBundle.putString(BUNDLE_TOKEN_KEY, bindToken);
        nextPage.setArguments(mBundle);
        list.add(nextPage);
        nextPage.setViewPager(viewPager);
        nextPage.setTitleTextView(title);
        activity.fragmentAdapter.setList(list);
        BrightnessUtils.setWindowBrightness(getActivity().getWindow(), bright);//恢复亮度
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private String qrCodeString(String ssid, String pwd, String bindToken, int version) {
        String qrContent = null;
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", ssid);
            json.put("pd", pwd);
            json.put("t", bindToken);
            // A stored country code wins, so a stored 44 gives "c":44. Otherwise 86 is used when
            // the server URL contains "apicn", and 1 for any other URL.
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", -1);
            if (countryCode != -1) {
                json.put("c", countryCode);
            } else {
                if (XMAccountController.getURL().contains("apicn")) {
                    json.put("c", 86);
                } else {
                    json.put("c", 1);
                }
            }
            qrContent = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null only when a JSONException was thrown.
        return qrContent;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void cleanData() {
        // cleanData only restores brightness, and only while the fragment is attached.
        if (getActivity() != null) {
            BrightnessUtils.setWindowBrightness(getActivity().getWindow(), bright);//恢复亮度
        }
    }

    public static Bitmap create2DCode(String str) throws WriterException {
        // Encodes the text at 1080 by 1080, crops off the margin, then fills pixels row by row at
        // index y * width + x. Unset pixels stay 0, which in ARGB_8888 is fully transparent, not
        // white.
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, 1080, 1080);
        matrix = deleteWhite(matrix);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        /*
         * 按照二维码的算法 逐个生成二维码的图片
         * 两个for循环是图片横列扫描的结果
         */
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // 0xff000000 is opaque black.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec holds the left, top, width and height of the area with set bits. The copy is sized
        // rec[2]+1 by rec[3]+1 and reads the source offset by left and top, so the result starts
        // at the code's top-left module.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }


}

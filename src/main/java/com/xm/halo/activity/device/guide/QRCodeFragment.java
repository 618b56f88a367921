/*
 * Shows the Wi-Fi setup QR code that the new camera scans. The code holds the SSID and password
 * from the fragment arguments, a server-issued bind token and a country code. getDevBindToken
 * fetches the token; its success callback stores it and posts the "bind_token" bus event.
 * bindToken then runs on the main thread: it builds the JSON payload, uploads it, renders it with
 * zxing and raises the screen to full brightness. A token younger than 54 s is reused without a
 * new request. nextPager and cleanData put back the brightness saved in fetchData, and nextPager
 * passes the token to the next page.
 */
package com.xm.halo.activity.device.guide;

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
import com.blankj.utilcode.util.BusUtils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AnimateUtil;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeFragment extends GuideBase {
    private View rootView;
    private ImageView qrIV, refreshIV;
    private TextView title;
    private ViewPager viewPager;
    TextView nextBT;
    /**
     * Fragment arguments; they must carry the ssid and password keys. The same Bundle object is
     * also handed to the next page.
     */
    private Bundle mBundle;
    Bitmap bitmap = null;
    RotateAnimation mAnimation;
    /**
     * bindToken and tokenTime together drive the 54-second reuse check in getDevBindToken.
     */
    String bindToken;
    long tokenTime;
    /**
     * Window brightness saved before the QR code forces it to 255.
     */
    int bright;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBundle = getArguments();
        LogPrint.print_s("mBundle = " + mBundle);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_qr_code, container, false);
            nextBT = rootView.findViewById(R.id.guide_qr_code_next_bt);
            qrIV = rootView.findViewById(R.id.guide_qr_code_iv);
            refreshIV = rootView.findViewById(R.id.guide_qr_code_refresh);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager(new CameraConnectFragment());
                }
            });
            rootView.findViewById(R.id.guide_not_voice_prompt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager(new AddDeviceHelpFragment());
                }
            });
            // The refresh icon spins and stays disabled until the first token request succeeds or
            // fails.
            mAnimation = AnimateUtil.getRotateAnimation(500);
            refreshIV.startAnimation(mAnimation);
            refreshIV.setEnabled(false);
            refreshIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual retry restarts the spinner, restores the normal icon and requests a
                    // fresh token.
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
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    @Override
    public void fetchData() {
        title.setText(getString(R.string.add_device_guide_scan_qr_code));
        // The voice prompt plays only when the setting allows it (default on); the country code
        // defaults to 1.
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 4);
        }
        getDevBindToken();

        //获取亮度
        bright = BrightnessUtils.getWindowBrightness(getActivity().getWindow());
        LogPrint.print_s("bright---->"+bright);
    }

    private void showQRCode(String info) {
        try {
            // If encoding fails, the exception is only printed and the image view keeps its
            // previous bitmap.
            bitmap = create2DCode(info);
            qrIV.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are ssid, pd (password), t (token) and c (country). A stored country code wins;
     * otherwise it is 86 when the account URL contains "apicn", else 1. Returns null if building
     * the JSON fails.
     */
    private String qrCodeString(String ssid, String password, String token, int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid", ssid);
            jsonObject.put("pd", password);
            jsonObject.put("t", token);
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", -1);
            if (countryCode != -1) {
                jsonObject.put("c", countryCode);
            } else {
                if (XMAccountController.getURL().contains("apicn")) {
                    jsonObject.put("c", 86);
                } else {
                    jsonObject.put("c", 1);
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }


    public static Bitmap create2DCode(String str) throws WriterException {
        // 生成二维矩阵,编码时指定大小
        //使用zxing二维码生成器
        BitMatrix matrix = new MultiFormatWriter().encode(str,BarcodeFormat.QR_CODE, 1080, 1080);
        matrix = deleteWhite(matrix);//删除白边
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index: pixel (x, y) lives at y * width + x.
                    pixels[y * width + x] = 0xff000000;
                }

            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * 删除二维码白边
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle returns left, top, width, height. The copy is (width+1) ×
        // (height+1), read from that offset. Example: {40, 40, 1000, 1000} yields a 1001×1001
        // matrix copied from source columns and rows 40 to 1040.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }

        return resMatrix;
    }

    @Override
    public void onResume() {
        super.onResume();
        //注册BusUtils
        BusUtils.register(this);
        // The next button works only while a QR code is visible.
        if(qrIV.getVisibility() == View.VISIBLE){
            nextBT.setClickable(true);
        }else{
            nextBT.setClickable(false);
        }
    }

    @Override
    public void cleanData() {
        BrightnessUtils.setWindowBrightness(getActivity().getWindow(), bright);
    }

    public void getDevBindToken() {
        // A token fetched less than 54000 ms ago is reused. No bus event is posted, so the
        // existing QR bitmap stays on screen.
        if(bindToken != null && (System.currentTimeMillis() - tokenTime) < 54000){
            qrIV.setVisibility(View.VISIBLE);
            refreshIV.setVisibility(View.GONE);
            refreshIV.setEnabled(true);
            refreshIV.clearAnimation();
            nextBT.setClickable(true);
            return;
        }
        // Otherwise the old token is discarded and the spinner is shown while a new one is
        // requested.
        bindToken = null;
        qrIV.setVisibility(View.GONE);
        refreshIV.setVisibility(View.VISIBLE);
        try {
            XMAccountController.getBindDevToken(new CustomNetCall() {

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {
                    super.error(httpErrorInfo);
                    if(!NetWorkUtils.getInstance().isNetworkAvailable()){
                        SnackBarUtils.topErrorMessage(getActivity(),title,getString(R.string.network_loading_error_string));
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    loadTokenError();
                }

                @Override
                public void success(Result result, Call call, String json) {
                    if (result.isResult()) {
                        // The payload is re-serialized with Gson so org.json can read bind_token.
                        // The timestamp feeds the reuse check, and the bus event runs bindToken on
                        // the main thread.
                        String payloadStr = new Gson().toJson(result.getPayload());
                        try {
                            JSONObject jsonObject = new JSONObject(payloadStr);
                            bindToken = jsonObject.getString("bind_token");
                            LogPrint.print_s("----->" + bindToken);
                            tokenTime = System.currentTimeMillis();
                            BusUtils.post("bind_token");
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // This runs when no token was parsed, so the refresh control is
                    // re-enabled.
                    loadTokenError();
                }
            });
        } catch (IOException e) {
            // An IOException thrown while starting the request puts the refresh control into its
            // retry state.
            e.printStackTrace();
            loadTokenError();
        }
    }

    /**
     * Trims later pages like PreviewEffectFragment.nextPager. It then gives the new page the
     * arguments, the pager and the title, and restores brightness before moving on.
     */
    public void nextPager(GuideBase base) {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        // Writes the token into the shared arguments Bundle, which the next page then receives.
        mBundle.putString("bundle_token_key", bindToken);
        base.setArguments(mBundle);
        list.add(base);
        base.setViewPager(viewPager);
        base.setTitleTextView(title);
        addGuideActivity.fragmentAdapter.setList(list);
        BrightnessUtils.setWindowBrightness(getActivity().getWindow(), bright);

        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Runs on the main thread after a token is parsed. It is received only while registered,
     * between onResume and onStop.
     */
    @BusUtils.Bus(tag = "bind_token", threadMode = BusUtils.ThreadMode.MAIN)
    public void bindToken() {

        String ssid = mBundle.getString("bundle_ssid_key");
        String password = mBundle.getString("bundle_password_key");
        LogPrint.print_s("ssid = " + ssid);
        String info = qrCodeString(ssid, password, bindToken, 1);
        if(info != null) {
            // The upload result is only logged; the QR code is shown whether or not it succeeds.
            XMAccountController.postP2pConnectInfo(info, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    LogPrint.print_s("WIFI配置上传成功");
                }

                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s("WIFI配置上传失败");
                }

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {

                }
            });
        }
        if (info != null) {
            // Maximum brightness while the QR code is displayed; the saved value is restored on
            // leaving.
            BrightnessUtils.setWindowBrightness(getActivity().getWindow(), 255);
            qrIV.setVisibility(View.VISIBLE);
            refreshIV.setVisibility(View.GONE);
            refreshIV.setEnabled(true);
            refreshIV.clearAnimation();
            showQRCode(info);
            nextBT.setClickable(true);
        }
        LogPrint.print_s("QRCodeFragment----->" + (info != null));
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
    }

    private void loadTokenError() {
        // Returns if the fragment is detached, and posts to the UI thread so network callbacks can
        // call it from any thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Swaps in the retry icon and enables tapping to request a new token.
                refreshIV.setImageResource(R.drawable.wifi_setup_refresh);
                refreshIV.setVisibility(View.VISIBLE);
                refreshIV.setEnabled(true);
                refreshIV.clearAnimation();
            }
        });
    }

}

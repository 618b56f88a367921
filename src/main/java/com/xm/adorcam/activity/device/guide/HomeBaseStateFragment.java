/*
 * Asks the user to wait while the home base reaches the router, then fetches a bind token and URL
 * and opens the search page. The view is inflated once and cached in rootView, so later
 * onCreateView calls return the same widgets. The loading button calls nextPager, which fetches a
 * token from the server or reuses one cached for up to nine minutes. nextFragment then inserts a
 * SearchHomeBaseFragment carrying the token and URL as arguments. A link, hidden at first, appends
 * a NotBeepFragment instead.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>视频设备绑定-绑定状态</p>
 */
public class HomeBaseStateFragment extends GuideBase {

    Button nextBT;
    private ImageView guideIcon;
    private TextView guideDesTV;
    private TextView guideErrTV;
    private LoadingButton loadingButton;
    private View rootView;
    private ViewPager viewPager;
    private TextView title;
    /**
     * Token, URL and fetch time from the last successful token request. A tokenTime of 0 means
     * nothing has been fetched yet.
     */
    private String bindToken;
    private String bindUrl;
    private long tokenTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only once; later calls reuse the cached widgets and their listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_add_camera_sync, container, false);

            nextBT = rootView.findViewById(R.id.guide_add_camera_sync_bt);
            // The plain button is hidden and the loading button is used in its place.
            nextBT.setVisibility(View.GONE);
            loadingButton = rootView.findViewById(R.id.guide_camera_next_search);
            loadingButton.setVisibility(View.VISIBLE);
            loadingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });

            guideErrTV = rootView.findViewById(R.id.guide_add_camera_sync_beep);

            guideErrTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //没有听见提示音
                    AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
                    ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                    if (viewPager.getCurrentItem() != list.size() - 1) {
                        // Trims pages after the current one. With 5 pages and current item 2,
                        // indices 4 and 3 are removed, leaving 3, and the help page becomes index
                        // 3.
                        while (viewPager.getCurrentItem() != list.size() - 1) {
                            list.remove(list.size() - 1);
                        }
                    }
                    NotBeepFragment notBeepFragment = new NotBeepFragment();
                    list.add(notBeepFragment);
                    addGuideActivity.fragmentAdapter.setList(list);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });
            guideIcon = rootView.findViewById(R.id.guide_add_camera_sync_icon);
            guideIcon.setImageResource(R.drawable.guide_home_base_connect_router);
            guideDesTV = rootView.findViewById(R.id.guide_add_camera_des);
            guideDesTV.setText(getString(R.string.add_device_guide_home_base_wait_minute));
            // Hidden at start; its text is set anyway so it is ready if shown.
            guideErrTV.setVisibility(View.GONE);
            guideErrTV.setText(getString(R.string.add_device_guide_home_base_error));
        }
        return rootView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView textView) {
        this.title = textView;
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loading animation when the view is torn down.
        cancelBtn();
    }

    private void cancelBtn() {
        AddGuideActivity guideActivity = (AddGuideActivity) getActivity();
        // Nothing to cancel if the fragment is detached or its view was never built.
        if (guideActivity == null || loadingButton == null) {
            return;
        }
        guideActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingButton.cancel();
            }
        });
    }

    /**
     * 切换Fragment
     */
    public void nextPager() {
        // Same animation setup as the rename page: no shrinking, end drawable size 60, stroke 14%
        // of the text size.
        loadingButton.setEnableShrink(false).setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (0.14f * loadingButton.getTextSize()));
        loadingButton.start();
        // 没有绑定令牌或已超过9分钟时重新获取
        if (tokenTime == 0 || System.currentTimeMillis() - tokenTime > 9 * 60 * 1000) {
            // The limit is 9 × 60 × 1000 = 540000 ms. A token fetched at time T is reused for a
            // tap at T+8 min and fetched again at T+10 min.
            try {
                // The outer catch covers exceptions thrown while issuing the request, which also
                // stops the animation.
                XMAccountController.getBindDevToken(new CustomNetCall() {
                    @Override
                    public void failed(Call call, IOException e) {
                        cancelBtn();
                    }

                    @Override
                    public void error(HttpErrorInfo httpErrorInfo) {
                        super.error(httpErrorInfo);
                        if(!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));
                        }
                    }

                    @Override
                    public void success(Result payload, Call call, String jsonString) {
                        // An unsuccessful response stops the animation so the user can tap again.
                        if (!payload.isResult()) {
                            cancelBtn();
                        } else {
                            // The payload object is reserialized with Gson and parsed as a
                            // JSONObject so its keys can be read by name.
                            String payloadJson = new Gson().toJson(payload.getPayload());
                            try {
                                JSONObject object = new JSONObject(payloadJson);
                                // getString throws if a key is absent. tokenTime is then left
                                // unchanged, so the next tap fetches again.
                                bindToken = object.getString("bind_token");
                                bindUrl = object.getString("url");
                                // Stamped only after both values are read, which starts the
                                // nine-minute reuse window.
                                tokenTime = System.currentTimeMillis();
                                // nextFragment posts its work to the UI thread, so it can be
                                // called from this callback.
                                nextFragment(bindToken, bindUrl);
                                AppLog.log("----->" + bindToken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                cancelBtn();
            }
        } else {
            AppLog.log("bindToken = " + bindToken);
            // Cached path: no request is made and the stored token and URL are reused.
            nextFragment(bindToken, bindUrl);
        }
    }

    /**
     * 下一个fragment
     */
    private void nextFragment(final String token, final String url) {
        // If the fragment is detached, nothing is added and the button keeps its current state.
        final AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        if (addGuideActivity != null) {
            addGuideActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                    // If the pager is not on the last page, trailing pages are dropped so the
                    // search page follows the current one.
                    if (viewPager.getCurrentItem() != list.size() - 1) {
                        while (viewPager.getCurrentItem() != list.size() - 1) {
                            list.remove(list.size() - 1);
                        }
                    }
                    SearchHomeBaseFragment searchHomeBaseFragment = new SearchHomeBaseFragment();
                    list.add(searchHomeBaseFragment);
                    Bundle bundle = new Bundle();
                    bundle.putString(BUNDLE_TOKEN_KEY, token);
                    bundle.putString(BUNDLE_URL_KEY, url);
                    // The search page receives the token and URL only through these arguments.
                    searchHomeBaseFragment.setArguments(bundle);
                    searchHomeBaseFragment.setViewPager(viewPager);
                    searchHomeBaseFragment.setTitleTextView(title);
                    addGuideActivity.fragmentAdapter.setList(list);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    // Stops the animation once the search page is shown, so the button is idle if
                    // the user comes back.
                    loadingButton.cancel();
                }
            });
        }
    }
}

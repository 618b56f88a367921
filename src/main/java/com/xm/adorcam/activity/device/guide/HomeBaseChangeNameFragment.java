/*
 * Renames a home base during device binding, then moves the guide on to the binding page. A text
 * watcher enables the loading button only for a non-empty name of at most 24 characters and 24
 * UTF-8 bytes. A click starts the button animation and sends the new name with the device serial
 * taken from the hosting AddGuideActivity. If the server accepts it, the code waits two seconds
 * and reloads the device list. It saves that list, posts a sticky refresh event, and appends a
 * HomeBaseBindingFragment on the UI thread. A rejected rename shows a dialog, and failures stop
 * the animation so the user can retry.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flod.loadingbutton.LoadingButton;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>视频设备绑定-修改基站名字</p>
 */
public class HomeBaseChangeNameFragment extends GuideBase {

    /**
     * Shared guide pager supplied by the host; it is handed on unchanged to the binding page this
     * fragment creates.
     */
    private ViewPager mViewPager;               //滑动界面
    /**
     * Shared title view supplied by the host; it is also the anchor for network error snackbars
     * and is passed to the next page.
     */
    private TextView mTitleTv;                  //标题
    private View mView;                         //视图
    private EditText mChangeNameEt;             //名字编辑框
    private LoadingButton mLoadingBtn;          //加载按钮
    private LinearLayout mChangeNameLl;         //修改名字布局

    /**
     * Must be called before fetchData, which writes to mTitleTv without a null check.
     */
    @Override
    public void setTitleTextView(TextView textView) {
        this.mTitleTv = textView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    @Override
    public void fetchData() {
        mTitleTv.setText(R.string.add_device_type_home_base);
    }

    @Override
    public void cleanData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the other guide pages, the view is inflated again on every call, so the field
        // listeners are attached afresh each time.
        mView = inflater.inflate(R.layout.fragment_guide_home_base_binding, container, false);
        initView();
        return mView;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mLoadingBtn = mView.findViewById(R.id.home_base_change_name_btn);
        // Stays disabled until the text watcher sees a valid name, so a click always sends text
        // that passed the length checks.
        mLoadingBtn.setEnabled(false);
        mLoadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mChangeNameEt.getText().toString();
                changeHomeBaseName(name);
            }
        });
        mChangeNameLl = mView.findViewById(R.id.home_base_change_name_ll);
        mChangeNameLl.setVisibility(View.VISIBLE);
        mChangeNameEt = mView.findViewById(R.id.home_base_change_name_et);
        mChangeNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String n = editable.toString();
                // The byte limit matters for multibyte text: 10 CJK characters are only 10 chars
                // but 30 UTF-8 bytes, so the button stays disabled. 24 ASCII letters are 24 bytes
                // and pass.
                if (TextUtils.isEmpty(editable.toString()) || n.getBytes(StandardCharsets.UTF_8).length > 24 || n.length() > 24) {
                    mLoadingBtn.setEnabled(false);
                } else {
                    mLoadingBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * 更改基站名
     */
    private void changeHomeBaseName(String name) {
        // Starts the animation before the request; only the failure paths below cancel it, and a
        // success leaves it running while the next page loads.
        startBtn();
        // Assumes the host is AddGuideActivity, which supplies the device serial.
        AddGuideActivity guideActivity = (AddGuideActivity) getActivity();
        AppLog.log(guideActivity.getDeviceInfo().getDeviceSn());
        XMAccountController.changeHomeBaseName(guideActivity.getDeviceInfo().getDeviceSn(), name, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result payload, Call call, String jsonString) {
                AppLog.log(jsonString);
                if (payload.isResult()) {
                    AppLog.log("修改基站名字成功--->" + jsonString);
                    // Runs on the thread that delivered this callback and blocks it for two
                    // seconds before the list request.
                    resetDeviceList();
                } else {
                    // The fragment may be detached by the time the response arrives, so the dialog
                    // is shown only while an activity exists.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.dialog_change_name_error))
                                        .show(getFragmentManager());
                            }
                        });
                    }
                    // Restores the button so the user can edit the name and try again.
                    cancelBtn();
                }
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                // Shows a snackbar only when the error info reports no network; other errors show
                // nothing here.
                if (httpErrorInfo != null && !httpErrorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), mTitleTv, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // A transport failure stops the animation; cancelBtn posts that to the UI thread
                // itself.
                cancelBtn();
            }
        });
    }

    /**
     * 切换Fragment
     */
    private void nextPager() {
        // When the pager is not on the last page, the trailing pages after it are dropped before appending.
        // With 5 pages and current item 3, index 4 is removed and the binding page becomes the new
        // index 4.
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        // This is the adapter's own list; it is edited in place and then handed back through
        // setList.
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        if (mViewPager.getCurrentItem() != list.size() - 1) {
            while (mViewPager.getCurrentItem() < list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        HomeBaseBindingFragment homeBaseBindingFragment = new HomeBaseBindingFragment();
        list.add(homeBaseBindingFragment);
        // The binding page shares the same title view and pager as this one.
        homeBaseBindingFragment.setTitleTextView(mTitleTv);
        homeBaseBindingFragment.setViewPager(mViewPager);
        addGuideActivity.fragmentAdapter.setList(list);
        // After setList, moving forward by one shows the page just appended.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    /**
     * 刷新设备列表后进入下一页
     */
    private void resetDeviceList() {
        try {
            // Pauses the current thread for two seconds before the device list request is sent.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        XMAccountController.getDevList(new CustomNetCall() {

            @Override
            public void success(Result payload, Call call, String jsonString) {
                AppLog.log(jsonString);
                if (payload.isResult()) {
                    // The raw list JSON is stored first, then a sticky event is posted, so
                    // subscribers that register later still receive the refresh.
                    DBUtils.getInstance().saveDevicesInfo(jsonString);
                    EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
                }
                // The guide advances even when the list response is unsuccessful; only a missing
                // activity stops it.
                AddGuideActivity guideActivity = (AddGuideActivity) getActivity();
                if (guideActivity != null) {
                    guideActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nextPager();
                        }
                    });
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // A failed list request leaves the rename done but returns the button to its idle
                // state.
                cancelBtn();
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                super.error(httpErrorInfo);
                // Checks the global network state rather than the passed error info.
                if(!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), mTitleTv, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * 开始按钮
     */
    private void startBtn() {
        // Configures the animation without shrinking, with an end drawable size of 60 and a stroke
        // of 14% of the text size. A 40 px text gives 5.6, truncated to 5.
        mLoadingBtn.setEnableShrink(false).setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (0.14f * mLoadingBtn.getTextSize()));
        mLoadingBtn.start();
    }

    /**
     * 取消按钮
     */
    private void cancelBtn() {
        // No activity means no UI thread to post to, so nothing is cancelled.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingBtn != null) {
                    mLoadingBtn.cancel();
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

/*
 * Shows two tabs, email code and voice verification, each backed by its own fragment, under a
 * title set to the change-password string. It extends FragmentActivity directly, so onCreate sets
 * the layout and calls SoftHideKeyBoardUtil.assistActivity itself before initView looks up views.
 * The title bar's right text asks the server for a live-chat address. The request URL is built
 * from the account base URL and the sn of the first stored device layout, and the returned address
 * opens in WebViewActivity.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.user.fragment.EmailCodeFragment;
import com.xm.adorcam.activity.user.fragment.VoiceCodeFragment;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.TabEntity;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.SoftHideKeyBoardUtil;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangerAuthTabActivity extends FragmentActivity {

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private CommonTabLayout mTabLayout;
    private CommonTitleBar titleBar;
    EmailCodeFragment emailCodeFragment;
    VoiceCodeFragment voiceCodeFragment;

    /**
     * Path appended to XMAccountController.getURL() to form the chat request, before any sn query.
     */
    private static final String CHAT_SUFFIX_URL = "/user/chat";

    private void initView() {
        titleBar = findViewById(R.id.message_tab_host_title_bar);
        TextPaint textPaint = titleBar.getCenterTextView().getPaint();
        textPaint.setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        titleBar.getCenterTextView().setText(getString(R.string.security_change_password));

        titleBar.getRightTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.showDialog(ChangerAuthTabActivity.this);
                // Builds base URL + /user/chat, then adds ?sn= with the first entry's sn when
                // DBUtils has at least one layout entry. With an empty or null list, or a null
                // first entry, the query is left off. StringBuilder appends a null sn as the text
                // null.
                StringBuilder builder = new StringBuilder();
                builder.append(XMAccountController.getURL());
                builder.append(CHAT_SUFFIX_URL);
                List<RespLayoutInfo> respLayoutInfos = DBUtils.getInstance().getLayoutIndex();
                if (null != respLayoutInfos && respLayoutInfos.size() > 0) {
                    RespLayoutInfo infos = respLayoutInfos.get(0);
                    if (null != infos) {
                        String sn = infos.getSn();
                        builder.append("?sn=")
                                .append(sn);
                    }
                }

                XMAccountController.getChatUrl(builder.toString(), new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        // The loading dialog is removed before parsing, so a parse failure below
                        // still leaves it cleared.
                        LoadingDialog.dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Expects a payload object holding a chat_url string; if either is
                            // missing, getJSONObject or getString throws JSONException and the
                            // catch shows a generic loading error.
                            JSONObject jsonObjectPayload = jsonObject.getJSONObject("payload");
                            final String url = jsonObjectPayload.getString("chat_url");
                            // Starting the activity is posted to the UI thread; an empty chat_url
                            // opens nothing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent intent = new Intent(ChangerAuthTabActivity.this, WebViewActivity.class);
                                        intent.putExtra("url", url);
                                        intent.putExtra("title", getResources().getString(R.string.help_live_chat));
                                        startActivity(intent);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SnackBarUtils.topErrorMessage(ChangerAuthTabActivity.this, titleBar, getString(R.string.loading_error_string));
                        }

                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void error(HttpErrorInfo httpErrorInfo) {
                        LoadingDialog.dismissDialog();
                        // Only a reported lack of network produces a snackbar; other errors, and
                        // failed(), just close the loading dialog.
                        if (httpErrorInfo != null && !httpErrorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(ChangerAuthTabActivity.this, titleBar, getString(R.string.network_loading_error_string));
                       }
                    }
                });
            }
        });

        emailCodeFragment = new EmailCodeFragment();
        voiceCodeFragment = new VoiceCodeFragment();

        // List order sets tab order: index 0 is the email code fragment and index 1 the voice code
        // fragment, matching the two tab entries added below.
        mFragments.add(emailCodeFragment);
        mFragments.add(voiceCodeFragment);


        mTabLayout = findViewById(R.id.message_tab_common);


        // Both tabs use the launcher icon for their selected and unselected states, so only the
        // titles tell them apart.
        mTabEntities.add(new TabEntity(R.mipmap.ic_launcher, getString(R.string.security_email_auth), R.mipmap.ic_launcher));
        mTabEntities.add(new TabEntity(R.mipmap.ic_launcher, getString(R.string.security_voice_verification), R.mipmap.ic_launcher));

        // Hands the tab layout the fragment list and the frame layout id, so switching tabs shows
        // the matching fragment in that container; entities and fragments are paired by index.
        mTabLayout.setTabData( mTabEntities, ChangerAuthTabActivity.this, R.id.message_tab_frame_layout, mFragments );
        // The select and reselect callbacks only log the position; fragment switching is already
        // handled by setTabData.
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                AppLog.log("onTabSelect --->" + position);
            }

            @Override
            public void onTabReselect(int position) {
                AppLog.log("onTabReselect--->" + position);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView because its findViewById calls need the inflated
        // views, and the keyboard helper is attached before that.
        setContentView(R.layout.activity_changer_auth_tab);
        SoftHideKeyBoardUtil.assistActivity(this);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}

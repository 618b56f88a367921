/*
 * Shows the app's version and one line of two tappable legal-document links. onCreate calls
 * initView, which wires the title bar's back action, builds the version label through the two
 * static package-manager helpers, and builds one spanned string whose two halves each open
 * WebViewActivity with their own page address and title. initLayout supplies the layout resource
 * id.
 */
package com.xm.halo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;

public class AboutActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private TextView verTv;
    private TextView policyTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        titleBar = (CommonTitleBar)findViewById(R.id.about_title_bar);
        // Fake bold thickens the title glyphs without needing a bold typeface.
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // action 2 closes the page
                if (action == 2) {
                    finish();
                }
            }
        });
        verTv = (TextView)findViewById(R.id.about_app_version);
        policyTV = (TextView)findViewById(R.id.about_app_policy);

        int localVersion = getLocalVersion(AboutActivity.this);
        String localVersionName = getLocalVersionName(AboutActivity.this);
        // Example: versionName "1.2.0" and versionCode 15 give "V1.2.0 Build:15"; if the lookup
        // fails, the label shows "V Build:0".
        String ver = "V" + localVersionName + " Build:" + localVersion;
        verTv.setText(ver);

        //实现内容的点击
        String text1 = getString(R.string.sign_tx_policy_terms_of_service);
        String text2 = getString(R.string.sign_tx_policy_privacy_policy);
        // Both link texts share one string so that a single TextView can hold both spans; the "&"
        // sits between them as plain, unclickable text.
        String tx = text1 + "&" + text2;
        SpannableStringBuilder builder = new SpannableStringBuilder(tx);
        //textview不设置会无效
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());
        // text1 begins tx, so ts1 is 0 and te1 is exclusive; for text1 "Terms" the span covers [0,
        // 5).
        int ts1 = tx.indexOf(text1);
        int te1 = ts1 + text1.length();
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.vendor.example/v1/app/user/terms/service");
                intent.putExtra("title", "Terms");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The base call applies the default link styling first, so the colour and
                // underline set after it take effect.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        builder.setSpan(clickableSpan1, ts1, te1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // indexOf finds the first match, so this relies on text2 not also occurring inside text1.
        // With "Terms" and "Privacy", ts2 is 6 and te2 is 13.
        int ts2 = tx.indexOf(text2);
        int te2 = ts2 + text2.length();
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.vendor.example/v1/app/user/terms/policy");
                intent.putExtra("title", "Policy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        };
        builder.setSpan(clickableSpan2, ts2, te2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Setting the text only after both spans are attached means one assignment shows both
        // links.
        policyTV.setText(builder);
    }


    public void onCheckUpdate(View view) {

    }


    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public static int getLocalVersion(Context ctx) {
        // Stays 0 when the package lookup throws, so the caller gets 0 rather than an exception.
        int versionCode = 0;
        try {
            // Looks up the app's own package, with flags 0 because only the version fields are
            // read.
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
           versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取版本号名称
     *
     * @param context 上下文
     */
    public static String getLocalVersionName(Context context) {
        // Returns "" when the lookup throws.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_about_layout;
    }
}

/*
 * Shows the app's version name and build number and renders one line of legal text in which the
 * terms part and the privacy part are separate tappable links. onCreate calls initView once;
 * initView reads the version through the two static package-manager helpers, formats it, then
 * builds a SpannableStringBuilder from "terms&privacy" with one ClickableSpan over each part. Each
 * span opens WebViewActivity with a "url" and a "title" extra. The helpers fall back to 0 and ""
 * when the package lookup throws NameNotFoundException, so the screen still shows a version line.
 */
package com.xm.adorcam.activity.user;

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
import androidx.annotation.Nullable;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;

public class AboutActivity extends BaseActivity {


    private CommonTitleBar titleBar;
    private TextView verTv;
    private TextView policyTV;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_about_layout;
    }


    /**
     * Must run after the layout is set, since every view is looked up by id and used right away;
     * onCreate calls it after super.onCreate.
     */
    private void initView() {
        titleBar = findViewById(R.id.about_title_bar);
        // Fake bold draws the title text bolder without changing the typeface.
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {

                // Only the left title-bar button is handled, and it closes the screen; all other
                // actions are ignored.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }

            }
        });


        verTv = findViewById(R.id.about_app_version);
        policyTV = findViewById(R.id.about_app_policy);

        int verCode = getLocalVersion(this);
        String verName = getLocalVersionName(this);

        StringBuffer sb = new StringBuffer();
        // With versionName "1.2.0" and versionCode 12 this gives "V1.2.0 Build:12"; if both
        // lookups fail it gives "V Build:0".
        sb.append("V").append(verName).append(" ").append("Build:").append(verCode);

        verTv.setText(sb.toString());

        String sign_tx_policy_terms_of_service = getString(R.string.sign_tx_policy_terms_of_service);
        String sign_tx_policy_privacy_policy = getString(R.string.sign_tx_policy_privacy_policy);

        // Both parts live in one string so their spans can share a single TextView; the terms text
        // always comes first, starting at index 0.
        String content = sign_tx_policy_terms_of_service + "&" + sign_tx_policy_privacy_policy;

        SpannableStringBuilder totalBuilder = new SpannableStringBuilder(content);

        int termsStart = 0;
        int policyStart = 0;

        termsStart = content.indexOf(sign_tx_policy_terms_of_service);

        // indexOf returns the first match. If the privacy text also occurs inside the terms text,
        // this span starts at that earlier spot. For example, "Terms&Policy" gives termsStart = 0
        // (span 0..5) and policyStart = 6 (span 6..12).
        policyStart = content.indexOf(sign_tx_policy_privacy_policy);


        // The span covers exactly the terms text, and tapping it opens WebViewActivity with the
        // terms address and the title "Terms".
        totalBuilder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {

                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.camvendor.example/v1/app/user/terms/service");
                intent.putExtra("title", "Terms");
                startActivity(intent);

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The super call sets the default link look first, and the two lines after it then
                // force the accent color and an underline on every draw.
                super.updateDrawState(ds);

                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }


        }, termsStart, termsStart + sign_tx_policy_terms_of_service.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // The second span is built the same way over the privacy text and opens WebViewActivity
        // with the title "Policy".
        totalBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.camvendor.example/v1/app/user/terms/policy");
                intent.putExtra("title", "Policy");
                startActivity(intent);

            }


            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        }, policyStart, policyStart + sign_tx_policy_privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        policyTV.setText(totalBuilder);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpans, so
        // neither link would respond.
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());


    }



    public void onCheckUpdate(View view) {



    }


    /**
     * 功能描述：传入上下文，获取的当前的app的versionCode
     *
     * @param context 上下文
     * @return versionCode
     */
    public static int getLocalVersion(Context context) {
        // The value stays 0 when the package cannot be found, so callers always get a number.
        int localVersion = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }


    public static String getLocalVersionName(Context context) {

        // The value stays "" when the lookup fails, so the version line still builds without null.
        String versionName = "";

        try {
            versionName = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}

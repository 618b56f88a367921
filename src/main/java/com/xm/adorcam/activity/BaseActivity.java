/*
 * Base for the app's activities: onCreate installs the layout id that each subclass returns from
 * initLayout, then hooks the content view to AndroidBottomSoftBar. Permission results come back
 * through onRequestPermissionsResult, which calls the overridable popAlterDialog hook when any
 * requested permission was refused.
 */
package com.xm.adorcam.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.xm.adorcam.utils.AndroidBottomSoftBar;

import java.util.HashMap;

/**
 * 每个Activity都需要继承的基本活动页面
 */

public abstract class BaseActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public HashMap<Integer, Object> cmdMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the compatibility delegate before the layout is set. Looking up
        // android.R.id.content needs the content view installed first.
        super.onCreate(savedInstanceState);
        // initLayout runs inside super.onCreate, before a subclass's own onCreate body continues,
        // so it must not rely on fields that the subclass sets later in onCreate.
        setContentView(initLayout());
        // 适配底部虚拟导航栏
        AndroidBottomSoftBar.assistActivity(findViewById(android.R.id.content), this);
    }

    /**
     * 子类必须实现
     */
    protected abstract int initLayout();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop returns at the first refused result, so popAlterDialog runs at most once per
        // callback even if several permissions were denied; an empty grantResults array shows
        // nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                popAlterDialog();
                return;
            }
        }
    }


    /**
     * 子类根据需求重写
     */
    public void popAlterDialog() {

    }
}

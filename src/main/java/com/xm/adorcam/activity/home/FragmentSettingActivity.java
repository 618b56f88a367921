/*
 * Hosts one fragment in a shared container, chosen by the int extra "intent": 1 adds a
 * SecurityFragment, 2 an EventPlayFragment, 3 a CameraEventFragment, and any other value adds
 * none. A fragment is added only on a fresh start, since after recreation the fragment manager
 * restores it. The activity also exposes its bottom delete bar and text views so the hosted
 * fragment can drive the selection UI, and it keeps the screen on.
 */
package com.xm.adorcam.activity.home;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.utils.AppLog;

/**
 *   Fragment 容器
 * */
public class FragmentSettingActivity extends BaseActivity{

    /**
     * Set only for case 2; after recreation it points to the restored instance.
     */
    EventPlayFragment eventPlayFragment;

    private RelativeLayout relativeLayout;
    private TextView selectTv,deleteTv,allReadTv;

    @Override
    protected int initLayout() {
        return R.layout.activity_security_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Defaults to 0, so a missing extra adds no fragment.
        int intent = getIntent().getIntExtra("intent",0);
        if (intent == 1) {
            int deviceIndex = getIntent().getIntExtra("index",0);
            int mode = getIntent().getIntExtra("mode", 1);
            Bundle bundle = new Bundle();
            // The device index is passed under the key "intent", together with mode (default 1)
            // and setting=true.
            bundle.putInt("intent",deviceIndex);
            bundle.putInt("mode", mode);
            bundle.putBoolean("setting", true);
            SecurityFragment securityFragment = new SecurityFragment();
            securityFragment.setArguments(bundle);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.security_setting_fragment_container,securityFragment).commit();
            }
        }else if(intent == 2) {
            String deviceSn = getIntent().getStringExtra("device_sn");
            AppLog.log("deviceSn = " + deviceSn);
            eventPlayFragment = new EventPlayFragment();
            Bundle bundle = new Bundle();
            bundle.putString("device_sn", deviceSn);
            eventPlayFragment.setArguments(bundle);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.security_setting_fragment_container, eventPlayFragment).commit();
            } else {
                // Replaces the new, unattached instance created above with the one the manager
                // restored.
                eventPlayFragment = (EventPlayFragment) getSupportFragmentManager().findFragmentById(R.id.security_setting_fragment_container);
            }

        } else if(intent == 3) {
            String deviceSn = getIntent().getStringExtra("device_sn");
            CameraEventFragment cameraEventFragment=new CameraEventFragment();
            Bundle bundle = new Bundle();
            bundle.putString("device_sn", deviceSn);
            cameraEventFragment.setArguments(bundle);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.security_setting_fragment_container, cameraEventFragment).commit();
            }
        }
        // These views belong to the activity layout, so they can be looked up here even though the
        // fragment commit runs later.
        selectTv = findViewById(R.id.home_tab_select_num);
        deleteTv = findViewById(R.id.home_tab_select_delete);
        allReadTv = findViewById(R.id.home_tab_all_read);
        relativeLayout = findViewById(R.id.home_tab_delete);
    }


    /**
     * Shows or hides the delete bar; it only works after onCreate has assigned relativeLayout.
     */
    public void setRelativeLayoutVisibility(int visibility){
        relativeLayout.setVisibility(visibility);
    }
    public TextView getAllReadTv() {
        return allReadTv;
    }

    public TextView getDeleteTv() {
        return deleteTv;
    }

    public TextView getSelectTv() {
        return selectTv;
    }
}

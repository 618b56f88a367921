/*
 * Collects the Wi-Fi name and password for a camera in the add-device guide. On resume it checks
 * that location is on, then that Wi-Fi is enabled and connected, showing a dialog when either
 * fails. It then fills the name from the current connection and the password stored in DBUtils
 * under "ssid_" plus the name. A registered network listener refills both fields whenever a
 * connection comes up, and it is unregistered in onStop and cleanData. The next button rejects an
 * empty name and checks the band through WifiUtils.is24GHzWifi. Every branch can reach a
 * confirmation dialog, whose confirm calls next(), and next() saves the password and appends a
 * CameraSyncFragment carrying the name, the password and the add type. The circleDialog field
 * holds the most recently shown dialog, so each new dialog can dismiss the previous one.
 */
package com.xm.adorcam.activity.device.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.NetworkUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.GpsUtil;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.WifiUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiConfigFragment extends GuideBase {
    private View rootView;
    private Button nextBT;
    private TextView changeNetwork;
    private EditText passwordET;
    private EditText ssidET;
    private ImageView eyeIV;
    private ImageView clearIV;
    private ViewPager viewPager;

    // one instance, so that it can be unregistered again
    private final NetworkUtils.OnNetworkStatusChangedListener networkStatusListener = new NetworkUtils.OnNetworkStatusChangedListener() {
        @Override
        public void onConnected(NetworkUtils.NetworkType networkType) {
            AppLog.log(networkType.name());
            // Reloading on connect means a network chosen in system settings shows up in the form,
            // but it also overwrites any password typed for the previous name.
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }

        @Override
        public void onDisconnected() {

        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once per fragment instance; later onCreateView calls return the cached view
        // with its listeners already attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_wifi_config, container, false);
            nextBT = rootView.findViewById(R.id.guide_wifi_config_next);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextPager();
                }
            });
            passwordET=rootView.findViewById(R.id.guide_wifi_password_et);
            changeNetwork=rootView.findViewById(R.id.guide_wifi_config_change);
            ssidET=rootView.findViewById(R.id.guide_wifi_ssid_et);
            eyeIV=rootView.findViewById(R.id.guide_wifi_password_eye);
            // HideReturnsTransformationMethod shows plain characters, so the password starts out
            // visible. The eye button switches between this and the masking method.
            passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            clearIV=rootView.findViewById(R.id.guide_wifi_password_vis);
            clearIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passwordET.setText("");
                }
            });
            eyeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This compares by identity against the shared getInstance() object, which
                    // works because both transformation methods are used only through their shared
                    // instances here.
                    if(passwordET.getTransformationMethod()==HideReturnsTransformationMethod.getInstance()){
                        eyeIV.setImageResource(R.drawable.edit_not_display);
                        passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }else {
                        eyeIV.setImageResource(R.drawable.edit_display);
                        passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
            });
            changeNetwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // startActivity throws when no activity handles ACTION_PICK_WIFI_NETWORK. The
                    // catch turns that into a toast.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.showToast("Error:operation failure");
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location check comes first, and openWiFi runs only when location is on, so resume
        // shows at most one of these two dialogs. Cancelling the location dialog runs openWiFi
        // afterwards.
        if(!GpsUtil.isOPen(getContext())){
            showWifiStateDialog(getString(R.string.dialog_local_not_open), 4);
        }else {
            openWiFi();
        }
        // Requests Wi-Fi on whether or not a dialog was just shown. initData follows straight
        // after, so the fields reflect whatever connection exists at this moment.
        if (!NetworkUtils.getWifiEnabled()) {
            AppLog.log("open wifi");
            NetworkUtils.setWifiEnabled(true);
        }
        initData();
        NetworkUtils.registerNetworkStatusChangedListener(networkStatusListener);

    }

    /**
     * Fills the form from the current connection. Example: a connection named Home reads the key
     * "ssid_Home" and shows the stored password, or an empty field if nothing is stored. An empty
     * name, which includes the "<unknown ssid>" case, clears the password.
     */
    private void initData() {
       String ssid=getSSID();
        ssidET.setText(ssid);
       if(!TextUtils.isEmpty(ssid)){
           String value= DBUtils.getInstance().getValue("ssid_"+ssid);
           if(value!=null){
               passwordET.setText(value);
           }else {
               passwordET.setText("");
           }
       }else {
           passwordET.setText("");
       }
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkUtils.unregisterNetworkStatusChangedListener(networkStatusListener);
    }

    /**
     * Replaces every page after the current one with a CameraSyncFragment and advances to it.
     */
    private void next(){
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> fragmentList = activity.fragmentAdapter.getList();
        if(viewPager==null){
            return;
        }
        // Drops trailing pages until the current page is the last one. Example: with a size of 5
        // and the current page at 2, indexes 4 and 3 are removed, the new fragment is added at
        // index 3 and the pager moves to 3.
        if (viewPager.getCurrentItem() != fragmentList.size() - 1) {
            while (viewPager.getCurrentItem() != fragmentList.size() - 1) {
                fragmentList.remove(fragmentList.size() - 1);
            }
        }
        String ssid=ssidET.getText().toString().trim();
        // The trimmed password is stored under the trimmed name, so initData fills it in the next
        // time this network is current.
        DBUtils.getInstance().saveValue("ssid_"+ssid,passwordET.getText().toString().trim());
        CameraSyncFragment cameraSyncFragment = new CameraSyncFragment();
        // A new Bundle is built here, unlike the search fragment, so this page's own arguments are
        // not passed on.
        Bundle bundle=new Bundle();
        bundle.putString(BUNDLE_SSID_KEY,ssidET.getText().toString().trim());
        bundle.putString(BUNDLE_PASSWORD_KEY,passwordET.getText().toString().trim());
        bundle.putInt(BUNDLE_ADD_TYPE_KEY,BUNDLE_VALUE_ADD_CAMERA);
        cameraSyncFragment.setArguments(bundle);
        fragmentList.add(cameraSyncFragment);
        // The next fragment gets the shared title view and pager so it can set its title and move
        // pages itself.
        cameraSyncFragment.setTitleTextView(textView);
        cameraSyncFragment.setViewPager(viewPager);
        activity.fragmentAdapter.setList(fragmentList);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void cleanData() {
        NetworkUtils.unregisterNetworkStatusChangedListener(networkStatusListener);
    }

    TextView textView;

    @Override
    public void setTitleTextView(TextView textView) {
        this.textView=textView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager=viewPager;
    }

    /**
     * Sets the page title. Voice prompts play only when location is on and the guide_voice
     * preference is true, which it is by default. The country code defaults to 1 and is passed
     * with 2 to startPlayGuide.
     */
    @Override
    public void fetchData() {
        AppLog.log("WifiConfigFragment----->fetchData");
        if(textView!=null){
            textView.setText(getString(R.string.gateway_connection_wifi_setup));
        }
        if(GpsUtil.isOPen(getContext())&&MMKVUtils.getAnnounceInstant().getBoolean("guide_voice",true)){
            int country= MMKVUtils.getUserInstant().getInt("country_code",1);
            MediaPlayerUtils.getInstance().startPlay(getContext(), R.raw.guide_wifi_password);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(),country,2);
        }
    }


    /**
     * Android reports "<unknown ssid>" when the name is unavailable. Mapping it to an empty string
     * makes initData and show treat it as no name.
     */
    public String getSSID(){
        String ssid = getWifiSsid(getActivity());
        if(ssid!=null&&ssid.equals("<unknown ssid>")){
            AppLog.log("获取不到 ssid");
            ssid="";
        }
        return ssid;
    }


    public void nextPager(){
        //数据校验
        show(ssidET.getText().toString().trim(),passwordET.getText().toString().trim());
    }

    /**
     * Validates the entered name, then picks a dialog from the band check.
     */
    public void show(String ssid,String password){
        if(ssid==null||ssid.isEmpty()) {
            AppLog.log("WiFi 不能为空");
            Toast.makeText(getActivity(),getString(R.string.dialog_wifi_config_name_empty),Toast.LENGTH_SHORT).show();
            return;
        }
        // Dismisses any dialog still open, so the one shown below is the only one on screen.
        if(circleDialog!=null){
            circleDialog.dialogDismiss();
        }
        // A result of 3 shows a not-found dialog whose continue button still leads to
        // confirmation. A result of 2 shows the custom retry/exit dialog, where retry also leads
        // to confirmation. Any other result goes straight to the confirmation dialog.
        int isSsidTo2_4G = isSsidTo2_4G(ssid);
        if(isSsidTo2_4G==3){
            showWifiStateDialog(getString(R.string.dialog_wifi_not_find),3);
        }else if(isSsidTo2_4G==2){
            showWifiStateDialog(getString(R.string.dialog_wifi_no_24g),2);
        }else {
            showConnectInfoDialog();
        }
    }

    /**
     * Overwritten by every dialog this class shows. Dismiss calls act only on the most recent one.
     */
    BaseCircleDialog circleDialog;

    private int isSsidTo2_4G(String ssid) {
       return WifiUtils.getInstance().is24GHzWifi(ssid);
    }




    /**
     * Finds the saved configuration whose networkId matches the current connection and strips one
     * leading and one trailing double quote. It returns an empty string when no configuration
     * matches.
     */
    public String getWIFISSID2(Activity activity) {

        WifiManager wifiManager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int netId = info.getNetworkId();
        List<WifiConfiguration> config = wifiManager.getConfiguredNetworks();
        String wifiName = "";
        for(WifiConfiguration con : config) {
            if (con.networkId == netId) {
                wifiName = con.SSID;
                break;
            }
        }
        if (wifiName.startsWith("\"")) {
            wifiName = wifiName.substring(1);
        }
        if (wifiName.endsWith("\"")) {
            wifiName = wifiName.substring(0, wifiName.length() - 1);
        }
        return wifiName;

    }

    /**
     * The path depends on the SDK level. Levels up to O (26) and exactly P (28) read WifiManager,
     * O_MR1 (27) reads the active NetworkInfo extra info, and any higher level returns an empty
     * string. All double quotes are removed from the name.
     */
    public String getWIFISSID(Activity activity) {
        String ssid = "";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
            ssid = ssid.replace("\"", "");
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            ConnectivityManager connManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    ssid = networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        return ssid;
    }


    /**
     * This is the lookup getSSID uses. Every double quote is removed, so the reported value
     * "\"Home\"" becomes Home.
     */
    public String getWifiSsid(Activity activity){
        String ssid = "";
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = wifiManager.getConnectionInfo().getSSID();
        ssid = ssid.replace("\"", "");
        return ssid;
    }

    /**
     * Hint dialog: type 3 = network not found, 4 = location off, otherwise a custom retry/exit body.
     */
    private void showWifiStateDialog(String meesage, int type) {
        // Title, width and text styling are shared by all types. The buttons or body are added by
        // the branches below.
        CircleDialog.Builder builder = new CircleDialog.Builder()
                .setTitle(getString(R.string.dialog_hint))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;//加粗
                        params.textSize = 18;
                    }
                })
                .setWidth(0.75f)
                .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                .setText(meesage)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                });
        if (type == 3) {
            builder.setPositive(getString(R.string.dialog_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   showConnectInfoDialog();
                }
            }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).configNegative(new ConfigButton() {
                @Override
                public void onConfig(ButtonParams params) {
                    params.textColor = getResources().getColor(R.color.color_user_menu_email);
                }
            });
        } else if (type == 4) {
            builder.setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling plays the same prompts fetchData would play, since fetchData
                    // skips them while location is off. It then runs the Wi-Fi check that onResume
                    // skipped.
                    if(MMKVUtils.getAnnounceInstant().getBoolean("guide_voice",true)){
                        int country= MMKVUtils.getUserInstant().getInt("country_code",1);
                        MediaPlayerUtils.getInstance().startPlay(getContext(), R.raw.guide_wifi_password);
                        MediaPlayerUtils.getInstance().startPlayGuide(getContext(),country,2);
                    }
                    openWiFi();
                }
            }).configNegative(new ConfigButton() {
                @Override
                public void onConfig(ButtonParams params) {
                    params.textColor = getResources().getColor(R.color.color_user_menu_email);
                }
            });
        } else {
            // Used for type 2. Both actions in the body dismiss the dialog through circleDialog,
            // which holds this dialog by the time they are clicked, and retry then opens the
            // confirmation dialog.
            builder.setBodyView(R.layout.dialog_custom_layout, new OnCreateBodyViewListener() {
                @Override
                public void onCreateBodyView(View view) {
                    ((TextView) view.findViewById(R.id.dialog_submit_tv)).setText(meesage);
                    view.findViewById(R.id.dialog_retry_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (circleDialog != null) {
                                circleDialog.dialogDismiss();
                            }
                            showConnectInfoDialog();
                        }
                    });
                    view.findViewById(R.id.dialog_exit_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (circleDialog != null) {
                                circleDialog.dialogDismiss();
                            }
                        }
                    });
                }
            });
        }
        // The shown dialog is stored so the body listeners and the next show call can dismiss it.
        circleDialog = builder.show(getFragmentManager());
    }

    /**
     * Shows the name and the password in plain text for the user to confirm. Example body: the
     * confirm message, then "<name label>: Home", then "<password label>: abc123".
     */
    private void showConnectInfoDialog(){
        if(circleDialog!=null){
            circleDialog.dialogDismiss();
        }
       String confirmMessage=getString(R.string.dialog_guide_wifi_config_message);
        String wifiName=getString(R.string.wifi_setup_wifi_name);
        String ssid=ssidET.getText().toString().trim();
        String wifiPas=getString(R.string.account_setting_password_wifi);
        String pass=passwordET.getText().toString().trim();

        CircleDialog.Builder builder = new CircleDialog.Builder()
                .setTitle(getString(R.string.dialog_hint))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;//加粗
                        params.textSize = 18;
                    }
                })
                .setWidth(0.8f)
                .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                .setText(confirmMessage+"\n"+wifiName+": "+ssid+"\n"+wifiPas+": "+pass)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from next() is printed and swallowed inside the click
                        // handler. If it is thrown before setCurrentItem, the pager stays on this
                        // page.
                        try{
                            next();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {

                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = getResources().getColor(R.color.color_user_menu_email);
                    }
                });
              circleDialog= builder.show(getFragmentManager());
    }


    /**
     * Prompts when Wi-Fi is off or not connected. The only button opens the system Wi-Fi picker,
     * and the dialog is stored in circleDialog like the others.
     */
    private void openWiFi() {
        if (!WifiUtils.getInstance().getWifiEnable() || !WifiUtils.getInstance().getConnectState()) {
            circleDialog = new CircleDialog.Builder()
                    .setTitle(getString(R.string.dialog_hint))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;//加粗
                            params.textSize = 18;
                        }
                    })
                    .setWidth(0.8f)
                    .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                    .setText(getString(R.string.dialog_wifi_open_connect_hint))
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                        }
                    })
                    .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                            startActivity(intent);
                        }
                    }).show(getFragmentManager());
        }
    }

}

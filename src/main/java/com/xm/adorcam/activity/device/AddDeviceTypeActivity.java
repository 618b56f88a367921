/*
 * Presents a grid of device types to add and routes each choice to a setup guide. On create it
 * keeps the screen on, builds the grid, starts a looping LED animation and, once location and
 * Wi-Fi permissions are granted, starts a Wi-Fi scan. A spoken guide plays on resume while the
 * "guide_voice" MMKV flag is true, and the speaker button toggles that flag. Picking a type fills
 * the static guide list through getDeviceGuideInfo before starting AddGuideActivity. The doorbell
 * type first needs a home base, and the dingdong type first needs a camera picked from a popup. A
 * result of 200 or RESULT_OK from a launched screen closes this one.
 */
package com.xm.adorcam.activity.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.codingending.popuplayout.PopupLayout;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.camera.DingDongTipsActivity;
import com.xm.adorcam.activity.device.guide.DoorbellFragment;
import com.xm.adorcam.activity.device.guide.EthernetFragment;
import com.xm.adorcam.activity.device.guide.GuideBase;
import com.xm.adorcam.activity.device.guide.WifiConfigFragment;
import com.xm.adorcam.common.DeviceModel;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.WifiUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择添加的设备类型
 */
public class AddDeviceTypeActivity extends BaseActivity {

    private GridView gridView;
    private CommonTitleBar titleBar;
    private ImageView speakerIm;
    /**
     * Filled by ItemTypeAdapter's constructor. Grid click positions index straight into it, so the
     * grid and the click handler share its order.
     */
    ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    /**
     * Static, so it outlives this instance and is exposed through getGuideBaseList. Each guide
     * launch clears and refills it.
     */
    static ArrayList<GuideBase> list = new ArrayList<>();
    /**
     * Holds whichever popup was shown last. Both popups store themselves here, which lets the
     * doorbell list dismiss itself on a tap.
     */
    private PopupLayout popupLayout;
    /**
     * Non-null while the no-home-base dialog is open, so repeated taps do not stack a second
     * dialog.
     */
    private BaseCircleDialog mDialog;

    @Override
    protected int initLayout() {
        return R.layout.activity_add_device_type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防止锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();

        // The Wi-Fi scan starts only when all permissions are granted. A denial is ignored, and
        // the grid stays usable.
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                WifiUtils.getInstance().startScan();
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the default of true, a first visit plays the guide. The country code falls back to
        // 1 when none is stored.
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
            int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(AddDeviceTypeActivity.this, country_code, 1);
        } else {
            speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the guide on every pause, and onResume starts it again if the flag is still set.
        MediaPlayerUtils.getInstance().stopPlayer();
    }

    private void initView() {
        titleBar = findViewById(R.id.add_device_type_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener((v, action, tag) -> {
            // 2: left (back) button
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                MediaPlayerUtils.getInstance().stopPlayer();
                AddDeviceTypeActivity.this.finish();
            }
        });
        speakerIm = findViewById(R.id.guide_speaker_im);
        speakerIm.setOnClickListener(v -> {
            // Reads the current flag, stores its opposite, and brings the icon and playback in
            // line with the new value.
            if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
                speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
                MMKVUtils.getAnnounceInstant().encode("guide_voice", false);
                MediaPlayerUtils.getInstance().stopPlayer();
            } else {
                MMKVUtils.getAnnounceInstant().encode("guide_voice", true);
                speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
                int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
                MediaPlayerUtils.getInstance().startPlayGuide(AddDeviceTypeActivity.this, country_code, 1);
            }
        });
        gridView = findViewById(R.id.add_device_type_grid_view);
        ItemTypeAdapter adapter = new ItemTypeAdapter(this);
        gridView.setAdapter(adapter);
        ImageView imageView = findViewById(R.id.add_device_type_image);
        imageView.setImageResource(R.drawable.a3_config_led);
        // The cast requires the drawable to be an animation list. setOneShot(false) makes it loop,
        // and stopping a running animation first makes start replay it from the first frame.
        AnimationDrawable ad = (AnimationDrawable) imageView.getDrawable();
        ad.setOneShot(false);
        if (ad.isRunning()) {
            ad.stop();
        }
        ad.start();

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Types are matched by comparing their localized labels from getString, so the labels
            // in DeviceModel and in these checks have to be the same strings.
            if (deviceModels.get(position).getModel().equals(getString(R.string.add_device_type_door_bell))) {
                // A doorbell is added through a home base the user owns
                List<DeviceInfo> cameraList = DBUtils.getInstance().getHomeBaseList();
                ArrayList<DeviceInfo> list = new ArrayList<>();
                for (DeviceInfo cameraInfo : cameraList) {
                    if (cameraInfo == null) {
                        continue;
                    }
                    // Keeps only entries whose device type is 1 and share level is 1. Null entries
                    // are skipped.
                    if (cameraInfo.getDeviceType() == 1 && cameraInfo.getShareLevel() == 1) {
                        list.add(cameraInfo);
                    }
                }
                AppLog.log("当前绑定基站数量 size = " + list.size());
                // With no match the user is asked to add a home base. With one match the flow goes
                // straight on with that base's serial. With two or more, a popup lets the user
                // choose.
                if (list.size() == 0) {
                    showNoHomeBaseDialog();
                } else if (list.size() == 1) {
                    getDeviceGuideInfo(deviceModels.get(position));
                    Intent intent = new Intent(AddDeviceTypeActivity.this, AddGuideActivity.class);
                    intent.putExtra("intent_add_device_type", 3);
                    intent.putExtra("device_sn", list.get(0).getDeviceSn());
                    startActivityForResult(intent, 100);
                } else {
                    showSelectHomeBaseWindow(deviceModels.get(position), list);
                }
            } else if (deviceModels.get(position).getModel().equals(getString(R.string.add_device_type_dingdong))) {
                showDoorbellList();
            } else {
                getDeviceGuideInfo(deviceModels.get(position));
                Intent intent = new Intent(AddDeviceTypeActivity.this, AddGuideActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Shared field adapter for the dingdong camera popup. replaceData swaps its rows each time the
     * popup opens.
     */
    private BaseQuickAdapter mQuickAdapter = new BaseQuickAdapter<DeviceInfo, BaseViewHolder>(R.layout.dialog_home_base_list_item) {
        @Override
        protected void convert(BaseViewHolder helper, DeviceInfo item) {
            helper.setText(R.id.home_base_tv, item.getName());
        }
    };

    /**
     * arrayList holds the already filtered home bases. Tapping a row starts the doorbell guide for
     * that base's serial.
     */
    private void showSelectHomeBaseWindow(DeviceModel deviceModel, ArrayList<DeviceInfo> arrayList) {
        View view = LayoutInflater.from(AddDeviceTypeActivity.this).inflate(R.layout.dialog_home_base_list_layout, null);
        ListView listView = view.findViewById(R.id.home_base_list_view);

        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return arrayList.size();
            }

            @Override
            public DeviceInfo getItem(int position) {
                return arrayList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_home_base_list_item, parent, false);
                    convertView.setTag(new ViewHolder(convertView));
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.nameTv.setText(getItem(position).getName());
                return convertView;
            }

            class ViewHolder {
                private TextView nameTv;

                public ViewHolder(View itemView) {
                    nameTv = itemView.findViewById(R.id.home_base_tv);
                }
            }
        };
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // getItemAtPosition returns the adapter's getItem, which is the DeviceInfo at that
            // row.
            DeviceInfo deviceInfo = (DeviceInfo) parent.getItemAtPosition(position);
            AppLog.log(deviceInfo.toString());
            getDeviceGuideInfo(deviceModel);
            Intent intent = new Intent(AddDeviceTypeActivity.this, AddGuideActivity.class);
            intent.putExtra("intent_add_device_type", 3);
            intent.putExtra("device_sn", deviceInfo.getDeviceSn());
            startActivityForResult(intent, 100);
        });

        popupLayout = PopupLayout.init(this, view);
        popupLayout.setDismissListener(new PopupLayout.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        popupLayout.show();
    }

    public static ArrayList<GuideBase> getGuideBaseList() {
        return list;
    }

    /**
     * Clears the shared list and adds the one guide fragment whose label matches. A label that
     * matches none leaves the list empty. Callers use only this effect on the list.
     */
    private ArrayList<GuideBase> getDeviceGuideInfo(DeviceModel item) {
        list.clear();
        if (item.getModel().equals(getString(R.string.add_device_type_battery_camera))) {
            list.add(new WifiConfigFragment());
        } else if (item.getModel().equals(getString(R.string.add_device_type_home_base))) {
            list.add(new EthernetFragment());
        } else if (item.getModel().equals(getString(R.string.add_device_type_door_bell))) {
            list.add(new DoorbellFragment());
        }
        return null;
    }

    /**
     * Prompts the user to add a home base first
     */
    private void showNoHomeBaseDialog() {
        // Opens only when no dialog is already showing.
        if (mDialog == null) {
            mDialog = IosDialog.showNegativeAndPositive(getString(R.string.add_device_guide_no_homebase_hint), getString(R.string.dialog_add),
                    getString(R.string.dialog_cancel), v -> {
                        // The positive button starts the home base guide for every model whose
                        // label matches the home base label.
                        for (int i = 0; i < deviceModels.size(); i++) {
                            if ((getString(R.string.add_device_type_home_base)).equals(deviceModels.get(i).getModel())) {
                                getDeviceGuideInfo(deviceModels.get(i));
                                Intent intent = new Intent(AddDeviceTypeActivity.this, AddGuideActivity.class);
                                startActivityForResult(intent, 100);
                            }
                        }
                    }, v -> {

                    }).setOnDismissListener(dialog -> {
                // Clearing the field lets the dialog open again after it is dismissed.
                if (mDialog != null) {
                    mDialog = null;
                }
            }).setTitle(getString(R.string.dialog_hint)).show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log("onActivityResult-->" + requestCode + ",resultCode = " + resultCode);
        // A result of 200 just closes this screen. A result of RESULT_OK (-1) also asks
        // for a refresh first. Any other result, such as a cancel, keeps the user here.
        if (resultCode == 200) {
            finish();
        } else if (resultCode == RESULT_OK) {
            // Ask for the device list to be refreshed
            EventBus.getDefault().post(ABusBase.newInstance("refresh_device"));
            finish();
        }
    }

    private void showDoorbellList() {
        View view = LayoutInflater.from(AddDeviceTypeActivity.this).inflate(R.layout.dialog_doorbell_list, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        // A null camera list yields an empty popup instead of an error.
        List<DeviceInfo> cameraList = DBUtils.getInstance().getCameraList();
        List<DeviceInfo> saveList = new ArrayList<>();
        if (cameraList != null) {
            for (DeviceInfo device : cameraList) {
                // Keeps cameras whose model equals "CM033". With the constant first, a null model
                // is simply skipped.
                if ("CM033".equals(device.getDeviceModel())) {
                    saveList.add(device);
                }
            }
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mQuickAdapter);
        mQuickAdapter.replaceData(saveList);
        mQuickAdapter.setOnItemClickListener((adapter, view1, i) -> {
            // saveList is the same list handed to the adapter, so the tapped index matches.
            DeviceInfo item = saveList.get(i);
            Intent intent = new Intent(AddDeviceTypeActivity.this, DingDongTipsActivity.class);
            intent.putExtra("device_sn", item.getDeviceSn());
            // Request code 0. onActivityResult ignores the request code, so a 200 or RESULT_OK
            // result from this screen also closes this activity.
            startActivityForResult(intent, 0);
            if (popupLayout != null) {
                popupLayout.dismiss();
            }
        });

        popupLayout = PopupLayout.init(this, view);
        popupLayout.setDismissListener(new PopupLayout.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popupLayout.show();
    }

    private class ItemTypeAdapter extends BaseAdapter {
        private Context mContext;

        public ItemTypeAdapter(Context context) {
            // Rows are inflated with the application context. Clearing deviceModels keeps a
            // rebuilt adapter from duplicating entries, and exactly one type, the battery camera,
            // is added, so the grid shows a single cell.
            this.mContext = context.getApplicationContext();
            deviceModels.clear();
            deviceModels.add(new DeviceModel(getString(R.string.add_device_type_battery_camera), R.drawable.bt_green_selector_duf));
        }

        class ViewHolder {
            TextView betaText;
            ImageView itemImg;
            TextView itemText;

        }

        @Override
        public int getCount() {
            return deviceModels.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so the grid's click handler reads deviceModels directly instead of
            // going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_add_type_item, parent, false);
                viewHolder.itemImg = convertView.findViewById(R.id.a_add_type_item_icon);
                viewHolder.itemText = convertView.findViewById(R.id.a_add_type_item_name);
                viewHolder.betaText = convertView.findViewById(R.id.a_add_type_item_bate);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.itemImg.setImageResource(deviceModels.get(position).getIcon());
            viewHolder.itemText.setText(deviceModels.get(position).getModel());
            // The beta label is made visible only for models flagged as beta.
            if (deviceModels.get(position).isBeta()) {
                viewHolder.betaText.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}

/*
 * Lists the child devices of one device and, under each, builds toggle rows for the single scene
 * mode passed in: record, push, camera alarm, and base alarm as well when the parent is type 1.
 * Each bind reads the stored scene state, finds the entry whose camera serial matches the child,
 * and picks that entry's RespSceneMode for the adapter's mode. Checkboxes start from that object,
 * and toggling writes 0 or 1 back into it. Bind also overwrites the shared fields currentMode,
 * respScene and sceneMode, so after binding they hold the values of the last matching row bound.
 * Callers read them through the getters.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.entity.resp.scene.RespSceneMode;
import com.xm.halo.entity.resp.scene.RespSceneState;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;

import java.util.List;

public class SecurityModeSettingAdapter extends RecyclerView.Adapter<SecurityModeSettingAdapter.DeviceViewHolder> {
    private Context mContext;
    private DeviceInfo mDeviceInfo;
    /**
     * The parent device's child items. A null list gives zero rows.
     */
    private List<DeviceInfo> list;
    /**
     * The last mode object matched during bind; it stays null until a row finds a match.
     */
    private RespSceneMode sceneMode = null;
    /**
     * The scene mode whose settings these rows edit.
     */
    private int mode;
    private RespScene respScene;
    /**
     * scene_mode of the last matched scene entry, unless it is later overwritten by
     * setCurrentMode.
     */
    private int currentMode;

    /**
     * deviceInfo is dereferenced at once, so it must not be null.
     */
    public SecurityModeSettingAdapter(Context mContext, DeviceInfo deviceInfo, int mode) {
        LogPrint.print_s("deviceInfo = " + deviceInfo);
        this.list = deviceInfo.getDeviceItems();
        mDeviceInfo = deviceInfo;
        this.mContext = mContext;
        this.mode = mode;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_security_mode_item, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view, viewType, parent);
        return holder;
    }

    public RespSceneMode getSceneMode() {
        return sceneMode;
    }

    /**
     * True when the scene's current mode equals the mode this adapter edits.
     */
    public boolean getCurrentMode() {
        return currentMode == mode ? true : false;
    }

    public void setCurrentMode(int mode) {
        currentMode = mode;
    }

    public int getCurrentModeValue() {
        return currentMode;
    }

    public RespScene getRespScene() {
        return respScene;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // Holders are recycled and option views are appended fresh on each bind. Without clearing,
        // options from earlier binds would pile up.
        holder.modeSetLL.removeAllViews();
        // 4 options for a type 1 parent and 3 otherwise, so the base alarm option (case 3) only
        // appears for type 1.
        int count = mDeviceInfo.getDeviceType() == 1 ? 4 : 3;
        DeviceInfo deviceInfo = list.get(position);
        holder.cameraName.setText(deviceInfo.getName());
        holder.icon.setImageResource(CameraUtils.getModeImage(deviceInfo.getDeviceModel(), mContext));
        // The stored scene state is dereferenced without a null check, so binding requires DBUtils
        // to hold one.
        RespSceneState scenMode = DBUtils.getInstance().getScenMode();
        List<RespScene> res_list = scenMode.getScene_list();
        List<RespSceneMode> mode_list = null;
        RespSceneMode rowSceneMode = null;
        if (res_list != null) {
            // The first entry whose camera serial equals the child's serial wins, and the loop
            // stops there.
            for (RespScene respScene : res_list) {
                if (respScene.getCamera_sn().equals(deviceInfo.getDeviceSn())) {
                    mode_list = respScene.getMode_list();
                    currentMode = respScene.getScene_mode();
                    LogPrint.print_s("刷新,当前mode---》" + currentMode);
                    this.respScene = respScene;
                    LogPrint.print_s("size-->" + mode_list.size());
                    break;
                }
            }
        }
        // Picks the mode entry equal to this.mode. If none matches, rowSceneMode stays null, the
        // checkboxes keep their layout default and the toggle handlers do nothing.
        if (mode_list != null) {
            for (RespSceneMode respSceneMode : mode_list) {
                if (respSceneMode.getScene_mode() == this.mode) {
                    rowSceneMode = sceneMode = respSceneMode;
                    break;
                }
            }
        }
        // The options of this row read and change this device's own entry.
        final RespSceneMode sceneMode = rowSceneMode;

        // Each pass inflates one option view and appends it to the holder's LinearLayout.
        for (int i = 0; i < count; i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_security_mode, holder.parent, false);
            TextView name = view.findViewById(R.id.a_security_mode_setting_select_name);
            CheckBox box = view.findViewById(R.id.a_security_mode_setting_select_box);
            // The option is identified by comparing the label text with the option strings. The
            // switch below sets the label before calling setChecked, so when setChecked fires this
            // listener the matching field is written back with the value it was just read from.
            // For example, record_state 1 on an unchecked box fires the listener, which writes 1
            // again.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogPrint.print_s("----->" + isChecked);
                    String nameStr = name.getText().toString();
                    if (null == sceneMode) return;
                    if (nameStr.equals(mContext.getString(R.string.security_mode_setting_record))) {
                        if (isChecked) {
                            sceneMode.setRecord_state(1);
                        } else {
                            sceneMode.setRecord_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_push))) {
                        if (isChecked) {
                            sceneMode.setPush_state(1);
                        } else {
                            sceneMode.setPush_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_camera))) {
                        if (isChecked) {
                            sceneMode.setCamera_alarm_state(1);
                        } else {
                            sceneMode.setCamera_alarm_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_base))) {
                        if (isChecked) {
                            sceneMode.setBase_alarm_state(1);
                        } else {
                            sceneMode.setBase_alarm_state(0);
                        }
                    }
                }
            });
            ImageView modeIcon = view.findViewById(R.id.a_security_mode_setting_select_icon);
            View rootLayout = view.findViewById(R.id.a_security_mode_setting_select_rl);
            // Clicking the row flips the box, which fires the checked-change listener. The handler
            // then writes the same field again from box.isChecked(). Without a matched mode the
            // row click does nothing, although tapping the box itself still flips it visually.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null == sceneMode) return;
                    box.setChecked(box.isChecked() ? false : true);
                    String nameStr = name.getText().toString();
                    if (nameStr.equals(mContext.getString(R.string.security_mode_setting_record))) {
                        if (box.isChecked()) {
                            sceneMode.setRecord_state(1);
                        } else {
                            sceneMode.setRecord_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_push))) {
                        if (box.isChecked()) {
                            sceneMode.setPush_state(1);
                        } else {
                            sceneMode.setPush_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_camera))) {
                        if (box.isChecked()) {
                            sceneMode.setCamera_alarm_state(1);
                        } else {
                            sceneMode.setCamera_alarm_state(0);
                        }
                    } else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_base))) {
                        if (box.isChecked()) {
                            sceneMode.setBase_alarm_state(1);
                        } else {
                            sceneMode.setBase_alarm_state(0);
                        }
                    }
                    LogPrint.print_s(name.getText().toString());
                }
            });
            // i selects the option: 0 record, 1 push, 2 camera alarm, 3 base alarm. Each case sets
            // the name before the box state so that the listener can tell which option fired.
            switch (i) {
                case 0:
                    name.setText(mContext.getString(R.string.security_mode_setting_record));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_record_icon);
                    if (sceneMode != null) {
                        box.setChecked(sceneMode.getRecord_state() == 1);
                    }
                    break;
                case 1:
                    name.setText(mContext.getString(R.string.security_mode_setting_push));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_push_icon);
                    if (sceneMode != null) {
                        box.setChecked(sceneMode.getPush_state() == 1);
                    }
                    break;
                case 2:
                    name.setText(mContext.getString(R.string.security_mode_setting_camera));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_camera_icon);
                    if (sceneMode != null) {
                        box.setChecked(sceneMode.getCamera_alarm_state() == 1);
                    }
                    break;
                case 3:
                    name.setText(mContext.getString(R.string.security_mode_setting_base));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_base_icon);
                    if (sceneMode != null) {
                        box.setChecked(sceneMode.getBase_alarm_state() == 1);
                    }
                    break;
            }
            holder.modeSetLL.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout modeSetLL;
        private ImageView icon;
        private TextView cameraName;
        private ViewGroup parent;

        /**
         * parent is the RecyclerView given to onCreateViewHolder. Bind uses it as the inflation
         * parent for the option views, which are then added to modeSetLL.
         */
        public DeviceViewHolder(View view, int viewType, ViewGroup parent) {
            super(view);
            this.parent = parent;
            modeSetLL = view.findViewById(R.id.a_security_mode_setting_ll);
            icon = view.findViewById(R.id.a_security_mode_setting_icon);
            cameraName = view.findViewById(R.id.a_security_mode_setting_name);
        }
    }

}

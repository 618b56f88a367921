/*
 * RecyclerView adapter that edits one security mode for each sub-device of a device. There is one
 * row per entry of the device's item list, and each row has checkbox options for record, push and
 * camera alarm, plus base alarm when the parent is type 1. Binding looks up the row's scene in the
 * DBUtils scene list by camera serial. It then picks the entry whose scene mode equals the mode
 * passed in, and every checkbox change writes 1 or 0 straight into that entry object. Binding also
 * overwrites the shared fields currentMode, respScene and sceneMode, so the getters report the
 * most recently bound row that found a match.
 */
package com.xm.adorcam.adapter;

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

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneMode;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;

import java.util.List;

public class SecurityModeSettingAdapter extends RecyclerView.Adapter<SecurityModeSettingAdapter.DeviceViewHolder> {

    private Context mContext;
    private List<DeviceInfo> list;
    private DeviceInfo mDeviceInfo;
    private RespSceneMode sceneMode = null;
    private int mode;
    private int currentMode;
    private RespScene respScene;

    /**
     * The device must be non-null because its items are read at once; a null item list gives zero
     * rows.
     */
    public SecurityModeSettingAdapter(Context context, DeviceInfo deviceInfo, int mode) {
        AppLog.log("deviceInfo = " + deviceInfo);
        this.list = deviceInfo.getDeviceItems();
        this.mDeviceInfo = deviceInfo;
        this.mContext = context;
        this.mode = mode;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_security_mode_item, parent, false);
        return new DeviceViewHolder(view, viewType, parent);
    }

    /**
     * Null until a bound row has found an entry for this mode; afterwards it is the entry of the
     * last such row.
     */
    public RespSceneMode getSceneMode() {
        return sceneMode;
    }

    /**
     * True when the scene mode stored for the last bound device equals the mode being edited, e.g.
     * stored 2 and editing 2 gives true.
     */
    public boolean getCurrentMode(){
        return currentMode == mode;
    }

    /**
     * Any value set here is replaced by the next bind that finds a matching scene.
     */
    public void setCurrentMode(int currentMode){
        this.currentMode = currentMode;
    }

    public int getCurrentModeValue(){
        return currentMode;
    }

    public RespScene getRespScene(){
        return respScene;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // The holder may be recycled, so old option views are removed first; otherwise each bind
        // would append another set.
        holder.modeSetLL.removeAllViews();

        // Three options by default, with a fourth (base alarm) only when the parent device is type
        // 1.
        int count = 3;
        if (mDeviceInfo.getDeviceType() == 1){
            count = 4;
        }
        DeviceInfo deviceInfo = list.get(position);
        holder.cameraName.setText(deviceInfo.getName());
        holder.icon.setImageResource(CameraUtils.getModeImage(deviceInfo.getDeviceModel(),mContext));

        // A stored scene state must exist here, because it is dereferenced without a null check.
        List<RespScene> scene_list = DBUtils.getInstance().getScenMode().getScene_list();
        List<RespSceneMode> mode_list = null;
        RespSceneMode rowSceneMode = null;

        if (scene_list != null){
           // The first scene whose camera serial equals this device's serial wins; its mode list
           // is logged by size, so it must be non-null.
           for (RespScene respScene : scene_list) {
                if (respScene.getCamera_sn().equals(deviceInfo.getDeviceSn())){
                    mode_list = respScene.getMode_list();
                    currentMode = respScene.getScene_mode();
                    AppLog.log("刷新,当前mode---》"+currentMode);
                    this.respScene = respScene;
                    AppLog.log("size-->"+mode_list.size());
                    break;
                }

            }
        }

        // Takes the entry for the edited mode and stores it in the shared field too; with no
        // match, the options keep the layout's default check state and ignore taps.
        if (mode_list != null){
            for (RespSceneMode respSceneMode : mode_list) {
                if (respSceneMode.getScene_mode() == mode){
                    rowSceneMode = sceneMode = respSceneMode;
                    break;
                }
            }
        }

        // The options of this row read and change this device's own entry.
        final RespSceneMode sceneMode = rowSceneMode;
        // Each pass inflates one option row, using the RecyclerView as the layout parent without
        // attaching it, then adds it to the row's container.
        for (int i=0; i<count; i++){
            View modeView = LayoutInflater.from(mContext).inflate(R.layout.item_security_mode, holder.parent,false);

            ImageView modeIcon = modeView.findViewById(R.id.a_security_mode_setting_select_icon);
            TextView modeName = modeView.findViewById(R.id.a_security_mode_setting_select_name);

            CheckBox checkBox = modeView.findViewById(R.id.a_security_mode_setting_select_box);

            // This listener is set before the initial setChecked in the switch below, so that call
            // also fires it and writes back the value just read.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppLog.log("----->"+isChecked);
                    // The option is identified by comparing its label text with the string
                    // resources, so the four labels must differ.
                    String nameStr = modeName.getText().toString();
                    if (sceneMode == null){
                        return;
                    }
                    if (nameStr.equals(mContext.getString(R.string.security_mode_setting_record))){
                        if (isChecked){
                            sceneMode.setRecord_state(1);
                        }else {
                            sceneMode.setRecord_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_push))){
                        if (isChecked){
                            sceneMode.setPush_state(1);
                        }else {
                            sceneMode.setPush_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_camera))){
                        if (isChecked){
                            sceneMode.setCamera_alarm_state(1);
                        }else {
                            sceneMode.setCamera_alarm_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_base))){
                        if (isChecked){
                            sceneMode.setBase_alarm_state(1);
                        }else {
                            sceneMode.setBase_alarm_state(0);
                        }
                    }
                }
            });
            View layout = modeView.findViewById(R.id.a_security_mode_setting_select_rl);

            // A row tap toggles the box; setChecked already runs the change listener, and the
            // state is then written a second time with the same value.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sceneMode == null){
                        return;
                    }
                    checkBox.setChecked( !checkBox.isChecked());
                    String nameStr = modeName.getText().toString();
                    if (nameStr.equals(mContext.getString(R.string.security_mode_setting_record))){
                        if (checkBox.isChecked()){
                            sceneMode.setRecord_state(1);
                        }else {
                            sceneMode.setRecord_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_push))){
                        if (checkBox.isChecked()){
                            sceneMode.setPush_state(1);
                        }else {
                            sceneMode.setPush_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_camera))){
                        if (checkBox.isChecked()){
                            sceneMode.setCamera_alarm_state(1);
                        }else {
                            sceneMode.setCamera_alarm_state(0);
                        }
                    }else if (nameStr.equals(mContext.getString(R.string.security_mode_setting_base))){
                        if (checkBox.isChecked()){
                            sceneMode.setBase_alarm_state(1);
                        }else {
                            sceneMode.setBase_alarm_state(0);
                        }
                    }
                    AppLog.log(modeName.getText().toString());
                }
            });

            // The loop index chooses the option: 0 record, 1 push, 2 camera alarm, 3 base alarm
            // (reached only when count is 4).
            switch (i) {
                case 0:
                    modeName.setText(mContext.getString(R.string.security_mode_setting_record));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_record_icon);
                    if (sceneMode != null){
                        // A state of 1 means checked; any other value means unchecked.
                        checkBox.setChecked(sceneMode.getRecord_state() == 1 ? true : false);
                    }
                    break;
                case 1:
                    modeName.setText(mContext.getString(R.string.security_mode_setting_push));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_push_icon);
                    if (sceneMode != null){
                        checkBox.setChecked(sceneMode.getPush_state() == 1 ? true : false);
                    }
                    break;
                case 2:
                    modeName.setText(mContext.getString(R.string.security_mode_setting_camera));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_camera_icon);
                    if (sceneMode != null){
                        checkBox.setChecked(sceneMode.getCamera_alarm_state() == 1 ? true : false);
                    }
                    break;
                case 3:
                    modeName.setText(mContext.getString(R.string.security_mode_setting_base));
                    modeIcon.setImageResource(R.drawable.adapter_security_mode_base_icon);
                    if (sceneMode != null){
                        checkBox.setChecked(sceneMode.getBase_alarm_state() == 1 ? true : false);
                    }
                    break;
            }

            holder.modeSetLL.addView(modeView);
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout modeSetLL;
        private ImageView icon;
        private TextView cameraName;
        private ViewGroup parent;

        /**
         * The RecyclerView is kept so option rows can be inflated with its layout parameters.
         */
        public DeviceViewHolder(View itemView, int viewType, ViewGroup parent) {
            super(itemView);
            this.parent =  parent;
            modeSetLL = itemView.findViewById(R.id.a_security_mode_setting_ll);
            icon = itemView.findViewById(R.id.a_security_mode_setting_icon);
            cameraName = itemView.findViewById(R.id.a_security_mode_setting_name);
        }
    }
}

/*
 * Final step of the share-invite guide: it takes an email address and turns the activity's shared
 * RespShareInfo, plus the device list handed over by the previous page, into a JSON invite
 * request. The request is sent only after the user confirms. The send button validates the address
 * and builds the JSON first; a null result stops the flow before any dialog appears. The confirm
 * button shows a loading dialog and posts the request through XMAccountController. A successful
 * result closes the whole activity, a rejected one shows the message for the server's code, and an
 * unavailable network shows a snackbar under the email field.
 */
package com.xm.adorcam.activity.device.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.optimus.edittextfield.EditTextField;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.device.guide.GuideBase;
import com.xm.adorcam.adapter.InviteDeviceAdapter.InviteInfo;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.Format;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteEmailFragment extends GuideBase
{

    private View              rootView;
    private ViewPager         viewPager;
    private EditTextField     emailET;
    /**
     * Set through setInviteList by the device step before this page is shown; holds the invite
     * items with their checked states.
     */
    private List<InviteInfo>  list;
    BaseCircleDialog  baseCircleDialog;
    CircleDialog.Builder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (list != null && list.size() > 0)
        {
            AppLog.log(list.toString());
        }
        // Inflated once; later calls return the same view with its listener already attached.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.guide_invite_email, container, false);
            emailET = rootView.findViewById(R.id.guide_invite_devices_email);
            Button sendBT = rootView.findViewById(R.id.guide_invite_devices_send);
            sendBT.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final String email = emailET.getText().toString();
                    final String jsonStr = buildShareRequest(email);
                    // Null means either the address failed the format check (a toast was already
                    // shown) or the JSON could not be built; in both cases nothing is sent.
                    if (jsonStr == null)
                    {
                        return;
                    }
                    showSendEmail(email, jsonStr);
                }
            });
        }
        return rootView;
    }

    @Override
    public void setTitleTextView(TextView textView)
    {

    }

    @Override
    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }

    @Override
    public void fetchData()
    {

    }

    @Override
    public void cleanData()
    {

    }

    /**
     * Writes the address into the activity's shared RespShareInfo as to_user before serializing,
     * so formatData reads it back from there; an invalid address returns early and leaves to_user
     * unchanged.
     */
    private String buildShareRequest(String mailbox)
    {
        if (!Format.isEmail(mailbox))
        {
            Toast.makeText(getActivity(), getString(R.string.check_email_format), Toast.LENGTH_SHORT).show();
            return null;
        }

        AddGuideActivity activity = (AddGuideActivity) getActivity();
        activity.respShareInfo.setTo_user(mailbox);

        return formatData(activity.respShareInfo, list);
    }

    public void setInviteList(List<InviteInfo> list)
    {
        this.list = list;
    }

    /**
     * Builds {"to_user", "share_level", "device_list": [...]} where each device_list entry has
     * device_type, device_did and device_sn, and type-1 entries may also carry camera_list.
     */
    private String formatData(RespShareInfo respShareInfo, List<InviteInfo> infoList)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("to_user", respShareInfo.getTo_user());
            json.put("share_level", respShareInfo.getShare_level());
            JSONArray device_list = new JSONArray();

            for (InviteInfo inviteInfo : infoList)
            {
                AppLog.log("inviteInfo = " + inviteInfo);
                // A checked item is always sent as its own entry, whatever the share level.
                if (inviteInfo.isBox())
                {
                    JSONObject object = new JSONObject();
                    object.put("device_type", inviteInfo.getDeviceType());
                    object.put("device_did", inviteInfo.getDeviceDid());
                    object.put("device_sn", inviteInfo.getCameraSn());
                    device_list.put(object);
                    AppLog.log("type = " + inviteInfo.getDeviceType() + ", name = " + inviteInfo.getCameraName() + ", sn = " + inviteInfo.getCameraSn());
                    // For device type 1, the sub-devices stored locally under its serial are
                    // attached as camera_list, one {"camera_sn"} object per sub-device; with no
                    // database record or no sub-devices, the entry goes without camera_list.
                    if (inviteInfo.getDeviceType() == 1)
                    {
                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(inviteInfo.getCameraSn());
                        if (deviceInfo != null)
                        {
                            List<DeviceInfo> subDeviceInfos = deviceInfo.getDeviceItems();
                            if (subDeviceInfos != null && subDeviceInfos.size() > 0)
                            {
                                JSONArray array = new JSONArray();
                                for (DeviceInfo subDeviceInfo : subDeviceInfos)
                                {
                                    JSONObject cameraObject = new JSONObject();
                                    cameraObject.put("camera_sn", subDeviceInfo.getDeviceSn());
                                    array.put(cameraObject);
                                }
                                object.put("camera_list", array);
                            }
                        }

                    }
                }
                else
                {
                    // An unchecked item adds nothing unless it is type 1 and the level is 3; then
                    // each checked child becomes a separate entry without camera_list. E.g. an
                    // unchecked type-1 item with child A checked and child B unchecked yields one
                    // entry for A at level 3 and none at level 2.
                    if (inviteInfo.getDeviceType() == 1 && respShareInfo.getShare_level() == 3)
                    {
                        // 分享权限是访客时，带出勾选的子设备
                        List<InviteInfo> infos = inviteInfo.getInfoList();
                        if (infos != null && infos.size() > 0)
                        {
                            for (InviteInfo info : infos)
                            {
                                if (info.isBox())
                                {
                                    JSONObject object = new JSONObject();
                                    object.put("device_type", info.getDeviceType());
                                    object.put("device_did", info.getDeviceDid());
                                    object.put("device_sn", info.getCameraSn());
                                    device_list.put(object);
                                }
                            }
                        }
                    }
                }
            }
            json.put("device_list", device_list);
            AppLog.log(json.toString());
            return json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the confirm dialog for a request that is already built; jsonStr is sent unchanged when
     * the user confirms.
     */
    private void showSendEmail(String email, final String jsonStr)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_email, null);

        Button confirm = view.findViewById(R.id.dialog_share_to_confirm);
        Button cancel  = view.findViewById(R.id.dialog_share_to_cancel);
        TextView sendToText = view.findViewById(R.id.dialog_share_to_text);
        // Every occurrence of the literal text "email" in the localized string is replaced with
        // the address.
        sendToText.setText(getString(R.string.account_guests_setting_send_to).replace("email", email));
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // baseCircleDialog is assigned at the end of this method, before the dialog can be
                // tapped, so these listeners see it set.
                baseCircleDialog.dialogDismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The loading dialog stays up until the success or failed callback dismisses it.
                LoadingDialog.showDialog(getActivity());
                baseCircleDialog.dialogDismiss();
                XMAccountController.inviteEmailDevice(jsonStr, new OkHttpUtil.NetCall()
                {
                    @Override
                    public void success(Result result, Call call, String response)
                    {
                        AppLog.log(response);
                        LoadingDialog.dismissDialog();
                        // A true isResult ends the whole guide by finishing the activity; the null
                        // check covers the fragment being detached when the response arrives.
                        if (result.isResult())
                        {
                            if (getActivity() != null)
                            {
                                getActivity().finish();
                            }
                        }
                        else
                        {
                            // The text comes from ResultCode for the server's code; the dialog
                            // cannot be cancelled by back or outside taps, and its positive
                            // handler does nothing extra.
                            builder = new CircleDialog.Builder()
                                    .setWidth(0.85f).setText(ResultCode.getCodeMessage(result.getCode()))
                                    .configText(IosDialog.getConfigText()).configPositive(IosDialog.getConfigButton())
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(false)
                                    .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {

                                        }
                                    });
                            if (getActivity() != null)
                            {
                                builder.show(getFragmentManager());
                            }
                        }
                    }

                    @Override
                    public void failed(Call call, IOException e)
                    {
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void error(HttpErrorInfo error)
                    {
                        // Only an unavailable network is reported here; other errors show no
                        // message.
                        if (!error.isNetworkAvailable())
                        {
                            SnackBarUtils.topErrorMessage(getActivity(), emailET, getString(R.string.network_loading_error_string));
                        }
                    }
                });
            }
        });

        // Not cancellable by back or outside taps, so the dialog closes only through its cancel or
        // confirm buttons.
        baseCircleDialog = new CircleDialog.Builder().setWidth(0.85f)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setBodyView(view, null).show(getFragmentManager());
    }
}

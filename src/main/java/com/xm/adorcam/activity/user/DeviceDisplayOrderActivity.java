/*
 * Lets the user reorder devices by long-pressing and dragging rows up or down, then saves that
 * order to the server. Dragging is handled by ScrollItemTouchHelper, which swaps entries in the
 * adapter's own layout list, so that list matches the order on screen. The title bar's right text
 * turns the list into sn and index pairs and posts them to /device/sort/layout. On success it
 * reloads the device list, stores it through DBUtils, and opens HomeTabHostActivity before
 * finishing.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.adapter.DeviceDisplayOrderAdapter;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDisplayOrderActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private RecyclerView mDeviceOrderRv;
    private DeviceDisplayOrderAdapter mAdapter;
    private boolean isItemTouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.title_bar_device_display_order);
        mDeviceOrderRv = findViewById(R.id.device_display_order_rv);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDeviceOrderRv.setLayoutManager(linearLayoutManager);
        // Attaching the callback to the RecyclerView is what enables dragging; without it the rows
        // stay fixed.
        ScrollItemTouchHelper scrollItemTouchHelper = new ScrollItemTouchHelper();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(scrollItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(mDeviceOrderRv);

        // The adapter's drag callback is left empty; reordering is driven entirely by the
        // ItemTouchHelper callback.
        mAdapter = new DeviceDisplayOrderAdapter(new DeviceDisplayOrderAdapter.OnItemClickListener() {
            @Override
            public void onItemTouchDrag(int position) {
            }
        });

        mDeviceOrderRv.setAdapter(mAdapter);


        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {

                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
                // A JSONException while building the request body is printed and the save is
                // dropped.
                if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    try {
                        saveChangeLayout();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Example: after dragging device B above device A, the body is
     * {"layout":[{"sn":"B","index":0},{"sn":"A","index":1}]}. Each index is the entry's list
     * position, not a value stored on the entry. An empty or null list dismisses the loading
     * dialog and sends nothing.
     */
    private void saveChangeLayout() throws JSONException {
        LoadingDialog.showDialog( DeviceDisplayOrderActivity.this );
        String url = XMAccountController.getURL() + "/device/sort/layout";
        if (mAdapter == null) {
            return;
        }
        // Reads the adapter's live list, the same one onMove swaps, so the body reflects the
        // latest drag.
        List<RespLayoutInfo> respLayoutInfos = mAdapter.getRespLayoutInfos();
        if (respLayoutInfos == null || respLayoutInfos.size() == 0) {
            LoadingDialog.dismissDialog();
            return;
        }
        JSONObject jsonObjectAll = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < respLayoutInfos.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sn", respLayoutInfos.get(i).getSn());
            jsonObject.put("index", i);
            jsonArray.put(jsonObject);
        }
        jsonObjectAll.put("layout", jsonArray);
        final String jsonBody = jsonObjectAll.toString();
        AppLog.log("url = " + url + "\njsonBody = " + jsonBody);

        XMAccountController.postJsonUrl(url, jsonBody, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log(response);
                // A rejected save only closes the loading dialog, posted to the UI thread like the
                // other dismissals in these callbacks.
                if (!result.isResult()) {
                    DeviceDisplayOrderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismissDialog();
                        }
                    });
                    return;
                }
                // After the sort post succeeds, the device list is fetched again and stored
                // locally, then home is opened.
                XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        AppLog.log(response);
                        // Only a successful list reply navigates; the raw response is saved after
                        // startActivity is called and before finish.
                        if (result.isResult()) {
                            Intent intent = new Intent(DeviceDisplayOrderActivity.this, HomeTabHostActivity.class);
                            startActivity(intent);
                            DBUtils.getInstance().saveDevicesInfo(response);
                            finish();
                        }
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        DeviceDisplayOrderActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissDialog();
                            }
                        });
                    }

                    @Override
                    public void error(HttpErrorInfo httpErrorInfo) {
                        // This error path checks NetWorkUtils for connectivity instead of the
                        // HttpErrorInfo passed in, and does not touch the loading dialog.
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(DeviceDisplayOrderActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
                // Runs right after the list request is issued, without waiting for its reply, so
                // the dialog is gone while the list loads.
                DeviceDisplayOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissDialog();
                    }
                });
            }

            @Override
            public void failed(Call call, IOException e) {
                DeviceDisplayOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissDialog();
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                DeviceDisplayOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissDialog();
                    }
                });
                // The snackbar is shown only when the device reports no network; other errors just
                // close the dialog.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(DeviceDisplayOrderActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });


    }

    @Override
    protected int initLayout() {
        return R.layout.activity_device_display_order;
    }

    /**
     * Drag-only callback: the swipe flags are zero, so rows cannot be swiped away and onSwiped has
     * nothing to do.
     */
    private class ScrollItemTouchHelper extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int moveFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(moveFlags, 0);
        }


        @Override
        public boolean isLongPressDragEnabled() {
            // Returns the base default, which lets a long press start a drag.
            return super.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return super.isItemViewSwipeEnabled();
        }


        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (viewHolder != null) {
                ImageView imageView = viewHolder.itemView.findViewById(R.id.device_display_order_touch_iv);
                imageView.setScaleX(1.2f);
                imageView.setScaleY(1.2f);

            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Restores the handle to its normal size once the row is dropped or the drag is
            // cancelled.
            ImageView imageView = viewHolder.itemView.findViewById(R.id.device_display_order_touch_iv);
            imageView.setScaleX(1.0f);
            imageView.setScaleY(1.0f);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // 数据交换
            Collections.swap(mAdapter.getRespLayoutInfos(), source.getAdapterPosition(), target.getAdapterPosition());

            mAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }

}

/*
 * Shows announcements in the same refreshable list layout as the system message screen. The first
 * onResume calls loadData, and later pull-downs call getAnnounceList again; each response is
 * parsed into a new list in the network callback and handed to announceAdapter on the UI thread,
 * with heardView shown when the list is empty. Swipe menus are built but turned off per item, and
 * a menu tap only closes the menu. deleteSystemMessage posts a delete and, on success, reloads the
 * whole list.
 */
package com.xm.adorcam.activity.user.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xm.adorcam.R;
import com.xm.adorcam.adapter.country.AnnounceInfoAdapter;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.AnnounceInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ScreenUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTopFragment extends Fragment {
    private View rootView;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout notLayout;

    private SwipeRecyclerView recyclerView;
    AnnounceInfoAdapter announceAdapter;
    private View heardView;
    /**
     * Set to false after the first onResume, so only the first resume of this fragment instance
     * fetches; later loads come from a pull-down or loadData.
     */
    boolean isFirst = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and initView run only when no cached view exists, so returning to this
        // fragment reuses the same view, decoration and listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_system_layout, container, false);
            initView(rootView);
            refreshLayout.setOnRefreshListener(mRefreshListener);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirst) {
            loadData();
            isFirst = false;
        }
    }

    public void loadData() {
        // Turns on the spinner because a programmatic fetch does not show it by itself; disRefresh
        // turns it off.
        refreshLayout.setRefreshing(true);
        getAnnounceList(System.currentTimeMillis());
    }

    /**
     * 初始化控件
     */
    private void initView(View v) {

        refreshLayout = v.findViewById(R.id.message_system_refresh_layout);
        recyclerView = v.findViewById(R.id.message_system_recycler_view);
        notLayout = v.findViewById(R.id.message_not_ll);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The vertical linear manager is the one in effect, one announcement per row.
        recyclerView.setLayoutManager(mLayoutManager);
        // 10 dp is converted to pixels for SpacesItemDecoration.
        recyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtil.dp2px(getActivity(), 10)));

        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // The delete button's width comes from dp_110 and its height fills the row.
                int width = getResources().getDimensionPixelSize(R.dimen.dp_110);

                // 删除菜单项：图标、背景、宽度取自dimen，高度撑满。
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()) // 上下文。
                        .setImage(R.drawable.play_history_delete_icon).setBackgroundColor(Color.parseColor("#9d" + "FF0000")) // 背景。
                        .setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // 高度。
                rightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。
            }
        });
        // Only the first right-menu item reacts, and only for a row that announceAdapter can
        // resolve; it closes the menu and sends no request.
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                int direction = menuBridge.getDirection();//左右菜单（右菜单：-1，左菜单：1）
                int menuPosition = menuBridge.getPosition();//当前点击项(即我们设置在哪个菜单项时，只会在对应菜单项产生响应)
                if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {//右侧菜单
                    if (menuPosition == 0) {//菜单项位置
                        if (announceAdapter != null) {
                            if (announceAdapter.getMessageInfo(adapterPosition) != null) {
                                try {
                                    recyclerView.smoothCloseMenu();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        heardView = LayoutInflater.from(getActivity()).inflate(R.layout.f_tab_system_layout_head_view, recyclerView, false);
        announceAdapter = new AnnounceInfoAdapter(getContext());
        recyclerView.setAdapter(announceAdapter);
        // Item swipe menus are turned off, so the delete button built above is not revealed by
        // swiping a row.
        recyclerView.setSwipeItemMenuEnabled(false);
    }

    /**
     * 删除系统消息
     *
     * @throws JSONException
     */
    private void deleteSystemMessage(long systemId, int postion) throws JSONException {
        // Sends {"delete_id":[systemId]}. On success it reloads the whole list instead of removing
        // one row, and getAnnounceList's success callback dismisses the dialog. On failure the
        // dialog is dismissed here.
        LoadingDialog.showDialog(getActivity());
        AppLog.log("systemId = " + systemId);
        String URL = XMAccountController.getURL() + "/message/system";
        JSONObject jsonObject1 = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(systemId);
        jsonObject1.put("delete_id", jsonArray);

        XMAccountController.deleteSystemMessage(URL, jsonObject1.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result resp, Call call, String message) {
                AppLog.log(resp.toString());
                if (resp.isResult()) {
                    getAnnounceList(System.currentTimeMillis());
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                // Only a lost network connection is reported, anchored to rootView.
                if (null != httpErrorInfo) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), rootView, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }


    /**
     * Unlike the system message screen, no shared list is kept: each response builds its own list,
     * so a failed or unparsable response leaves the rows already shown in place.
     */
    private void getAnnounceList(long time) {
        XMAccountController.getUserAnnounceList(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result resp, Call call, String message) {
                if (resp.isResult()) {
                    try {
                        JSONObject baseObject = new JSONObject(message);
                        JSONObject payloadObject = baseObject.getJSONObject("payload");
                        // payload.size gates reading payload.list; 0 yields an empty list and the
                        // empty-state header.
                        int size = payloadObject.getInt("size");
                        List<AnnounceInfo> messageInfos = new ArrayList<>();
                        if (size > 0) {
                            JSONArray jsonArray = payloadObject.getJSONArray("list");
                            // Reads the array from last to first: a server list [A, B, C] is shown
                            // as C, B, A.
                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                AnnounceInfo messageInfo = new AnnounceInfo();
                                // A missing key throws JSONException, which skips the UI update so
                                // the previous rows stay.
                                messageInfo.setAnnounce_url(jsonArray.getJSONObject(i).getString("announce_url"));
                                messageInfo.setAnnounce_type(jsonArray.getJSONObject(i).getInt("announce_type"));
                                messageInfo.setMessage(jsonArray.getJSONObject(i).getString("message"));
                                messageInfo.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                messageInfos.add(messageInfo);
                            }
                        }
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.log("size = " + messageInfos.size());
                                    if (messageInfos.size() > 0) {
                                        // With announcements present the empty-state header is
                                        // removed before the new rows are set.
                                        recyclerView.removeHeaderView(heardView);
                                        announceAdapter.setDataList(messageInfos);
                                    } else {
                                        recyclerView.removeHeaderView(heardView);
                                        // The empty list is still given to the adapter so old rows
                                        // are cleared; the header is removed first so any copy
                                        // already attached is dropped before it is added again.
                                        announceAdapter.setDataList(messageInfos);
                                        recyclerView.addHeaderView(heardView);
                                    }
                                    disRefresh();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse errors still stop the spinner, posted to the UI thread.
                        postDisRefresh();
                    }
                } else {
                    postDisRefresh();
                }
                // Dismissed for every response that reaches success, which also closes the dialog
                // opened by deleteSystemMessage before its reload.
                LoadingDialog.dismissDialog();
                AppLog.log(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                // A transport failure stops the spinner and the dialog on the UI thread; nothing
                // runs if the fragment has no activity.
                if (null != getActivity()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disRefresh();
                            LoadingDialog.dismissDialog();
                        }
                    });
                }
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                if (null != httpErrorInfo) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        // Only a lost network connection shows a message, anchored to the refresh
                        // layout.
                        SnackBarUtils.topErrorMessage(getActivity(), refreshLayout, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    /**
     * 停止刷新和加载更多
     */
    private void disRefresh() {
        refreshLayout.setRefreshing(false);
        // Also ends the list's load-more state.
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * Posts disRefresh to the UI thread from network callbacks; does nothing when the fragment has
     * no activity.
     */
    private void postDisRefresh() {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disRefresh();
                }
            });
        }
    }

    /**
     * Gives every row left, right and bottom space and only the row at position 0 top space, so
     * rows are split by a single gap; with space 30 px the first row has 30 px above and below,
     * the next 0 above and 30 below.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            if (parent.getChildPosition(view) == 0)
                outRect.top = space;
        }
    }

    /**
     * On pull-down the layout shows its own spinner, and the announcement list is fetched again.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //下拉刷新
            getAnnounceList(System.currentTimeMillis());
        }

    };
}

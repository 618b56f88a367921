/*
 * Displays the user's system messages in a vertical list with pull-to-refresh and a swipe-out
 * delete button on each row. onCreateView builds and wires the view once and reuses it afterwards.
 * A fetch starts only from loadData or a pull-down and runs getSystemMessage, which clears
 * messageInfos, parses the server's JSON in the network callback, then switches to the UI thread
 * to give the rows to systemAdapter or, when there are none, to show heardView as the empty state.
 * Tapping delete sends the row's system id and, on success, removes that entry from messageInfos
 * and redraws the adapter.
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xm.adorcam.R;
import com.xm.adorcam.adapter.SystemAdapter;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.MessageInfo;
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

public class MessageSystemFragment extends Fragment {
    private View rootView;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout notLayout;

    private SwipeRecyclerView recyclerView;
    SystemAdapter systemAdapter;
    /**
     * Shared message list: cleared at the start of every fetch, filled in the network callback,
     * handed to systemAdapter on the UI thread and shrunk by a successful delete.
     */
    List<MessageInfo> messageInfos = new ArrayList<>();
    /**
     * Inflated once in initView and used as the empty-state header, attached only while no
     * messages are shown.
     */
    private View heardView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only on the first call and the cached rootView is returned afterwards,
        // so initView, its item decoration and the refresh listener are set up once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_system_layout, container, false);
            initView(rootView);
            refreshLayout.setOnRefreshListener(mRefreshListener);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // No fetch happens here; the list loads only when loadData is called or the user pulls
        // down.
        super.onResume();
    }

    public void loadData() {
        // A programmatic fetch does not show the spinner by itself, so it is turned on here;
        // disRefresh turns it off when the request ends.
        refreshLayout.setRefreshing(true);
        getSystemMessage(System.currentTimeMillis());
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
        // This vertical linear manager is the one the list ends up using, giving one message per
        // row.
        recyclerView.setLayoutManager(mLayoutManager);
        // 10 dp is converted to pixels for the gap around each row.
        recyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtil.dp2px(getActivity(), 10)));

        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                int width = getResources().getDimensionPixelSize(R.dimen.dp_110);

                // 删除菜单项：图标、背景、宽度取自dimen，高度撑满。
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()) // 上下文。
                        .setImage(R.drawable.play_history_delete_icon).setBackgroundColor(Color.parseColor("#9d" + "FF0000")) // 背景。
                        .setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // 高度。
                rightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。
            }
        });
        // Only the first item of the right-hand menu, the single delete button added above, starts
        // a delete; the message is looked up in systemAdapter by the row's adapter position and
        // nothing happens if none is found.
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                int direction = menuBridge.getDirection();//左右菜单（右菜单：-1，左菜单：1）
                int menuPosition = menuBridge.getPosition();//当前点击项(即我们设置在哪个菜单项时，只会在对应菜单项产生响应)
                if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {//右侧菜单
                    if (menuPosition == 0) {//菜单项位置
                        if (systemAdapter != null) {
                            MessageInfo messageInfo = systemAdapter.getMessageInfo(adapterPosition);
                            if (messageInfo != null) {
                                try {
                                    // The JSONException can only come from building the request
                                    // body, in which case the menu stays open; otherwise the menu
                                    // closes right after sending, before the result arrives.
                                    deleteSystemMessage(messageInfo, adapterPosition);
                                    recyclerView.smoothCloseMenu();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        heardView = LayoutInflater.from(getActivity()).inflate(R.layout.f_tab_system_layout_head_view, recyclerView, false);
        systemAdapter = new SystemAdapter(getContext());
        recyclerView.setAdapter(systemAdapter);
    }

    /**
     * 删除系统消息
     *
     * @throws JSONException
     */
    private void deleteSystemMessage(MessageInfo messageInfo, int postion) throws JSONException {
        // The loading dialog is shown before the request; the success and failed callbacks dismiss
        // it.
        LoadingDialog.showDialog(getActivity());

        final long systemId = messageInfo.getSystemId();
        AppLog.log("systemId = " + systemId);
        String URL = XMAccountController.getURL() + "/message/system";
        // The body lists the ids to delete, e.g. system id 42 gives {"delete_id":[42]}.
        JSONObject jsonObject1 = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(systemId);
        jsonObject1.put("delete_id", jsonArray);

        XMAccountController.deleteSystemMessage(URL, jsonObject1.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result resp, Call call, String message) {
                AppLog.log(resp.toString());
                // Only a response whose result flag is set removes the entry; otherwise the list
                // is left as it was.
                if (resp.isResult()) {
                    messageInfos.remove(messageInfo);

                    if (null != MessageSystemFragment.this.getActivity()) {
                        // View updates are posted to the UI thread and skipped when the fragment
                        // is no longer attached to an activity.
                        MessageSystemFragment.this.getActivity().runOnUiThread(() -> {
                            systemAdapter.notifyDataSetChanged();
                            // Deleting the last message shows heardView as the empty state.
                            if (messageInfos.isEmpty()) {
                                recyclerView.addHeaderView(heardView);
                            }
                        });
                    }
                }
                LoadingDialog.dismissDialog();
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                // Only a lost network connection produces a message, shown at the top of rootView;
                // other errors are not shown to the user.
                if (null != httpErrorInfo) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), rootView, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }


    /**
     * Clears messageInfos before sending, then on a successful response fills it from payload.list
     * and updates the list on the UI thread; unsuccessful, unparsable and failed responses still
     * stop the spinner.
     */
    private void getSystemMessage(long time) {
        //清空缓存数据
        messageInfos.clear();
        XMAccountController.getSystemMessage(time, 100, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result resp, Call call, String message) {
                if (resp.isResult()) {

                    try {
                        JSONObject baseObject = new JSONObject(message);
                        JSONObject payloadObject = baseObject.getJSONObject("payload");
                        int size = payloadObject.getInt("size");
                        // payload.size gates reading payload.list; a size of 0 leaves messageInfos
                        // empty, which later shows heardView.
                        if (size > 0) {
                            JSONArray jsonArray = payloadObject.getJSONArray("list");
                            // Reads the array from last to first, so rows appear in reverse server
                            // order: a list [A, B, C] becomes C, B, A.
                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                MessageInfo messageInfo = new MessageInfo();
                                // Each getter throws JSONException when its key is missing,
                                // jumping to the catch below with the list only partly filled and
                                // the adapter not updated.
                                messageInfo.setStatus(jsonArray.getJSONObject(i).getInt("status"));
                                messageInfo.setSystemId(jsonArray.getJSONObject(i).getLong("system_id"));
                                messageInfo.setName(jsonArray.getJSONObject(i).getString("name"));
                                messageInfo.setTime(jsonArray.getJSONObject(i).getLong("time"));
                                messageInfos.add(messageInfo);
                            }
                        }
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.log("size = " + messageInfos.size());
                                    if (messageInfos.size() > 0) {
                                        // The header is removed whenever there are messages, so it
                                        // does not sit above real rows.
                                        recyclerView.removeHeaderView(heardView);
                                        systemAdapter.setDataList(messageInfos);
                                    } else {
                                        // The header is removed before it is added so that a copy
                                        // already attached is dropped first.
                                        recyclerView.removeHeaderView(heardView);
                                        recyclerView.addHeaderView(heardView);
                                    }
                                    disRefresh();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // disRefresh touches views, so postDisRefresh runs it on the UI thread.
                        postDisRefresh();
                    }
                } else {
                    postDisRefresh();
                }
                // Dismissed for every response that reaches success, whatever its result flag.
                LoadingDialog.dismissDialog();
                AppLog.log(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                // A transport failure stops both the spinner and the dialog on the UI thread;
                // nothing runs if the fragment has no activity.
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
     * Runs disRefresh on the UI thread from network callbacks; does nothing when the fragment has
     * no activity.
     */
    private void postDisRefresh() {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(this::disRefresh);
        }
    }

    /**
     * Adds space to the left, right and bottom of every row and to the top only of the row at
     * position 0, so adjacent rows are split by one gap, not two; with space 30 px the first row
     * gets 30 px above and below, the second 0 above and 30 below.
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
     * On pull-down the layout shows its own spinner, and a fresh fetch starts with the current
     * time.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //下拉刷新
            getSystemMessage(System.currentTimeMillis());
        }

    };
}

/*
 * Lists system messages in a swipeable list and lets each row be deleted through a right-swipe
 * menu. Messages are fetched from the server on pull-to-refresh or through an external loadData
 * call. Every fetch goes through getSystemMessage. It parses the response inside the network
 * callback, then uses runOnUiThread to swap the adapter data and stop the refresh spinner. A
 * deletion posts the message id to the server and, on success, runs a fresh fetch instead of
 * removing the row locally. The loading dialog opened for a delete is closed by the callbacks of
 * that follow-up fetch.
 */
package com.xm.halo.activity.user.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xm.halo.R;
import com.xm.halo.adapter.SystemAdapter;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.MessageInfo;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ScreenUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;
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

    /**
     * Cached across view recreation so onCreateView inflates and wires the layout only once; later
     * calls return this same view.
     */
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRecyclerView recyclerView;
    private LinearLayout notLayout;
    /**
     * Empty-state header that is shown above the list only when a fetch returns no messages; it is
     * inflated once in initView and added or removed by getSystemMessage.
     */
    private View heardView;
    /**
     * Assigned at the end of initView, after the swipe-menu click listener is installed, which is
     * why that listener checks it for null.
     */
    SystemAdapter systemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because of this null check, the refresh listener is attached only on the first
        // inflation; a returning fragment reuses the already-wired view.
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
    }


    /**
     * Public entry point for a fetch. It turns the spinner on first because getSystemMessage only
     * ever turns it off, then passes the current time as the timestamp.
     */
    public void loadData() {
        refreshLayout.setRefreshing(true);
        getSystemMessage(System.currentTimeMillis());
    }

    private void initView(View view) {
        refreshLayout = view.findViewById(R.id.message_system_refresh_layout);
        recyclerView = view.findViewById(R.id.message_system_recycler_view);
        notLayout = view.findViewById(R.id.message_not_ll);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // This vertical LinearLayoutManager is the one in effect, since it replaces the grid
        // manager set on the line before.
        recyclerView.setLayoutManager(manager);
        // The 10 dp gap is converted to pixels so it scales with screen density;
        // SpacesItemDecoration decides which sides of each row get it.
        recyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtil.dp2px(getActivity(), 10)));

        // Each row gets exactly one menu item on the right, so the click listener identifies the
        // delete action as right direction plus menu position 0.
        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // The menu width comes from a dimension resource, and the item height fills the
                // row.
                int width = getResources().getDimensionPixelSize(R.dimen.dp_110);
                SwipeMenuItem removeItem = new SwipeMenuItem(getActivity())
                        .setImage(R.drawable.play_history_delete_icon)
                        .setBackgroundColor(Color.parseColor("#9dFF0000"))
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(removeItem);
            }
        });
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                // getDirection tells which side's menu was tapped and getPosition which item
                // within it, while adapterPosition identifies the row.
                int direction = menuBridge.getDirection();
                int position = menuBridge.getPosition();
                if (direction == SwipeRecyclerView.RIGHT_DIRECTION && position == 0 && systemAdapter != null) {
                    // When getMessageInfo returns null, the tap does nothing.
                    MessageInfo messageInfo = systemAdapter.getMessageInfo(adapterPosition);
                    if (messageInfo != null) {
                        try {
                            // The JSONException can only come from building the request body; it
                            // is printed and the tap is otherwise dropped.
                            deleteSystemMessage(messageInfo.getSystemId(), adapterPosition);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Inflated with the recycler as layout parent but not attached, so it can be added as a
        // header later.
        heardView = LayoutInflater.from(getActivity()).inflate(R.layout.f_tab_system_layout_head_view, recyclerView, false);

        systemAdapter = new SystemAdapter(getContext());
        recyclerView.setAdapter(systemAdapter);
    }


    /**
     * Sends one message id wrapped in a one-element array under delete_id; for example, id 42
     * becomes {"delete_id":[42]}.
     */
    private void deleteSystemMessage(long systemId, int position) throws JSONException {
        // The success path dismisses this dialog through the follow-up fetch in getSystemMessage;
        // the failed callback and an unsuccessful result dismiss it directly.
        LoadingDialog.showDialog(getActivity());

        LogPrint.print_s("systemId = " + systemId);
        String url = XMAccountController.getURL() + "/message/system";
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(systemId);
        jsonObject.put("delete_id", jsonArray);
        XMAccountController.deleteSystemMessage(url, jsonObject.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String responseId) {
                LogPrint.print_s(result.toString());
                if (result.isResult()) {
                    // A successful delete re-fetches the whole list, and the loading dialog stays
                    // up until that fetch's callbacks dismiss it.
                    getSystemMessage(System.currentTimeMillis());
                } else {
                    LoadingDialog.dismissDialog();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                // Only a missing network is reported to the user; other error details are not
                // shown.
                if (error != null && !error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), rootView, getString(R.string.network_loading_error_string));
                }
            }
        });

    }

    /**
     * Passes the timestamp and 100 to XMAccountController.getSystemMessage and pushes the parsed
     * messages into the adapter on the UI thread.
     */
    private void getSystemMessage(long timestamp) {
        XMAccountController.getSystemMessage(timestamp,100, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String responseId) {
                if (result.isResult()) {
                    try {
                        // responseId holds the raw response body and is parsed again here. The
                        // messages sit under payload.list, which is read only when payload.size is
                        // positive, so a size of 0 yields an empty list without touching list.
                        JSONObject jsonObject = new JSONObject(responseId);
                        JSONObject payloadObject = jsonObject.getJSONObject("payload");
                        int size = payloadObject.getInt("size");
                        List<MessageInfo> messageList = new ArrayList<>();
                        if (size > 0) {
                            JSONArray jsonArray = payloadObject.getJSONArray("list");
                            // Iterating from the last index down reverses the server order; for
                            // example, items [a, b, c] reach the adapter as [c, b, a].
                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                MessageInfo messageInfo = new MessageInfo();
                                messageInfo.setStatus(jsonArray.getJSONObject(i).getInt("status"));
                                messageInfo.setSystemId(jsonArray.getJSONObject(i).getLong("system_id"));
                                messageInfo.setName(jsonArray.getJSONObject(i).getString("name"));
                                messageInfo.setTime(jsonArray.getJSONObject(i).getLong("time"));
                                messageList.add(messageInfo);
                            }
                        }
                        // When the fragment is detached, getActivity is null and the parsed list
                        // is dropped without updating the UI.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogPrint.print_s("size = " + messageList.size());

                                    // A non-empty result removes the head view and replaces the
                                    // adapter data; an empty one adds the head view and empties the adapter.
                                    if (messageList.size() > 0) {
                                        // A non-empty result hides the empty-state header before
                                        // showing the rows.
                                        recyclerView.removeHeaderView(heardView);
                                        systemAdapter.setDataList(messageList);
                                    } else {
                                        // Removing the header before adding it keeps it from being
                                        // added twice when consecutive fetches come back empty.
                                        recyclerView.removeHeaderView(heardView);
                                        recyclerView.addHeaderView(heardView);
                                        systemAdapter.setDataList(messageList);
                                    }
                                    disRefresh();
                                }
                            });

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response still stops the spinner and leaves the previous
                        // list on screen.
                        postDisRefresh();
                    }


                } else {
                    postDisRefresh();
                }
                // Runs on every success callback whatever the parsing outcome, closing any dialog
                // a delete opened; it can run before the posted UI update does.
                LoadingDialog.dismissDialog();
                LogPrint.print_s(responseId);
            }

            @Override
            public void failed(Call call, IOException e) {
                // On a network failure, the spinner and the dialog are stopped on the UI thread;
                // nothing happens when the fragment is detached.
                if (getActivity() != null) {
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
            public void error(HttpErrorInfo error) {
                if (error != null && !error.isNetworkAvailable()) {
                    // Here the snackbar is anchored to the refresh layout, while the delete path
                    // anchors it to rootView.
                    SnackBarUtils.topErrorMessage(getActivity(), refreshLayout, getString(R.string.network_loading_error_string));
                }
            }
        });
    }


    /**
     * Pull-to-refresh reloads from the current time. SwipeRefreshLayout has already turned on its
     * own spinner for the gesture, so no setRefreshing(true) is needed here.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            getSystemMessage(System.currentTimeMillis());
        }
    };


    /**
     * Touches views, so it must run on the UI thread; callbacks reach it through postDisRefresh or
     * their own runOnUiThread.
     */
    private void disRefresh() {
        refreshLayout.setRefreshing(false); // Disable the progress bar
        // Also ends any load-more state held by the SwipeRecyclerView.
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * Wraps disRefresh for callbacks that may run off the UI thread, and does nothing when the
     * fragment has no activity.
     */
    private void postDisRefresh() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disRefresh();
                }
            });
        }
    }

    /**
     * Pads each item left, right and bottom by the same pixel amount and adds a top pad only to
     * the item at position 0. This leaves a single gap between rows instead of a doubled one.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * A pixel value, already converted from dp by the caller.
         */
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildPosition(view) == 0)
                outRect.top = space;
        }
    }
}

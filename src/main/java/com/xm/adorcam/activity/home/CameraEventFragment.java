/*
 * Shows a camera's recorded events for one chosen day: a week calendar strip, a month/day/year
 * wheel picker, a popup grid for choosing cameras, swipe-to-delete rows and a multi-select edit
 * mode driven by bars owned by the host FragmentSettingActivity. Each load goes through
 * getEventDateRecordList, which sends the selected day, the selected camera serials and the
 * searchTime paging cursor; the network callback posts message 101 to EventFragmentHandler, which
 * hands the page to the adapter and ends the loading indicators. refreshDevices separately fetches
 * the days that have events and posts them as message 100 to mark the calendar. The fields
 * searchTime, currentCalendarDay and the selection flags in devNameAdapter are shared by all of
 * these paths. Every reload resets searchTime to 0 before requesting, so the first page always
 * starts from the current time.
 */
package com.xm.adorcam.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.codingending.popuplayout.PopupLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.view.play.VideoPlayActivity;
import com.xm.adorcam.adapter.EventDecorator;
import com.xm.adorcam.adapter.EventGridAdapter;
import com.xm.adorcam.adapter.EventListAdapter;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.EventDevice;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.listener.EndlessRecyclerOnScrollListener;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PayloadUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/**
 * Expects a "device_sn" string in its arguments and a FragmentSettingActivity as its host, since
 * several listeners cast getActivity() to that type.
 */
public class CameraEventFragment extends Fragment {
    private TextView selectTV;
    private TextView deleteTV;
    private View rootView;

    private TextView selectDateTv;
    private SwipeRecyclerView swipeRecyclerView;
    private View headerView;
    private View mFootView;
    private SwipeRecyclerView recyclerView;
    private EventListAdapter adapter;
    private SwipeRefreshLayout mRefreshLayout;
    private CommonTitleBar titleBar;
    private EventFragmentHandler eventHandler;
    /**
     * Serial of the camera this screen was opened for; the camera filter starts with only this
     * camera selected.
     */
    private String deviceSn;
    private TextView allReadTv;
    private CommonTitleBar editRelative;
    private OptionsPickerView pvOptions;
    /**
     * Day whose events are listed. The calendar listener ignores a tap on this same day, and
     * onResume reselects it on the calendar.
     */
    private CalendarDay currentCalendarDay;
    DevNameAdapter devNameAdapter;
    EventGridAdapter gridAdapter;
    /**
     * Last page received by message 101, kept after it is handed to the adapter.
     */
    ArrayList<ItemEventInfo> itemEventInfos;
    private GridView gridView;
    /**
     * Bottom popup whose content is the footer layout holding the camera grid and the cancel and
     * confirm buttons.
     */
    private PopupLayout popupLayout;
    private MaterialCalendarView calendarView;
    /**
     * Gives every row a single right-side menu item that is dp_70 wide and as tall as the row.
     */
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {//创建侧边滑动菜单。
            int width = getResources().getDimensionPixelSize(R.dimen.dp_70);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon).setBackgroundColor(Color.parseColor("#FF0000")).setWidth(width).setHeight(height);
            rightMenu.addMenuItem(deleteItem);
        }
    };
    /**
     * Handles a tap on the swipe delete item by sending that one event to the server for deletion.
     */
    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener(){
        @Override
        public void onItemClick(SwipeMenuBridge swipeMenuBridge, int adapterPosition) {
            swipeMenuBridge.closeMenu();
            int direction = swipeMenuBridge.getDirection(); // 左侧还是右侧菜单。
            int position = swipeMenuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。
            // -1 为右侧菜单
            if (direction == -1 && position == 0) {
                // The local searchTime string is the selected calendar day formatted for the
                // delete request, and it hides the long paging field of the same name.
                final String searchTime = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                LoadingDialog.showDialog(getActivity());
                final List<Long> ids = new ArrayList<>();
                ids.add(adapter.getEventDataList().get(adapterPosition).getEventId());
                // Marking the row with deleteState 1 is needed because deleteServiceEvent removes
                // only entries that carry that mark and whose id was sent.
                adapter.getEventDataList().get(adapterPosition).setDeleteState(1);
                deleteServiceEvent(searchTime, ids);
            }
        } };
    /**
     * Paging cursor in milliseconds. 0 means start from now; after each page it takes the start
     * time of that page's last event, so the next request continues from there.
     * getEventDateRecordList also compares it to drop stale responses.
     */
    private long searchTime = 0;
    /**
     * Set by the popup's cancel and confirm buttons just before dismissing; the dismiss listener
     * reads it to decide whether to reload.
     */
    private boolean isPopupSubimt;
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        /**
         * 下拉刷新的时候去请求数据
         */
        @Override
        public void onRefresh() {
            // Reloads the calendar marks, then resets the cursor and clears the list before
            // requesting the first page again for the selected cameras.
            refreshDevices();
            searchTime = 0;
            adapter.cleanList();
            getEventDateRecordList(devNameAdapter.getCameraList());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused when the fragment's view is recreated, so the
        // lists, selections and listeners survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_events_camera_layout, container, false);
            Bundle bundle = getArguments();
            if (inflater != null) {
                // getArguments() must return a bundle holding "device_sn" here, because the bundle
                // is dereferenced without a check.
                deviceSn = bundle.getString("device_sn");
                AppLog.log(deviceSn);
            }
            // Created on the main thread, so the handler runs its messages there; the weak
            // reference lets messages be dropped once the activity is gone.
            eventHandler = new EventFragmentHandler(getActivity());
            initView(rootView);
            initDateSelect();
            // The spinner stays until the first page or a network failure reaches loadData.
            mRefreshLayout.setRefreshing(true);
        }
        return rootView;
    }

    /**
     * Wires all views and listeners, then starts the first loads. Order matters: adapter,
     * recyclerView and mRefreshLayout must exist before refreshDevices and getEventDateRecordList
     * run at the end, and devNameAdapter is built after gridView because its constructor may
     * resize the grid.
     */
    private void initView(View rootView) {
        titleBar = (CommonTitleBar) rootView.findViewById(R.id.tab_events_title_bar);
        editRelative = (CommonTitleBar) rootView.findViewById(R.id.tab_events_title_edit);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        editRelative.getCenterTextView().getPaint().setFakeBoldText(true);
        // This layout is the popup's content, not a list footer; the camera grid and both buttons
        // live inside it.
        View footerView = View.inflate(getActivity(), R.layout.layout_tab_event_select_footer, null);
        gridView = (GridView) footerView.findViewById(R.id.tab_events_footer_grid);
        swipeRecyclerView = rootView.findViewById(R.id.tab_events_recycler_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The horizontal strip shows one chip for each filtered camera, supplied by the
        // gridAdapter built in setGridViewCameraName.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggling a camera only changes its flag; events reload only when the popup is
                // dismissed through confirm.
                devNameAdapter.setSelect(i);
            }
        });
        footerView.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = false;
                popupLayout.dismiss();
            }
        });
        footerView.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });
        popupLayout = PopupLayout.init(getActivity(), footerView);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    getActivity().finish();
                }
            }
        });
        editRelative.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Leaving edit mode restores the normal title bar, hides the host's bottom bar,
                // and turns swipe menus and pull-to-refresh back on.
                if (action == CommonTitleBar.ACTION_LEFT_TEXT) {
                    titleBar.setVisibility(View.VISIBLE);
                    editRelative.setVisibility(View.GONE);
                    ((FragmentSettingActivity) getActivity()).setRelativeLayoutVisibility(View.GONE);
                    adapter.setEdite(false);
                    recyclerView.setSwipeItemMenuEnabled(true);
                    mRefreshLayout.setEnabled(true);
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // The current label decides the action: when it reads "select all", every row
                    // is selected and the label flips to "unselect all", and the other way round.
                    if (editRelative.getRightTextView().getText().toString().equals(getString(R.string.select_all))) {
                        editRelative.getRightTextView().setText(getString(R.string.un_select_all));
                        adapter.selectAll(true);
                    } else {
                        editRelative.getRightTextView().setText(getString(R.string.select_all));
                        adapter.selectAll(false);
                    }
                }
            }
        });
        View customView = titleBar.getRightCustomView();
        // Entering edit mode disables swipe menus and pull-to-refresh, then takes the delete,
        // chosen-count and all-read views from the host activity. Their click listeners are set
        // again each time, so only the latest ones apply.
        customView.findViewById(R.id.tab_event_title_right_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRelative.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.GONE);
                FragmentSettingActivity settingActivity = (FragmentSettingActivity) getActivity();
                settingActivity.setRelativeLayoutVisibility(View.VISIBLE);
                adapter.setEdite(true);
                recyclerView.setSwipeItemMenuEnabled(false);
                mRefreshLayout.setEnabled(false);
                deleteTV = settingActivity.getDeleteTv();
                selectTV = settingActivity.getSelectTv();
                deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String searchTime = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                        ArrayList<ItemEventInfo> eventDataList = adapter.getEventDataList();
                        List<Long> deleteIds = new ArrayList<>();
                        // Gathers the ids of rows the adapter has marked with deleteState 1 while
                        // selecting.
                        for (ItemEventInfo info : eventDataList) {
                            if (info.getDeleteState() == 1) {
                                deleteIds.add(info.getEventId());
                            }
                        }
                        // With no row selected, no request is sent and no dialog is shown.
                        if (deleteIds.size() > 0) {
                            LoadingDialog.showDialog(getActivity());
                            deleteServiceEvent(searchTime, deleteIds);
                        }
                    }
                });
                allReadTv = settingActivity.getAllReadTv();
                allReadTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records the current time under "all_read_time" in the new-event store,
                        // leaves edit mode the same way as the cancel text, and rebinds every row.
                        MMKVUtils.getNewEventNumInstant().encode("all_read_time", System.currentTimeMillis());
                        titleBar.setVisibility(View.VISIBLE);
                        editRelative.setVisibility(View.GONE);
                        ((FragmentSettingActivity) getActivity()).setRelativeLayoutVisibility(View.GONE);
                        adapter.setEdite(false);
                        recyclerView.setSwipeItemMenuEnabled(true);
                        mRefreshLayout.setEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        customView.findViewById(R.id.tab_event_title_right_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss listener is set each time the popup opens. It updates the chips and
                // reloads only when confirm closed the popup; cancel or any other dismissal leaves
                // the list as it is.
                popupLayout.setDismissListener(new PopupLayout.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (isPopupSubimt) {
                            // getShowCameraName returns null when every camera is selected, which
                            // setGridViewCameraName turns into an empty chip strip.
                            setGridViewCameraName(devNameAdapter.getShowCameraName());
                            refreshDevicesList();
                        }
                    }
                });
                popupLayout.setUseRadius(true);
                popupLayout.show();
            }
        });

        selectDateTv = (TextView) rootView.findViewById(R.id.tab_events_select_date);
        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.tab_events_weeks_calendarView);
        // The selectable range runs from the first day of the current month one year back up to
        // today. For example, in month 4 of year Y the earliest day is day 1 of month 4 of year
        // Y-1.
        currentCalendarDay = CalendarDay.from(LocalDate.now());
        calendarView.setSelectedDate(currentCalendarDay);
        calendarView.setTopbarVisible(false);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, so 1 is added before formatting the month label and
        // building CalendarDay values.
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.YEAR)));
        calendarView.state().edit()
                .setShowWeekDays(false)
                .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(calendar1.get(Calendar.YEAR) - 1, calendar1.get(Calendar.MONTH) + 1, 1))
                .setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        calendarView.setTileHeightDp(30);
        // 日期点击事件
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // A tap on the day already shown does not reload. Otherwise the cursor is reset
                // and the list cleared, so the new day's first page starts from now.
                if (date.equals(currentCalendarDay)) return;
                mRefreshLayout.setRefreshing(true);
                searchTime = 0;
                adapter.getEventDataList().clear();
                currentCalendarDay = date;
                ArrayList<String> cameraSn = devNameAdapter.getCameraList();
                getEventDateRecordList(cameraSn);
            }
        });
        recyclerView = (SwipeRecyclerView) rootView.findViewById(R.id.tab_events_recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.tab_events_refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        // Loads the next page only outside edit mode. The loading footer is added first and
        // removed by message 103 once loadData runs.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (editRelative.getVisibility() == View.GONE) {
                    refreshFootView(true);
                    ArrayList<String> cameraSn = devNameAdapter.getCameraList();
                    getEventDateRecordList(cameraSn);
                }
            }
        });
        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        // A row tap opens the player only outside edit mode. It stores true under the event id in
        // the event store and passes the whole current list with the tapped position.
        adapter = new EventListAdapter(getContext(), new EventListAdapter.EventPositionCall() {
            @Override
            public void onPosition(ItemEventInfo eventInfo, int finalPosition) {
                if (editRelative.getVisibility() != View.VISIBLE) {
                    String key = "" + eventInfo.getEventId();
                    MMKVUtils.getEventKVInstant().encode(key, true);
                    VideoPlayActivity.setEventInfoList(adapter.getEventDataList());
                    Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                    intent.putExtra("position", finalPosition);
                    intent.putExtra("eventInfo", eventInfo);
                    startActivity(intent);
                }
            }

            @Override
            public void onSelectPosition(List<ItemEventInfo> itemEventInfos) {
                int size = 0;
                for (ItemEventInfo info : itemEventInfos) {
                    if (info.getDeleteState() == 1) {
                        size = size + 1;
                    }
                }
                if (selectTV != null) {
                    selectTV.setText(getString(R.string.chosen) + " " + size);
                }
            }
        });
        adapter.setEventListener(new EventListAdapter.EventListener() {
            @Override
            public void empty(boolean isEmpty) {
                if (isEmpty) {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                    if (getActivity() != null) {
                        headerView = View.inflate(getActivity(), R.layout.layout_header_not_event, null);
                        recyclerView.addHeaderView(headerView);
                    }
                } else {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        selectDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pvOptions is built by initDateSelect, which onCreateView calls right after
                // initView, so it exists by the time the label can be clicked.
                pvOptions.show();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Loading footer, inflated once and then added or removed by refreshFootView as paging
        // starts and ends.
        mFootView = LayoutInflater.from(getContext()).inflate(R.layout.event_item_footer, recyclerView, false);
        // The calendar marks are requested for every camera in the database, not only the selected
        // ones.
        refreshDevices();
        // Selects only the camera from the arguments. If no stored camera matches that serial,
        // getCameraList selects them all on first use.
        devNameAdapter = new DevNameAdapter(getActivity(), deviceSn);
        gridView.setAdapter(devNameAdapter);
        getEventDateRecordList(devNameAdapter.getCameraList());

    }

    /**
     * 离开前台时解注册事件总线
     */
    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is sticky, so a delete event posted while this fragment was stopped is
        // delivered when it resumes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The device grid is rebuilt from the database only while no chip list exists or no
        // camera is known. This resets the selection to deviceSn.
        if (gridAdapter == null || devNameAdapter.getDevices().size() == 0) {
            devNameAdapter = new DevNameAdapter(getActivity(), deviceSn);
            gridView.setAdapter(devNameAdapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (devNameAdapter != null) {
            // The chip strip is rebuilt on every resume from the current selection.
            setGridViewCameraName(devNameAdapter.getShowCameraName());
        }
        if (calendarView != null && currentCalendarDay != null) {
            calendarView.setSelectedDate(currentCalendarDay);
        }
    }

    /**
     * 收到事件总线消息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase aBusBese) {
        // Any exception while handling a message, such as a malformed tag, is printed and ignored.
        // The tag of "event_device_delete" is read as a JSON array of event ids.
        try {
            switch (aBusBese.getType()) {

                case "event_device_delete":
                    deleteFiles(aBusBese.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread through the handler. The JSON array holds event ids. For each id, the first matching
     * entry is removed from the list, and ids not in the list are skipped. Message 102 then
     * refreshes the views on the handler thread.
     */
    public void deleteFiles(final String jsonArray) {
        // Consumes the sticky ids, so they are handled once.
        EventBus.getDefault().removeStickyEvent(ABusBase.class);
        eventHandler.post(() -> {
            if (adapter != null) {
                ArrayList<ItemEventInfo> eventDataList = adapter.getEventDataList();
                try {
                    // A string that is not a JSON array is caught below; the list is left
                    // unchanged but message 102 is still sent.
                    JSONArray deletedIds = new JSONArray(jsonArray);
                    if (deletedIds.length() > 0) {
                        for (int i = deletedIds.length() - 1; i >= 0; i--) {
                            long event_id = deletedIds.getLong(i);
                            for (int k = 0; k < eventDataList.size(); k++) {
                                if (eventDataList.get(k).getEventId() == event_id) {
                                    eventDataList.remove(k);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eventHandler.sendEmptyMessage(102);
            }
        });
    }

    /**
     * Ends one load: stops the pull-refresh spinner, tells the list that loading more has finished
     * while more data may follow, and asks the handler to remove the loading footer.
     */
    private void loadData() {
        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
        eventHandler.sendEmptyMessage(103);
    }

    /**
     * Asks the server which days have events for all database cameras, and turns the answer into
     * calendar marks through message 100.
     */
    private void refreshDevices() {
        List<DeviceInfo> deviceInfoList = DBUtils.getInstance().getCameraList();
        ArrayList<String> cameraSn = new ArrayList<>();
        for (DeviceInfo item : deviceInfoList) {
            cameraSn.add(item.getDeviceSn());
        }
        try {
            XMAccountController.getEventExistRecordDate(cameraSn, new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String payload) {
                    HashSet<CalendarDay> dates = new HashSet<>();
                    List<String> dayOfMonth = PayloadUtils.getEventExistDate(payload);
                    for (String day : dayOfMonth) {
                        try {
                            // Only 8-character strings are parsed, using the yyyyMMdd pattern; a
                            // string that fails to parse is printed and skipped, so one bad entry
                            // does not drop the others.
                            if (day.length() == 8) {
                                Calendar calendar = DateUtlis.stringToCalendar(day, "yyyyMMdd");
                                // Calendar.MONTH is zero-based while CalendarDay expects months
                                // from 1 to 12, hence the plus one.
                                CalendarDay calendarDay = CalendarDay.from(calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                                dates.add(calendarDay);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The set is sent to the handler so the calendar decorators are replaced on
                    // the main thread.
                    Message message = new Message();
                    message.what = 100;
                    message.obj = dates;
                    eventHandler.sendMessage(message);
                }

                @Override
                public void error(HttpErrorInfo info) {
                    super.error(info);
                    if (getActivity() != null) {
                        // The error snackbar appears only while the fragment is attached and the
                        // device has no network.
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：加载设备事件列表
     */
    private void getEventDateRecordList(ArrayList<String> cameraSnList) {
        // A cursor of 0 means a fresh load, so the first page is requested from the current time.
        if (searchTime == 0) {
            searchTime = System.currentTimeMillis();
        }
        // requestTime records the cursor this request was sent with. If the user changes day or
        // refreshes meanwhile, searchTime no longer matches and the late response is dropped. For
        // example, a request sent with cursor T is ignored once a reset has made the cursor T2.
        final long requestTime = searchTime;
        XMAccountController.getEventCameraRecordDateList(cameraSnList, DateUtlis.searchDateToString(calendarView.getSelectedDate()), searchTime, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String payload) {
                AppLog.log(payload);
                if (requestTime != searchTime) {
                    return;
                }
                Message message = new Message();
                message.what = 101;
                ArrayList<ItemEventInfo> eventItems = PayloadUtils.getEventItems(payload);
                if (eventItems.size() > 0) {
                    // The cursor moves to the start time of the page's last event; an empty page
                    // leaves it unchanged, so the next scroll asks again from the same point.
                    searchTime = eventItems.get(eventItems.size() - 1).getStartTime();
                }
                message.obj = eventItems;
                AppLog.log("getEventCameraRecordDateList--->" + eventItems.size());
                eventHandler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                // A transport failure only ends the loading indicators; the list keeps its rows.
                eventHandler.post(() -> loadData());
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                super.error(errorInfo);
                // A server error with no network shows the snackbar; the spinner and footer are
                // left as they are.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Adds the loading footer only when no footer exists and removes it only when one does, so
     * repeated calls make no change.
     */
    private void refreshFootView(boolean isAddFootView) {
        AppLog.log("isAddFootView = " + isAddFootView);
        if (isAddFootView) {
            if (recyclerView.getFooterCount() < 1) {
                recyclerView.addFooterView(mFootView);
            }
        } else {
            if (recyclerView.getFooterCount() == 0) {
                return;
            }
            recyclerView.removeFooterView(mFootView);
        }
    }

    /**
     * Runs the UI work for the network callbacks on the main thread: 100 redraws the calendar
     * marks, 101 hands a page to the adapter, 102 rebinds the rows and 103 removes the loading
     * footer. All messages are ignored once the activity has been collected.
     */
    class EventFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        EventFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100: {
                        HashSet<CalendarDay> dates = (HashSet<CalendarDay>) msg.obj;
                        EventDecorator videoDecorator = new EventDecorator(Color.parseColor("#2CCAB1"), dates);
                        // Old marks are removed first so only the days from the latest answer stay
                        // marked.
                        calendarView.removeDecorators();
                        calendarView.addDecorator(videoDecorator);
                        break;
                    }
                    case 101: {
                        itemEventInfos = (ArrayList<ItemEventInfo>) msg.obj;
                        adapter.setEventDataList(itemEventInfos);
                        loadData();
                        break;
                    }
                    case 102: {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 103: {
                        if (adapter != null) {
                            refreshFootView(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the chip strip for the given cameras; null becomes an empty list. Deleting a chip
     * deselects the camera with the same serial in devNameAdapter and reloads. If that leaves no
     * camera selected, getCameraList selects them all again.
     */
    private void setGridViewCameraName(ArrayList<EventDevice> deviceList) {
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        gridAdapter = new EventGridAdapter(deviceList);
        swipeRecyclerView.setAdapter(gridAdapter);
        gridAdapter.setDeleteListener(new EventGridAdapter.DeleteListener() {
            @Override
            public void deleteEventDevice(EventDevice eventdevice) {
                AppLog.log("deleteEventDevice---->" + eventdevice.getCameraName());
                List<EventDevice> devices = devNameAdapter.getDevices();
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getCameraSn().equals(eventdevice.getCameraSn())) {
                        AppLog.log("deleteEventDevice---->" + eventdevice.getCameraSn());
                        devNameAdapter.setSelectStatus(i, 0);
                        break;
                    }
                }
                refreshDevicesList();
            }
        });
    }

    /**
     * Same reset as pull-to-refresh, but it also shows the spinner, since no pull gesture started
     * it.
     */
    private void refreshDevicesList() {
        mRefreshLayout.setRefreshing(true);
        refreshDevices();
        searchTime = 0;
        adapter.cleanList();
        getEventDateRecordList(devNameAdapter.getCameraList());
    }

    /**
     * Holds one entry per database camera with a select flag of 1 or 0. The flags decide which
     * serials each request sends and which chips appear. With more than 10 cameras, the popup
     * grid's height is capped at half the real display height.
     */
    private class DevNameAdapter extends BaseAdapter {
        private List<EventDevice> devices = new ArrayList<>();
        private Context mContext;

        /**
         * Starts with every camera selected.
         */
        public DevNameAdapter(Context context) {
            this.mContext = context.getApplicationContext();
            devices.clear();
            List<DeviceInfo> deviceInfoList = DBUtils.getInstance().getCameraList();
            if (deviceInfoList.size() > 10) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int windowHeight = dm.heightPixels;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = windowHeight / 2;
                gridView.setLayoutParams(layoutParams);
            }
            for (DeviceInfo info : deviceInfoList) {
                EventDevice device = new EventDevice();
                device.setSelect(1);
                device.setCameraSn(info.getDeviceSn());
                device.setCameraName(info.getName());
                devices.add(device);
            }
        }

        public DevNameAdapter(Context context, String snString) {
            this.mContext = context.getApplicationContext();
            devices.clear();
            List<DeviceInfo> deviceInfoList = DBUtils.getInstance().getCameraList();
            if (deviceInfoList.size() > 10) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int windowHeight = dm.heightPixels;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = windowHeight / 2;
                gridView.setLayoutParams(layoutParams);
            }
            for (DeviceInfo info : deviceInfoList) {
                EventDevice device = new EventDevice();
                // Selects only the camera whose serial equals snString, so the screen opens
                // filtered to the camera it was launched for.
                if (snString.equals(info.getDeviceSn())) {
                    device.setSelect(1);
                } else {
                    device.setSelect(0);
                }
                device.setCameraSn(info.getDeviceSn());
                device.setCameraName(info.getName());
                devices.add(device);
            }
        }

        public List<EventDevice> getDevices() {
            return devices;
        }

        /**
         * 返回选中设备的sn，没有选中时全部选中并返回全部
         */
        public ArrayList<String> getCameraList() {
            ArrayList<String> cameraSn = new ArrayList<>();
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    cameraSn.add(device.getCameraSn());
                }
            }
            if (cameraSn.size() == 0) {
                for (EventDevice device : devices) {
                    device.setSelect(1);
                    cameraSn.add(device.getCameraSn());
                }
            }
            return cameraSn;
        }

        /**
         * 返回选中的设备，全部选中时返回 null
         */
        public ArrayList<EventDevice> getShowCameraName() {
            // result becomes true as soon as any camera is unselected. With 3 cameras and 2
            // selected, those 2 are returned; with all 3 selected, null is returned and the strip
            // is cleared.
            ArrayList<EventDevice> devs = new ArrayList<>();
            boolean result = false;
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    devs.add(device);
                } else {
                    result = true;
                }
            }
            return result ? devs : null;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row reuses its ViewHolder from the tag. Selected cameras get the green
            // background and button text color, the others get the plain background and accent
            // color.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_select_dev, parent, false);
                vh = new ViewHolder();
                vh.itemText = (TextView) convertView.findViewById(R.id.a_event_select_dev_name);
                vh.linearLayout = (LinearLayout) convertView.findViewById(R.id.a_event_select_dev_ll);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            EventDevice device = devices.get(position);
            vh.itemText.setText(devices.get(position).getCameraName());
            if (device.getSelect() == 1) {
                vh.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
                vh.itemText.setTextColor(getResources().getColor(R.color.color_bt_text));
            } else {
                vh.linearLayout.setBackgroundResource(R.drawable.shape_corner);
                vh.itemText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            return convertView;
        }

        /**
         * 切换某个摄像头的选中状态
         */
        public void setSelect(int position) {
            EventDevice device = devices.get(position);
            if (device.getSelect() == 1) {
                device.setSelect(0);
            } else {
                device.setSelect(1);
            }
            notifyDataSetChanged();
        }

        /**
         * 设置某个摄像头选中状态
         */
        public void setSelectStatus(int position, int selectStatus) {
            EventDevice device = devices.get(position);
            device.setSelect(selectStatus);
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView itemText;
            LinearLayout linearLayout;
        }
    }

    /**
     * Set to false when the change listener has just moved a wheel back into range. The next
     * confirm then reloads only if the day differs, and afterwards it returns to true.
     */
    boolean isSubmit = true;

    /**
     * Builds the three-wheel picker with month names, days 1 to 31 and years 1970 to 2999, so a
     * year's index is the year minus 1970. Wheel changes are corrected so no future day or
     * impossible date can stay selected.
     */
    private void initDateSelect() {
        List<String> months = DateUtlis.getMonthItems(getContext());
        List<Integer> days = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            days.add(i);
        }
        List<Integer> years = new ArrayList<>();
        for (int i = 1970; i <= 2999; i++) {
            years.add(i);
        }
        final Calendar calendar = Calendar.getInstance();
        pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int m, int d, int y, View v) {
                AppLog.log("选择日期:" + isSubmit);
                // Wheel indices are zero-based, so month and day indices get one added, while the
                // year is looked up from the list.
                int month = m + 1;
                int day = d + 1;
                int year = years.get(y);
                CalendarDay calendarDay = CalendarDay.from(year, month, day);
                selectDateTv.setText(DateUtlis.getCurrentMonth(getContext(), month, year));
                boolean dayChanged = !calendarDay.equals(currentCalendarDay);
                currentCalendarDay = calendarDay;
                calendarView.setSelectedDate(currentCalendarDay);
                calendarView.setCurrentDate(calendarDay);
                // A confirm reloads when no correction happened since, or when the chosen day
                // differs from the day shown; it clears the list and resets the cursor first.
                if (isSubmit || dayChanged) {
                    searchTime = 0;
                    adapter.getEventDataList().clear();
                    adapter.notifyDataSetChanged();
                    mRefreshLayout.setRefreshing(true);
                    getEventDateRecordList(devNameAdapter.getCameraList());
                }
                isSubmit = true;
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int m, int d, int y) {
                int day = d + 1;
                int month = m + 1;
                int year = years.get(y);
                int newMonth = 0;
                int newDay = 0;
                int newYear = 0;
                //当年
                Calendar calendar = Calendar.getInstance();
                // When the corrected year and month are the current ones, a day after today snaps
                // to today. With today on the 15th, picking 20 gives index 14, which is day 15.
                if (year >= calendar.get(Calendar.YEAR) && month >= (calendar.get(Calendar.MONTH) + 1)) {
                    if (day > calendar.get(Calendar.DAY_OF_MONTH)) {
                        newDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                    } else {
                        newDay = d;
                    }
                } else {
                    newDay = d;
                }
                // A year after the current one snaps back to the current year's index. For a
                // current year Y, the index becomes Y minus 1970.
                if (year > calendar.get(Calendar.YEAR)) {
                    //新年
                    newYear = calendar.get(Calendar.YEAR) - 1970;
                } else {
                    newYear = y;
                }
                //新月
                if (year >= calendar.get(Calendar.YEAR) && month > (calendar.get(Calendar.MONTH) + 1)) {
                    //这个月还没到
                    newMonth = calendar.get(Calendar.MONTH);
                } else {
                    //未改变的月份
                    newMonth = m;
                }
                //检测这个月有多少天
                int lastDayOfMonth = DateUtlis.getMonthLastDay(years.get(newYear), newMonth + 1);
                if (newDay + 1 > lastDayOfMonth) {
                    //检测最后一天是什么时候
                    newDay = lastDayOfMonth - 1;
                }
                // When a correction is made, isSubmit is set to false. A confirm that follows then
                // reloads only if the day differs from the one shown, and isSubmit goes back to
                // true afterwards.
                if (newMonth == m && newDay == d && newYear == y) {
                    //没有改变
                    isSubmit = true;
                } else {
                    //改变了
                    isSubmit = false;
                    // Arguments follow the wheel order given to setNPicker: month, day, year.
                    pvOptions.setSelectOptions(newMonth, newDay, newYear);
                }
            }
        }).setCyclic(true, true, true)
                .setTitleBgColor(Color.parseColor("#FFFFFF"))
                .setSubmitText(getString(R.string.dialog_confirm))
                .setCancelText(getString(R.string.dialog_cancel))
                .setSubmitColor(Color.parseColor("#2CCAB1"))
                .setCancelColor(Color.parseColor("#2CCAB1"))
                .build();
        // The picker opens on today: zero-based month, day minus one, and year minus 1970.
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        int currentYear = calendar.get(Calendar.YEAR) - 1970;
        pvOptions.setNPicker(months, days, years);
        pvOptions.setSelectOptions(calendar.get(Calendar.MONTH), currentDay, currentYear);

    }

    /**
     * On success, every entry with deleteState 1 whose id was sent is removed, which covers both a single swipe
     * delete and a multi-select delete. The loop runs backwards so the indexes stay valid while
     * removing.
     */
    private void deleteServiceEvent(String searchTime, final List<Long> eventId) {
        XMAccountController.deleteEventFile(searchTime, eventId, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String payload) {
                LoadingDialog.dismissDialog();
                // When the server reports failure, the dialog closes and the list and its delete
                // marks stay as they are.
                if (result.isResult()) {
                    ArrayList<ItemEventInfo> eventDataList = adapter.getEventDataList();
                    for (int i = eventDataList.size() - 1; i >= 0; i--) {
                        if (eventDataList.get(i).getDeleteState() == 1 && eventId.contains(eventDataList.get(i).getEventId())) {
                            eventDataList.remove(i);
                        }
                    }
                    // The removal above ran in the network callback, so the handler rebinds the
                    // list on the main thread.
                    eventHandler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                LoadingDialog.dismissDialog();
                // The snackbar appears only when an error object is given and it reports that the
                // network is unavailable.
                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }
}

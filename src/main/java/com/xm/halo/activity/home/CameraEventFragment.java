/*
 * Lists camera events for one chosen day: a week-strip calendar marks the days that have events, a
 * horizontal strip shows the chosen cameras as chips, and a vertical swipe list pages through that
 * day's events. refreshDevices asks the server which days have events and posts message 100, so
 * the calendar decorations are set in the handler. getEventDateRecordList fetches one page for the
 * selected cameras and day, starting at the searchTime cursor, and posts message 101 to feed the
 * list adapter. Choosing a day, confirming the picker, changing cameras or pulling to refresh each
 * resets searchTime to 0 before the first page is requested. Edit mode swaps the title bars and
 * shows the host activity's bottom bar, where rows marked with deleteState 1 can be deleted on the
 * server.
 */
package com.xm.halo.activity.home;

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
import com.blankj.utilcode.util.BusUtils;
import com.codingending.popuplayout.PopupLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.view.PlaybackViewActivity;
import com.xm.halo.adapter.EventDecorator;
import com.xm.halo.adapter.EventGridAdapter;
import com.xm.halo.adapter.EventListAdapter;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.EventDevice;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.ItemEventInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.listener.EndlessRecyclerOnScrollListener;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PayloadUtils;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/**
 * Expects a "device_sn" argument and a FragmentSettingActivity host, because the edit-mode
 * handlers cast getActivity() to that type.
 */
public class CameraEventFragment extends Fragment {

    /**
     * Kept between view re-creations so onCreateView inflates and wires the layout only once.
     */
    private View rootView;

    private CommonTitleBar titleBar;
    /**
     * Edit-mode title bar; it is shown in place of titleBar while rows are being selected.
     */
    private CommonTitleBar editRelative;

    /**
     * Lives inside the camera-picker popup, not in the fragment layout.
     */
    private GridView gridView;

    /**
     * Holds the per-camera select flags that decide which serials each event query sends.
     */
    DevNameAdapter devNameAdapter;

    private TextView selectDateTv;

    private MaterialCalendarView calendarView;

    private SwipeRecyclerView recyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Month, day and year wheels that choose the day shown in the calendar; built in
     * initDateSelect.
     */
    private OptionsPickerView pvOptions;

    /**
     * Last day the user chose; onResume selects it on the calendar again.
     */
    private CalendarDay currentCalendarDay;

    private EventListAdapter adapter;

    /**
     * Last page of events delivered by message 101.
     */
    ArrayList<ItemEventInfo> itemEventInfos;

    private EventFragmentHandler eventHandler;

    private String deviceSn;

    /**
     * Horizontal strip of chips for the chosen cameras.
     */
    private SwipeRecyclerView swipeRecyclerView;

    /**
     * Stays null until setGridViewCameraName first runs; onResume reads that to decide whether to
     * rebuild the selector.
     */
    EventGridAdapter gridAdapter;

    private PopupLayout popupLayout;

    /**
     * Set by the popup's confirm and cancel buttons just before dismiss, then read in the dismiss
     * listener.
     */
    private boolean isPopupSubimt;

    //headerView
    private View headerView;

    //编辑状态下的删除
    private TextView deleteTV;
    /**
     * Both views belong to the host activity and stay null until edit mode is first entered, so
     * code that uses them must check for null.
     */
    private TextView selectTV;
    private TextView allReadTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused, so returning to this fragment does not wire the listeners
        // twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_events_camera_layout, container, false);
            Bundle arguments = CameraEventFragment.this.getArguments();
            if (inflater != null) {
                deviceSn = arguments.getString("device_sn");
                LogPrint.print_s(deviceSn);
            }
            // Created here on the main thread, before initView starts network calls whose
            // callbacks post to it.
            eventHandler = new EventFragmentHandler(getActivity());
            initView(rootView);
            initDateSelect();

            // The spinner stays on until loadData runs for the first page.
            mRefreshLayout.setRefreshing(true);
        }

        return rootView;
    }

    /**
     * Builds every widget and listener. The order matters: the list adapter exists before
     * refreshDevices runs, and devNameAdapter is created after gridView is found, because its
     * constructor may resize gridView and the first page query reads its selection.
     */
    private void initView(View view) {

        titleBar = view.findViewById(R.id.tab_events_title_bar);
        editRelative = view.findViewById(R.id.tab_events_title_edit);

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        editRelative.getCenterTextView().getPaint().setFakeBoldText(true);

        // The popup layout is inflated apart from the fragment view and handed to PopupLayout
        // below.
        View popupView = View.inflate(getActivity(), R.layout.layout_tab_event_select_footer, null);
        gridView = popupView.findViewById(R.id.tab_events_footer_grid);

        // 获取SwipeRecyclerView。
        swipeRecyclerView = view.findViewById(R.id.tab_events_recycler_list);
        // The chip strip scrolls horizontally, unlike the vertical event list set up further down.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        swipeRecyclerView.setLayoutManager(linearLayoutManager);

        // A tap only toggles the camera's flag and redraws the grid; no query runs until the popup
        // is confirmed.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                devNameAdapter.setSelect(position);
            }
        });

        // Cancel clears the flag so the dismiss listener skips the chip redraw and the reload.
        popupView.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = false;
                popupLayout.dismiss();
            }
        });

        popupView.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });

        popupLayout = PopupLayout.init(getActivity(), popupView);

        // Only the left button is handled; it closes the host activity.
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        });

        // The left text leaves edit mode and turns the swipe menus and pull-to-refresh back on.
        // The right text switches between select-all and unselect-all.
        editRelative.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_TEXT:
                        titleBar.setVisibility(View.VISIBLE);
                        editRelative.setVisibility(View.GONE);
                        ((FragmentSettingActivity) getActivity()).setRelativeLayoutVisibility(View.GONE);
                        adapter.setEdite(false);
                        recyclerView.setSwipeItemMenuEnabled(true);
                        mRefreshLayout.setEnabled(true);
                        break;
                    case CommonTitleBar.ACTION_RIGHT_TEXT:
                        // The visible label picks the direction: while it reads select_all, every
                        // row is selected and the label turns into un_select_all, and the reverse.
                        if (editRelative.getRightTextView().getText().toString().equals(getString(R.string.select_all))) {
                            editRelative.getRightTextView().setText(getString(R.string.un_select_all));
                            adapter.selectAll(true);
                        } else {
                            editRelative.getRightTextView().setText(getString(R.string.select_all));
                            adapter.selectAll(false);
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        // The edit and camera-select buttons sit in the title bar's custom right view.
        View titleBarContainer = titleBar.getRightCustomView();
        //编辑
        View editImageButton = titleBarContainer.findViewById(R.id.tab_event_title_right_edit);
        // Entering edit mode: the host's bottom bar appears and the adapter switches to selection
        // rows.
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRelative.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.GONE);

                FragmentSettingActivity activity = (FragmentSettingActivity) getActivity();

                activity.setRelativeLayoutVisibility(View.VISIBLE);

                adapter.setEdite(true);
                // Swipe menus and pull-to-refresh are off while selecting, so a swipe cannot start
                // a delete or a reload that clears the marked rows.
                recyclerView.setSwipeItemMenuEnabled(false);
                mRefreshLayout.setEnabled(false);

                // The host's delete and select views are fetched and their listeners set again
                // each time edit mode is entered.
                deleteTV = activity.getDeleteTv();

                selectTV = activity.getSelectTv();

                deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Batch delete sends the id of every row with deleteState 1, together with
                        // the calendar's selected day formatted by searchDateToString.
                        ArrayList<ItemEventInfo> list = adapter.getEventDataList();
                        String date = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                        List<Long> idList = new ArrayList<>();
                        for (ItemEventInfo info : list) {
                            if (info.getDeleteState() == 1) {
                                idList.add(info.getEventId());
                            }
                        }

                        // Nothing is sent when no row is marked; otherwise the loading dialog is
                        // closed by deleteServiceEvent's callbacks.
                        if (idList.size() > 0) {
                            LoadingDialog.showDialog(getActivity());
                            deleteServiceEvent(date, idList);
                        }
                    }
                });

                allReadTv = activity.getAllReadTv();
                allReadTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //记录全部已读的时间
                        MMKVUtils.getNewEventNumInstant().encode("all_read_time", System.currentTimeMillis());

                        titleBar.setVisibility(View.VISIBLE);
                        editRelative.setVisibility(View.GONE);

                        FragmentSettingActivity activity = (FragmentSettingActivity) getActivity();
                        activity.setRelativeLayoutVisibility(View.GONE);
                        adapter.setEdite(false);
                        recyclerView.setSwipeItemMenuEnabled(true);
                        mRefreshLayout.setEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        //选择相机
        View editSelectButton = titleBarContainer.findViewById(R.id.tab_event_title_right_select);
        // The dismiss listener is set again before each show, so it always reads the current popup
        // result.
        editSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupLayout.setDismissListener(new PopupLayout.DismissListener() {
                    @Override
                    public void onDismiss() {
                        // Only a confirm redraws the chips and reloads. getShowCameraName returns
                        // null when every camera is chosen, which leaves the chip strip empty.
                        if (isPopupSubimt) {
                            ArrayList<EventDevice> list = devNameAdapter.getShowCameraName();

                            setGridViewCameraName(list);
                            refreshDevicesList();
                        }
                    }
                });

                popupLayout.setUseRadius(true);
                popupLayout.show();
            }
        });

        selectDateTv = view.findViewById(R.id.tab_events_select_date);

        calendarView = view.findViewById(R.id.tab_events_weeks_calendarView);

        // The calendar starts on today.
        currentCalendarDay = CalendarDay.from(LocalDate.now());

        calendarView.setSelectedDate(currentCalendarDay);

        calendarView.setTopbarVisible(false);


        // Clock reading used for the month label and for the calendar's minimum date.
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.setTimeInMillis(System.currentTimeMillis());

        selectDateTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pvOptions.show();
            }
        });

        //设置显示时间
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), monthCalendar.get(Calendar.MONTH) + 1, monthCalendar.get(Calendar.YEAR)));


        // Week mode starting on Sunday without a weekday row. Selectable days run from day 1 of
        // this month one year back up to today; in month m of year y the first is day 1 of month m
        // in year y−1.
        calendarView.state().edit().setShowWeekDays(false).setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(monthCalendar.get(Calendar.YEAR) - 1, monthCalendar.get(Calendar.MONTH) + 1, 1)).setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();

        calendarView.setTileHeightDp(30);
        // Picking a day restarts paging: the cursor is cleared, the rows are dropped and the first
        // page for that day is requested.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                mRefreshLayout.setRefreshing(true);
                // Zero makes the next request start at the current time. It also makes any page
                // still in flight stale, because its captured requestTime no longer equals
                // searchTime.
                searchTime = 0;

                adapter.getEventDataList().clear();

                currentCalendarDay = date;

                calendarView.setSelectedDate(date);

                // getCameraList reselects every camera when none is selected, so a query never
                // goes out with an empty serial list.
                ArrayList<String> list = devNameAdapter.getCameraList();

                getEventDateRecordList(list);
            }
        });

        recyclerView = (SwipeRecyclerView) view.findViewById(R.id.tab_events_recycler_view);

        mRefreshLayout = view.findViewById(R.id.tab_events_refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        // Paging is suppressed in edit mode. Otherwise load state 1 is set and the next page
        // continues from the searchTime left by the previous page.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {

                if(editRelative.getVisibility() == View.GONE) {
                    adapter.setLoadState(1);

                    ArrayList<String> list = devNameAdapter.getCameraList();

                    getEventDateRecordList(list);
                }
            }
        });

        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

        // A row tap outside edit mode stores true under the event id in the event store, then
        // opens playback with the whole list, the position and the tapped item.
        adapter = new EventListAdapter(getContext(), new EventListAdapter.EventPositionCall() {
            @Override
            public void onPosition(ItemEventInfo info, int position) {

                //跳转播放Activity
                if(editRelative.getVisibility() != View.VISIBLE) {
                    MMKVUtils.getEventKVInstant().encode(info.getEventId()+"",true);

                    Intent intent = new Intent(getActivity(), PlaybackViewActivity.class);

                    ArrayList eventList = adapter.getEventDataList();
                    intent.putExtra("list", eventList);
                    intent.putExtra("position", position);
                    intent.putExtra("eventInfo", info);
                    startActivity(intent);
                }
            }

            @Override
            public void onSelectPosition(List<ItemEventInfo> list) {
                int count = 0;
                for (ItemEventInfo info : list) {
                    if (info.getDeleteState() == 1) {
                        count++;
                    }
                }
                if(selectTV != null) {
                    selectTV.setText(getString(R.string.chosen) + " " + count);
                }

            }
        });

        //监听事件列表是否有数据
        adapter.setEventListener(new EventListAdapter.EventListener() {
            @Override
            public void empty(boolean flag) {
                if (flag) {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }

                    // A fresh header is inflated each time an empty list is reported.
                    headerView = getLayoutInflater().inflate(R.layout.layout_header_not_event, recyclerView, false);

                    recyclerView.addHeaderView(headerView);
                }else{
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                }
            }
        });

        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getContext());
        listLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(listLayoutManager);
        // Fixed size is declared, so changes to the item count do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        // Marks event days for every local camera, not only for the selected ones.
        refreshDevices();

        devNameAdapter = new DevNameAdapter(getActivity(),deviceSn);

        gridView.setAdapter(devNameAdapter);

        // First page for today, with the cameras picked from device_sn.
        getEventDateRecordList(devNameAdapter.getCameraList());
    }


    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the register call in onResume, so bus events are received only while the
        // fragment is resumed.
        BusUtils.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        BusUtils.register(this);

        // The camera selector is rebuilt only while no chips exist or no camera is known. That
        // resets the selection to the camera given by device_sn, and then the chips are redrawn.
        if (gridAdapter == null || devNameAdapter.getDevices().size() == 0) {
            devNameAdapter = new DevNameAdapter(getActivity(), deviceSn);

            gridView.setAdapter(devNameAdapter);
        }

        // Redraws the rows after returning, for example from playback.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Chips are redrawn from the current selection; getShowCameraName gives null and so no
        // chips when every camera is chosen.
        if (devNameAdapter != null) {
            setGridViewCameraName(devNameAdapter.getShowCameraName());
        }

        // Puts back the day chosen before the fragment left the screen.
        if (calendarView != null && currentCalendarDay != null) {
            calendarView.setSelectedDate(currentCalendarDay);
        }
    }

    /**
     * Removes locally the events whose ids arrive as a JSON array string, after dropping the
     * sticky "event_device_delete" bus event so it is not delivered again. The list is changed
     * inside a Runnable on eventHandler, so it happens on the handler's thread.
     */
    public void deleteFiles(String jsonArray) {
        BusUtils.removeSticky("event_device_delete");

        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    ArrayList<ItemEventInfo> list = adapter.getEventDataList();

                    try {
                        JSONArray array = new JSONArray(jsonArray);
                        if (array.length() > 0) {
                            // Ids are walked from last to first, and for each only the first row
                            // with a matching id is removed; "[5,9]" removes the row with id 9,
                            // then the row with id 5.
                            for (int j = array.length() - 1; j >= 0; j--) {
                                long id = array.getLong(j);
                                for (int i = 0; i < list.size(); i++) {
                                    ItemEventInfo info = list.get(i);
                                    if (info.getEventId() == id) {
                                        list.remove(i);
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
            }
        });
    }

    /**
     * Inner handler that applies network results to the views. It binds to the looper of the
     * thread that creates it, the main thread in onCreateView, and it drops every message once the
     * activity behind the weak reference is gone.
     */
    class EventFragmentHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        EventFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 100:
                    // Message 100 replaces all calendar decorators with one that marks the given
                    // set of days.
                    HashSet<CalendarDay> list = (HashSet<CalendarDay>) msg.obj;
                    calendarView.removeDecorators();
                    calendarView.addDecorator(new EventDecorator(Color.parseColor("#2CCAB1"), list));
                    break;
                case 101:
                    //设置历史事件
                    itemEventInfos = (ArrayList<ItemEventInfo>) msg.obj;
                    adapter.setEventDataList(itemEventInfos);
                    loadData();
                    break;
                case 102:
                    //刷新列表
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Message 103 sets load state 3 on the list adapter.
                case 103:
                    if(adapter != null){
                        adapter.setLoadState(3);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ends a page load. Load state 3 is set through message 103, so it runs only after the current
     * message has been handled.
     */
    private void loadData() {
        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
        eventHandler.sendEmptyMessage(103);
    }

    /**
     * Pull-to-refresh marks the calendar again, clears the rows and starts paging again from the
     * current time.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshDevices();

            searchTime = 0;

            adapter.cleanList();

            ArrayList<String> list = devNameAdapter.getCameraList();

            getEventDateRecordList(list);
        }
    };

    //获取有事件记录的日期并在日历上标记
    private void refreshDevices() {
        //获取本地设备列表
        List<DeviceInfo> list = DBUtils.getInstance().getCameraList();

        ArrayList<String> sns = new ArrayList<>();

        for (DeviceInfo deviceInfo : list) {
            sns.add(deviceInfo.getDeviceSn());
        }

        // An IOException from setting up the request is only logged; no marks change.
        try {
            XMAccountController.getEventExistRecordDate(sns, new CustomNetCall() {
                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void success(Result result, Call call, String payload) {

                    // Only 8-character yyyyMMdd strings are used. Calendar months are zero-based,
                    // so the fifth of March gives MONTH 2 and CalendarDay month 3. Strings that
                    // fail to parse are logged and skipped.
                    List<String> strList = PayloadUtils.getEventExistDate(payload);

                    // A set, so a day listed twice is marked once.
                    HashSet<CalendarDay> list = new HashSet<>();

                    for (String str : strList) {

                        try {
                            if (str.length() == 8) {
                                Calendar calendar = DateUtlis.stringToCalendar(str, "yyyyMMdd");

                                CalendarDay calendarDay = CalendarDay.from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

                                list.add(calendarDay);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The days go to the handler, and the decorators are changed in handleMessage.
                    Message message = new Message();
                    message.what = 100;
                    message.obj = list;

                    eventHandler.sendMessage(message);


                }

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {
                    super.error(httpErrorInfo);
                    // A snackbar appears only when the device reports no network; other errors
                    // leave the calendar as it was.
                    if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));

                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //请求每个相机指定日期的事件记录
    private void getEventDateRecordList(ArrayList<String> cameralist) {

        if (searchTime == 0) {
            searchTime = System.currentTimeMillis();
        }
        // Captured per request so a response can tell whether searchTime has been reset since it
        // was sent.
        final long requestTime = searchTime;

        XMAccountController.getEventCameraRecordDateList(cameralist, DateUtlis.searchDateToString(calendarView.getSelectedDate()), searchTime, new CustomNetCall() {
            @Override
            public void failed(Call call, IOException e) {
                // loadData touches views, so it is posted to the handler; a network failure stops
                // the spinner without changing the list.
                eventHandler.post(() -> loadData());
            }

            @Override
            public void success(Result result, Call call, String payload) {
                LogPrint.print_s(payload);
                // Stale page: if the day changed meanwhile, searchTime was reset to 0 and then set
                // to a new current time, so this page is dropped.
                if (requestTime != searchTime) {
                    return;
                }

                Message message = new Message();
                message.what = 101;
                ArrayList<ItemEventInfo> eventList = PayloadUtils.getEventItems(payload);
                // An empty page leaves the cursor as it was but is still posted, so loadData still
                // ends the load.
                if (eventList.size() > 0) {
                    searchTime = eventList.get(eventList.size() - 1).getStartTime();
                }

                message.obj = eventList;
                LogPrint.print_s("getEventCameraRecordDateList--->" + eventList.size());
                eventHandler.sendMessage(message);
            }

            @Override
            public void error(HttpErrorInfo error) {
                super.error(error);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));

                }
            }
        });
    }

    /**
     * Sets up the three picker wheels as independent lists: month names, days 1 to 31, and years
     * 1970 to 2999. A year's wheel index is the year minus 1970.
     */
    private void initDateSelect() {
        List<String> monthItems = DateUtlis.getMonthItems(getContext());
        final List<Integer> monthDayItems = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {

            monthDayItems.add(i);
        }

        final List<Integer> years = new ArrayList<>();
        for (int i = 1970; i <= 2999; i++) {
            years.add(i);
        }

        final Calendar c = Calendar.getInstance();

        pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int currentMonthIndex, int currentMonthDayIndex, int currentYearIndex, View v) {
                LogPrint.print_s("选择日期:" + isSubmit);
                // Wheel indexes are zero-based; month index 0 and day index 0 become month 1, day
                // 1.
                int nowMonthIndex = currentMonthIndex + 1;
                int currentMonthDay = currentMonthDayIndex + 1;
                int currentYear = years.get(currentYearIndex);

                CalendarDay confirmDate = CalendarDay.from(currentYear, nowMonthIndex, currentMonthDay);

                selectDateTv.setText(DateUtlis.getCurrentMonth(getContext(), nowMonthIndex, currentYear));

                // Compared before currentCalendarDay is overwritten, since the new value would
                // always equal confirmDate.
                boolean dayChanged = !confirmDate.equals(currentCalendarDay);
                currentCalendarDay = confirmDate;

                calendarView.setSelectedDate(currentCalendarDay);

                // Also moves the week strip to show the chosen day.
                calendarView.setCurrentDate(confirmDate);

                // Confirming reloads events when the last wheel change needed no clamping or the
                // day differs from the one shown. The flag is set back to true afterwards, so the
                // next confirm reloads.
                if (isSubmit || dayChanged) {
                    searchTime = 0;
                    adapter.getEventDataList().clear();
                    adapter.notifyDataSetChanged();

                    mRefreshLayout.setRefreshing(true);

                    ArrayList<String> list = devNameAdapter.getCameraList();
                    getEventDateRecordList(list);
                }

                // Reset so the next confirm is not blocked by this round's clamping.
                isSubmit = true;
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int currentMonthIndex, int currentMonthDayIndex, int currentYearIndex) {
                int currentMonthDay = currentMonthDayIndex + 1;
                int nowMonthIndex = currentMonthIndex + 1;
                int currentYear = years.get(currentYearIndex);

                //以当前时间为上限
                Calendar c = Calendar.getInstance();

                int day = currentMonthDayIndex;

                // Clamps the wheels to today at the latest. A day after today in the current month,
                // or in a future month pulled back to it, becomes today; the day index is
                // DAY_OF_MONTH − 1, so day 15 gives index 14.
                if (currentYear >= c.get(Calendar.YEAR) && nowMonthIndex >= c.get(Calendar.MONTH) + 1 && currentMonthDay > c.get(Calendar.DAY_OF_MONTH)) {
                    day = c.get(Calendar.DAY_OF_MONTH) - 1;
                }

                // A year after the current one becomes the current year's index, current year
                // minus 1970.
                int year = currentYearIndex;
                if (currentYear > c.get(Calendar.YEAR)) {
                    year = c.get(Calendar.YEAR) - 1970;
                }

                // Calendar.MONTH is zero-based like the wheel index; with month index 2 current,
                // picking index 5 this year resets it to 2.
                int month = currentMonthIndex;
                if (currentYear >= c.get(Calendar.YEAR) && nowMonthIndex > c.get(Calendar.MONTH) + 1) {
                    month = c.get(Calendar.MONTH);
                }

                // The last-day check uses the already clamped year, month and day. Picking day 31
                // in a 30-day month moves the day index to 29.
                int lastDay = DateUtlis.getMonthLastDay(years.get(year), month + 1);

                if (day + 1 > lastDay) {
                    day = lastDay - 1;
                }

                // When any wheel was clamped, the wheels are moved and isSubmit goes false;
                // otherwise it stays true.
                if (month != currentMonthIndex || day != currentMonthDayIndex || year != currentYearIndex) {
                    isSubmit = false;
                    pvOptions.setSelectOptions(month, day, year);
                } else {
                    isSubmit = true;
                }
            }
        }).setCyclic(true, true, true).setTitleBgColor(Color.parseColor("#FFFFFF"))
                .setSubmitText(getString(R.string.dialog_confirm))
                .setCancelText(getString(R.string.dialog_cancel))
                .setSubmitColor(Color.parseColor("#2CCAB1"))
                .setCancelColor(Color.parseColor("#2CCAB1")).build();

        // The wheels start on today: day index is DAY_OF_MONTH − 1, year index is year − 1970, and
        // the zero-based month is used as is.
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
        int year = c.get(Calendar.YEAR) - 1970;
        pvOptions.setNPicker(monthItems, monthDayItems, years);
        pvOptions.setSelectOptions(c.get(Calendar.MONTH), day, year);
    }

    //设置已选相机列表，传入的参数为null或ArrayList集合
    private void setGridViewCameraName(ArrayList<EventDevice> cameraList) {
        if(cameraList == null){
            cameraList = new ArrayList<>();
        }
        gridAdapter = new EventGridAdapter(cameraList);
        swipeRecyclerView.setAdapter(gridAdapter);

        // Removing a chip finds the camera with the same serial, clears its flag and reloads. If
        // that leaves no camera chosen, the query falls back to all of them through getCameraList.
        gridAdapter.setDeleteListener(new EventGridAdapter.DeleteListener() {
            @Override
            public void deleteEventDevice(EventDevice device) {

                LogPrint.print_s("deleteEventDevice---->"+device.getCameraName());

                List<EventDevice> deviceList = devNameAdapter.getDevices();

                for (int i = 0; i < deviceList.size();i++) {
                    EventDevice eventDevice = deviceList.get(i);
                    //改变当前状态
                    if(eventDevice.getCameraSn().equals(device.getCameraSn())) {
                        LogPrint.print_s("deleteEventDevice---->"+device.getCameraSn());
                        devNameAdapter.setSelectStatus(i,0);
                        break;
                    }
                }

                refreshDevicesList();
            }
        });
    }

    //刷新设备与事件列表
    private void refreshDevicesList(){
        mRefreshLayout.setRefreshing(true);

        refreshDevices();
        searchTime = 0;

        adapter.cleanList();

        ArrayList<String> list = devNameAdapter.getCameraList();

        getEventDateRecordList(list);
    }

    /**
     * Shared by the swipe delete and the batch delete. Both mark their rows with deleteState 1
     * beforehand, because on a true result every marked row whose id was sent is removed locally.
     * A failed result leaves the list unchanged.
     */
    private void deleteServiceEvent(String calendarDay, final List<Long> idList) {
        XMAccountController.deleteEventFile(calendarDay, idList, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String payload) {
                // The loading dialog is closed on success, failure and error alike.
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    ArrayList<ItemEventInfo> list = adapter.getEventDataList();
                    // Walks backwards so removing a row does not shift the rows not yet checked.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        ItemEventInfo info = list.get(i);
                        if (info.getDeleteState() == 1 && idList.contains(info.getEventId())) {
                            list.remove(i);
                        }
                    }

                    // The redraw goes through the handler as message 102.
                    eventHandler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
                // A snackbar appears only when the error info reports no network.
                if (error != null && !error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    //Dev-Name适配器
    private class DevNameAdapter extends BaseAdapter {
        /**
         * 注释：数据源
         */
        private List<EventDevice> devices = new ArrayList<>();

        private Context mContext;

        /**
         * Selects only the camera whose serial equals deviceSn. With more than 10 cameras, the
         * popup grid is limited to half the real screen height.
         */
        public DevNameAdapter(Context context,String deviceSn) {
            this.mContext = context.getApplicationContext();
            devices.clear();
            //获取本地设备列表
            List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
            if(list.size() > 10){
                DisplayMetrics dm=new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics (dm);
                int displayHeight = dm.heightPixels;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = displayHeight/2;
                gridView.setLayoutParams(layoutParams);
            }
            for (DeviceInfo info : list) {
                //设备列表
                EventDevice d = new EventDevice();
                if(deviceSn.equals(info.getDeviceSn())){
                    d.setSelect(1);
                }else {
                    d.setSelect(0);
                }
                d.setCameraSn(info.getDeviceSn());
                d.setCameraName(info.getName());
                devices.add(d);
            }
        }

        /**
         * Same build as above, but every camera starts selected.
         */
        public DevNameAdapter(Context context) {
            this.mContext = context.getApplicationContext();
            devices.clear();

            //获取本地设备列表
            List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
            if(list.size() > 10){
                DisplayMetrics dm=new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics (dm);
                int displayHeight = dm.heightPixels;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = displayHeight/2;
                gridView.setLayoutParams(layoutParams);
            }
            for (DeviceInfo info : list) {
                //设备列表
                EventDevice d = new EventDevice();
                //默认选中
                d.setSelect(1);
                d.setCameraSn(info.getDeviceSn());
                d.setCameraName(info.getName());
                devices.add(d);
            }
        }

        /**
         * Returns the live list, so changes to its entries change the selector state.
         */
        public List<EventDevice> getDevices(){
            return devices;
        }

        /**
         * Serials of the selected cameras. When none is selected, every camera is set to 1 and all
         * serials are returned; with 3 cameras and none chosen, all 3 come back. The grid is not
         * redrawn at that point.
         */
        public ArrayList<String> getCameraList(){
            ArrayList<String> cameraNameList = new ArrayList<>();

            for (EventDevice device: devices) {
                if(device.getSelect() == 1){
                    cameraNameList.add(device.getCameraSn());
                }
            }
            //如果设备为0，把所有设备的全部勾选
            if(cameraNameList.size() == 0){
                for (EventDevice device: devices) {
                    device.setSelect(1);
                    cameraNameList.add(device.getCameraSn());
                }
            }
            return cameraNameList;
        }

        /**
         * Returns null when no camera is unselected, which includes an empty camera list;
         * otherwise it returns the selected entries for the chips.
         */
        public ArrayList<EventDevice> getShowCameraName() {
            ArrayList<EventDevice> cameraNameList = new ArrayList<>();
            boolean isFullSelect = true;
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    cameraNameList.add(device);
                }
                else {
                    isFullSelect = false;
                }
            }

            return isFullSelect ? null : cameraNameList;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null; getView reads the entries straight from devices.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_select_dev, parent, false);
                holder = new ViewHolder();
                holder.itemText = (TextView) convertView.findViewById(R.id.a_event_select_dev_name);

                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.a_event_select_dev_ll);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EventDevice currentDevice = devices.get(position);

            holder.itemText.setText(devices.get(position).getCameraName());

            //判断是否已经选中
            if (currentDevice.getSelect() == 1) {
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
                holder.itemText.setTextColor(getResources().getColor(R.color.color_bt_text));
            } else {
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner);
                holder.itemText.setTextColor(getResources().getColor(R.color.colorAccent));
            }

            return convertView;
        }

        /**
         * Flips the flag between 1 and 0 and redraws the grid.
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
         * Sets the given flag outright, as a chip removal does with 0, and redraws.
         */
        public void setSelectStatus(int position,int status){
            EventDevice device = devices.get(position);

            device.setSelect(status);

            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView itemText;
            LinearLayout linearLayout;
        }
    }

    /**
     * Menu创建器。在Item要创建菜单的时候调用。
     */
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        // Each row gets one right-side delete item with a red background, dp_70 wide and as tall
        // as the row.
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_70);

            //创建删除选项
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon).setBackgroundColor(Color.parseColor("#FF0000")).setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * RecyclerView的Item的Menu点击监听。
     */
    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        // Only the first item of the right menu is handled. It deletes that single row for the
        // calendar's selected day.
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
            int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。

            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                if (menuPosition == 0) {
                    String date = DateUtlis.searchDateToString(calendarView.getSelectedDate());

                    LoadingDialog.showDialog(getActivity());

                    List<Long> idList = new ArrayList<>();
                    idList.add(adapter.getEventDataList().get(adapterPosition).getEventId());

                    // The row is marked first, because deleteServiceEvent removes only rows with
                    // deleteState 1 whose id was sent.
                    adapter.getEventDataList().get(adapterPosition).setDeleteState(1);

                    deleteServiceEvent(date, idList);
                }
            }
        }
    };

    /**
     * Paging cursor shared by all event queries; 0 means the next request starts at the current
     * time.
     */
    private long searchTime = 0;

    /**
     * Cleared by the picker's change listener when it had to clamp the wheels, and set back to
     * true after each confirm.
     */
    boolean isSubmit = true;
}

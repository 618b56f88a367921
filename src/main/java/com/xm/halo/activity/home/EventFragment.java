/*
 * Shows a day's camera events in a list, driven by a week-strip calendar, a month/day/year picker
 * and a camera filter popup, and lets the user open, swipe-delete or batch-delete events. On
 * creation the camera list from DBUtils fills DevNameAdapter, and its selected serials feed
 * getEventDateRecordList, which asks the server for one page of events for the selected day.
 * Network callbacks hand results to EventFragmentHandler as messages 100 to 103, so the calendar
 * marks and list updates happen on the main thread. The field searchTime is the paging cursor
 * shared by date changes, refreshes and endless scroll. Every reload calls setEnable(false) first,
 * and loadData or the callbacks call setEnable(true) when the page is done.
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
import androidx.recyclerview.widget.RecyclerView;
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
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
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
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PayloadUtils;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.InterceptLayout;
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
import java.util.TimeZone;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/**
 * Most fields are shared by the many anonymous listeners below, so a change to one of them can
 * affect the date, filter, edit and delete paths at once.
 */
public class EventFragment extends Fragment {
    private MaterialCalendarView calendarView;
    private EventFragmentHandler eventHandler;
    private TextView selectDateTv;
    private SwipeRecyclerView recyclerView;
    private OptionsPickerView pvOptions;
    private EventListAdapter adapter;
    private CalendarDay currentCalendarDay;
    private GridView gridView;
    private TextView gridCameraSelect;
    private PopupLayout popupLayout;
    /**
     * Records which popup button closed the camera popup, cancel or confirm. The dismiss listener
     * reads it, because the dismiss fires for both buttons but only confirm should reload.
     */
    private boolean isPopupSubimt;
    private InterceptLayout interceptLayout;
    /**
     * titleBar is the normal bar and editRelative the edit-mode bar. Elsewhere the visibility of
     * editRelative serves as the edit-mode flag, blocking paging and playback while it is shown.
     */
    private CommonTitleBar titleBar, editRelative;
    private TextView deleteTV;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The header currently attached to the list for the empty state. It is kept so the same view
     * can be removed before a new one is added.
     */
    private View headerView;

    /**
     * Cached so that a second onCreateView returns the same view with its state instead of
     * inflating and querying again.
     */
    private View rootView;
    ArrayList<ItemEventInfo> itemEventInfos;
    /**
     * Set by the picker's change listener: false right after it clamped the wheels to a valid
     * date, true otherwise. The confirm handler sets it back to true.
     */
    boolean isSubmit = true;

    /**
     * Horizontal strip that shows the cameras picked in the popup through gridAdapter, each with
     * its own remove action.
     */
    private SwipeRecyclerView swipeRecyclerView;
    EventGridAdapter gridAdapter;
    DevNameAdapter devNameAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogPrint.print_s("onCreateView");
        // The handler must exist before initView, because initView already starts requests whose
        // callbacks post to eventHandler. setEnable(false) and the spinner stay on until the first
        // page arrives and loadData runs.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_events_layout, container, false);
            eventHandler = new EventFragmentHandler(getActivity());
            initView(rootView);
            initDateSelect();
            setEnable(false);
            mRefreshLayout.setRefreshing(true);
        }
        return rootView;
    }

    private void initView(View rootView) {
        titleBar = rootView.findViewById(R.id.tab_events_title_bar);

        editRelative = rootView.findViewById(R.id.tab_events_title_edit);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        editRelative.getCenterTextView().getPaint().setFakeBoldText(true);
        // The popup body: a grid of cameras, a select-all toggle and cancel and confirm buttons.
        // It is built once and reused by every show of popupLayout.
        View contentView = View.inflate(getActivity(), R.layout.layout_tab_event_select_footer, null);
        gridView = contentView.findViewById(R.id.tab_events_footer_grid);
        gridCameraSelect = contentView.findViewById(R.id.tab_events_footer_grid_select);
        gridCameraSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogPrint.print_s("全选，取消全选");
                // The toggle state is the label itself. When it reads select-all, every camera is
                // selected and the label flips to un-select-all, and the reverse happens
                // otherwise.
                if (gridCameraSelect.getText().toString().equals(getString(R.string.select_all))) {
                    gridCameraSelect.setText(getString(R.string.un_select_all));
                    devNameAdapter.setSelectAll();
                } else {
                    gridCameraSelect.setText(getString(R.string.select_all));
                    devNameAdapter.setUnSelectAll();
                }
            }
        });
        swipeRecyclerView = rootView.findViewById(R.id.tab_events_recycler_list);


        LinearLayoutManager lm = new LinearLayoutManager(this.getActivity());
        lm.setOrientation(RecyclerView.HORIZONTAL);
        swipeRecyclerView.setLayoutManager(lm);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Flips the select flag of the tapped camera. No query runs until the popup is
                // confirmed.
                devNameAdapter.setSelect(position);
            }
        });

        contentView.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing through cancel leaves the filter as it is, because the dismiss
                // listener checks this flag.
                isPopupSubimt = false;
                popupLayout.dismiss();
            }
        });
        contentView.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });

        popupLayout = PopupLayout.init(getActivity(), contentView);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The cast assumes the host is HomeTabHostActivity, and the same holds for every
                // other cast in this file.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ((HomeTabHostActivity) getActivity()).clickMenu();
                }
            }
        });

        editRelative.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Leaving edit mode undoes each step of entering it: bars and tab host swap back,
                // the adapter leaves edit mode, and swipe menus and pull-to-refresh come back. The
                // selection count label is reset if it was ever fetched.
                if (action == CommonTitleBar.ACTION_LEFT_TEXT) {
                    titleBar.setVisibility(View.VISIBLE);
                    editRelative.setVisibility(View.GONE);
                    HomeTabHostActivity activity = (HomeTabHostActivity) getActivity();
                    activity.setRelativeLayoutVisibility(View.GONE);
                    activity.setTabHostVisibility(View.VISIBLE);
                    adapter.setEdite(false);
                    recyclerView.setSwipeItemMenuEnabled(true);
                    mRefreshLayout.setEnabled(true);
                    if (selectTV != null)
                        selectTV.setText(getString(R.string.chosen));
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // Like the popup toggle, the right text label carries the state: select-all
                    // flags every row and un-select-all clears them.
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
        // Entering edit mode turns off swipe menus and pull-to-refresh so they cannot act while
        // rows are being checked. The delete, count and all-read views belong to the host
        // activity, so their listeners are set again each time edit mode starts.
        customView.findViewById(R.id.tab_event_title_right_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除，编辑
                editRelative.setVisibility(View.VISIBLE);
                editRelative.getRightTextView().setText(getString(R.string.select_all));
                titleBar.setVisibility(View.GONE);
                HomeTabHostActivity activity = (HomeTabHostActivity) getActivity();
                activity.setRelativeLayoutVisibility(View.VISIBLE);
                activity.setTabHostVisibility(View.GONE);

                adapter.setEdite(true);
                recyclerView.setSwipeItemMenuEnabled(false);
                mRefreshLayout.setEnabled(false);

                deleteTV = activity.getDeleteTv();
                selectTV = activity.getSelectTv();
                deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogPrint.print_s("删除---->");
                        // The day sent with the delete request is the one selected on the
                        // calendar, which is the day whose events the list shows.
                        String eventDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                        ArrayList<ItemEventInfo> eventDataList = adapter.getEventDataList();
                        List<Long> delequeList = new ArrayList<>();
                        // Rows the user checked carry deleteState 1. Only their ids are sent.
                        for (ItemEventInfo info : eventDataList) {
                            if (info.getDeleteState() == 1) {
                                delequeList.add(info.getEventId());
                            }
                        }

                        // With nothing checked, no dialog is shown and nothing happens.
                        if (delequeList.size() > 0) {
                            IosDialog.showNegativeAndPositive(getString(R.string.dialog_event_play_delete_file)
                                    , getString(R.string.dialog_confirm), getString(R.string.dialog_cancel)
                                    , new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The loading dialog is closed in each callback of
                                            // deleteServiceEvent, and rows leave the list only
                                            // after the server reports success.
                                            LoadingDialog.showDialog(getActivity());
                                            deleteServiceEvent(eventDate, delequeList);
                                            if (selectTV != null)
                                                selectTV.setText(getString(R.string.chosen));
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    }).show(getFragmentManager());
                        }
                    }
                });

                allReadTv = activity.getAllReadTv();
                allReadTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //记录全部已读的时间
                        MMKVUtils.getNewEventNumInstant().encode("all_read_time", System.currentTimeMillis());
                        // The stored time is the current time in milliseconds under the key
                        // all_read_time. Afterwards the screen leaves edit mode the same way the
                        // left text does, and the list is redrawn.
                        titleBar.setVisibility(View.VISIBLE);
                        editRelative.setVisibility(View.GONE);
                        HomeTabHostActivity activity = (HomeTabHostActivity) getActivity();
                        activity.setRelativeLayoutVisibility(View.GONE);
                        activity.setTabHostVisibility(View.VISIBLE);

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
                // The listener is set just before each show. It reloads only after confirm, and it
                // passes null to setGridViewCameraName when every camera is selected, so the strip
                // then stays empty.
                popupLayout.setDismissListener(new PopupLayout.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (isPopupSubimt) {
                            setGridViewCameraName(devNameAdapter.getShowCameraName());
                            refreshDevicesList();
                        }
                    }
                });
                popupLayout.setUseRadius(true);
                popupLayout.show();
            }
        });

        selectDateTv = rootView.findViewById(R.id.tab_events_select_date);
        interceptLayout = rootView.findViewById(R.id.tab_events_weeks_intercept_layout);
        calendarView = rootView.findViewById(R.id.tab_events_weeks_calendarView);

        // The fragment starts on today. currentCalendarDay is the day onResume selects again.
        currentCalendarDay = CalendarDay.from(LocalDate.now());
        LogPrint.print_s("currentCalendarDay = " + currentCalendarDay);
        calendarView.setSelectedDate(currentCalendarDay);
        calendarView.setTopbarVisible(false);
        // Calendar.MONTH is zero-based, so the label gets the month plus one, for example index 3
        // becomes month 4.
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(System.currentTimeMillis());
        int currentMoth = ca.get(Calendar.MONTH);
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), currentMoth + 1, ca.get(Calendar.YEAR)));
        // Shows one week at a time starting on Sunday. Selection is limited to days from the start
        // of 2020 through today. onResume repeats this setup when the day has changed.
        calendarView.state().edit().setShowWeekDays(false).setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(2020, 1, 1)).setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS).commit();
        calendarView.setTileHeightDp(30);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView materialCalendarView, CalendarDay date, boolean selected) {
                LogPrint.print_s("------>onDateSelected date = " + date + ", currentCalendarDay = " + currentCalendarDay + ", selected = " + selected);

                // A new day starts a fresh load: controls are locked, the list is emptied and
                // searchTime goes back to 0 so getEventDateRecordList starts its cursor again.
                setEnable(false);
                mRefreshLayout.setRefreshing(true);
                searchTime = 0;
                adapter.cleanList();
                currentCalendarDay = date;
                setTimeOnTextView(date);
                calendarView.setSelectedDate(currentCalendarDay);
                ArrayList<String> cameraList = devNameAdapter.getCameraList();

                getEventDateRecordList(cameraList);
            }
        });


        // Paging the week strip into another month only changes the label. No query runs until a
        // day is picked.
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                setTimeOnTextView(date);
            }
        });


        recyclerView = rootView.findViewById(R.id.tab_events_recycler_view);
        mRefreshLayout = rootView.findViewById(R.id.tab_events_refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        // Endless scrolling fetches the next page with the current cursor, so searchTime is not
        // reset here. In edit mode it does nothing, so the list does not grow while rows are being
        // checked.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (editRelative.getVisibility() == View.GONE) {
                    adapter.setLoadState(1);
                    ArrayList<String> cameraList = devNameAdapter.getCameraList();

                    getEventDateRecordList(cameraList);
                }
            }
        });

        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        // Outside edit mode a tap stores true in MMKV under the event id, then opens playback with
        // the whole list and the tapped position.
        adapter = new EventListAdapter(getContext()
                , new EventListAdapter.EventPositionCall() {
            @Override
            public void onPosition(ItemEventInfo info, int position) {
                if (editRelative.getVisibility() != View.VISIBLE) {
                    MMKVUtils.getEventKVInstant().encode(info.getEventId() + "", true);
                    Intent intent = new Intent(getActivity(), PlaybackViewActivity.class);
                    intent.putExtra("list", adapter.getEventDataList());
                    intent.putExtra("position", position);
                    intent.putExtra("eventInfo", info);
                    startActivity(intent);
                }
            }

            @Override
            public void onSelectPosition(List<ItemEventInfo> list) {
                // Counts the checked rows each time the selection changes and shows the count
                // after the chosen label. selectTV stays null until edit mode is first entered.
                int select = 0;
                for (ItemEventInfo info : list) {
                    if (info.getDeleteState() == 1) {
                        select++;
                    }
                }
                if (selectTV != null)
                    selectTV.setText(getString(R.string.chosen) + " " + select);
                LogPrint.print_s("select---->" + select);
            }
        });

        adapter.setEventListener(new EventListAdapter.EventListener() {
            @Override
            public void empty(boolean isEmpty) {
                LogPrint.print_s("onEmpty--->" + isEmpty);
                // Any existing header is removed before the empty-state header is added, so
                // repeated empty results never stack headers.
                if (isEmpty) {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                    headerView = getLayoutInflater().inflate(R.layout.layout_header_not_event, recyclerView, false);
                    recyclerView.addHeaderView(headerView);
                } else {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                }

            }
        });

        // The event list scrolls vertically, unlike the horizontal camera strip above.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        selectDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvOptions.show();
            }
        });

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // refreshDevices fetches which days have events so the calendar can mark them.
        // devNameAdapter must exist before getCameraList. With all cameras selected at start, the
        // first page covers every camera.
        refreshDevices();
        devNameAdapter = new DevNameAdapter(getActivity());
        gridView.setAdapter(devNameAdapter);
        ArrayList<String> list = devNameAdapter.getCameraList();
        getEventDateRecordList(list);
    }

    /**
     * Posts to the UI thread because network callbacks call it. With enable false, interceptLayout
     * blocks calendar touches and the date label and both title bar buttons stop responding.
     * Nothing happens when the fragment has no activity.
     */
    private void setEnable(boolean enable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interceptLayout.setIntercept(!enable);
                    selectDateTv.setEnabled(enable);
                    View customView = titleBar.getRightCustomView();
                    customView.findViewById(R.id.tab_event_title_right_select).setEnabled(enable);
                    customView.findViewById(R.id.tab_event_title_right_edit).setEnabled(enable);
                }
            });
        }
    }

    private void setTimeOnTextView(CalendarDay day) {
        // A null day leaves the label unchanged.
        if (day == null)
            return;
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), day.getMonth(), day.getYear()));
    }


    @Override
    public void onStop() {
        super.onStop();
        LogPrint.print_s("onStop");
        // Registration with BusUtils is paired with onResume, so bus events reach the fragment
        // only while it is resumed.
        BusUtils.unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        LogPrint.print_s("hidden = " + hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogPrint.print_s("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogPrint.print_s("onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogPrint.print_s("onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogPrint.print_s("onResume");
        BusUtils.register(this);
        // When the camera strip is empty or was never built, the popup grid is rebuilt from the
        // database. This picks up added or removed cameras and selects all of them again. A strip
        // with entries keeps the current filter.
        if (gridAdapter == null || gridAdapter.getEventDeviceList().size() == 0) {

            devNameAdapter = new DevNameAdapter(getActivity());
            gridView.setAdapter(devNameAdapter);
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (calendarView != null && currentCalendarDay != null) {
            // If the day changed while the fragment stayed alive, the maximum date is moved to the
            // new today so that day can be picked.
            if (!CalendarDay.today().equals(calendarView.getMaximumDate())) {
                calendarView.state().edit().setShowWeekDays(false).setFirstDayOfWeek(DayOfWeek.SUNDAY)
                        .setMinimumDate(CalendarDay.from(2020, 1, 1)).setMaximumDate(CalendarDay.today())
                        .setCalendarDisplayMode(CalendarMode.WEEKS).commit();
            }
            calendarView.setSelectedDate(currentCalendarDay);
        }

    }

    public void deleteFiles(final String jsonArray) {
        // The sticky bus event is cleared first so it is not delivered again. The list work then
        // runs on the UI thread through eventHandler, and a redraw is posted through message 102.
        BusUtils.removeSticky("event_device_delete");
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    ArrayList<ItemEventInfo> list = adapter.getEventDataList();
                    LogPrint.print_s("list size ---->" + list.size());
                    try {
                        // Each id removes the first row with that event id and no more. Ids with
                        // no matching row are skipped. A parse error leaves the list as it is, and
                        // message 102 is still sent.
                        JSONArray deletedIds = new JSONArray(jsonArray);
                        if (deletedIds.length() > 0) {
                            for (int i = deletedIds.length() - 1; i >= 0; i--) {
                                long id = deletedIds.getLong(i);
                                for (int j = 0; j < list.size(); j++) {
                                    if (list.get(j).getEventId() == id) {
                                        list.remove(j);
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
     * Runs on the looper of the thread that built it, which is the main thread in onCreateView.
     * Only a weak reference to the activity is held, and each message is dropped once the activity
     * is gone.
     */
    class EventFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        EventFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        // Message 100 carries the set of days that have events. The old decorators
                        // are removed first so that only the latest set is marked.
                        HashSet<CalendarDay> daySet = (HashSet<CalendarDay>) msg.obj;
                        //参数一 选中日期的背景
                        EventDecorator eventDecorator = new EventDecorator(Color.parseColor("#2CCAB1"), daySet);
                        calendarView.removeDecorators();
                        calendarView.addDecorator(eventDecorator);
                        break;
                    case 101:
                        // Message 101 carries one page of events, possibly empty. It is handed to
                        // the adapter, then loadData ends the loading state.
                        itemEventInfos = (ArrayList<ItemEventInfo>) msg.obj;

                        adapter.setEventDataList(itemEventInfos);
                        loadData();
                        break;
                    case 102:
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 103:
                        // Message 103 sets load state 3 on the adapter, the same state set
                        // directly when a page comes back empty.
                        if (adapter != null) {
                            adapter.setLoadState(3);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ends a load: controls unlock, the pull spinner stops and the list's load-more state is
     * closed. It touches views directly, so it must run on the main thread, and the callbacks post
     * it there.
     */
    private void loadData() {
        setEnable(true);
        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * Asks which days have events for every camera in the database, whatever the filter. With no
     * cameras it returns early and sends no request.
     */
    private void refreshDevices() {
        List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
        if (list == null || list.size() == 0) {
            return;
        }
        ArrayList<String> deviceIds = new ArrayList<>();
        for (DeviceInfo deviceInfo : list) {
            deviceIds.add(deviceInfo.getDeviceSn());
        }

        try {
            XMAccountController.getEventExistRecordDate(deviceIds, new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String s) {
                    LogPrint.print_s(s);
                    HashSet<CalendarDay> daySet = new HashSet<>();

                    for (String date : PayloadUtils.getEventExistDate(s)) {
                        try {
                            // Only eight-character strings are parsed as yyyyMMdd, and one bad
                            // entry is skipped without dropping the others. The month gets plus
                            // one because Calendar months are zero-based.
                            if (date.length() == 8) {
                                Calendar cal = DateUtlis.stringToCalendar(date, "yyyyMMdd");
                                daySet.add(CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The day set goes to the handler, because decorators may only change on the
                    // main thread.
                    Message event = new Message();
                    event.what = 100;
                    event.obj = daySet;
                    eventHandler.sendMessage(event);
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    super.error(errorInfo);
                    // A snackbar shows only when the device has no network. Other server errors
                    // show nothing here.
                    if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }

                @Override
                public void failed(Call call, IOException e) {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.print_s(e.toString());
        }
    }

    /**
     * Paging cursor for event requests. 0 means start from now. After each non-empty page it holds
     * the start time of the last event received.
     */
    private long searchTime = 0;

    private void getEventDateRecordList(ArrayList<String> devices) {
        // A fresh query starts at now. When the default time zone has daylight saving rules, its
        // offset is added whether or not saving is in effect today, so with a one-hour rule the
        // start is now plus 3,600,000 ms.
        if (searchTime == 0) {
            searchTime = System.currentTimeMillis();
            if (TimeZone.getDefault().useDaylightTime()) {
                searchTime += TimeZone.getDefault().getDSTSavings();
            }
        }
        LogPrint.print_s("eventDate = " + calendarView.getSelectedDate());
        // Without a selected day there is nothing to ask for. The controls are unlocked and no
        // request is made.
        if (calendarView.getSelectedDate() == null) {
            setEnable(true);

            return;
        }
        String date = DateUtlis.searchDateToString(calendarView.getSelectedDate());
        Call call = XMAccountController.getEventCameraRecordDateList(devices, date, searchTime, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String s) {
                LogPrint.print_s(s);
                Message mssage = new Message();
                mssage.what = 101;

                // A non-empty page moves the cursor to its last item's start time, so the next
                // call, for example from endless scroll, continues from that event.
                ArrayList<ItemEventInfo> list = PayloadUtils.getEventItems(s);
                if (list.size() > 0) {
                    searchTime = list.get(list.size() - 1).getStartTime();
                    mssage.obj = list;
                    LogPrint.print_s("getEventCameraRecordDateList--->" + list.size());
                    eventHandler.sendMessage(mssage);
                } else {
                    // An empty page still goes through message 101 so loadData runs. The adapter
                    // then gets load state 3. Both steps are skipped once the fragment has no
                    // activity.
                    if (getActivity() != null) {
                        mssage.obj = new ArrayList<ItemEventInfo>();
                        eventHandler.sendMessage(mssage);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.setLoadState(3);
                                }
                            }
                        });
                    }
                }
                // Runs for both empty and non-empty pages. setEnable posts to the UI thread
                // itself.
                setEnable(true);
            }

            @Override
            public void failed(Call call, IOException e) {
                // A failed request leaves the list and cursor as they are. loadData is posted so
                // the spinner and load-more state still end.
                LogPrint.print_s(e.toString());
                setEnable(true);
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                super.error(errorInfo);
                // As in refreshDevices, the snackbar shows only when the network is down. loadData
                // ends the loading state in every case.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            }
        });
        // The returned call is only checked and logged here. Nothing keeps it, so it cannot be
        // cancelled later.
        boolean executed = call.isExecuted();
        LogPrint.print_s(executed + "");
    }

    /**
     * Each row gets one red item with the delete icon in its right menu. Its width comes from the
     * dp_70 dimension and its height fills the row.
     */
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            int DELETE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.dp_70);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon)
                    .setBackgroundColor(Color.parseColor("#FF0000"))
                    .setWidth(DELETE_HEIGHT)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            rightMenu.addMenuItem(deleteItem);
        }
    };

    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, final int position) {
            // The menu closes first. Only the first item of the right menu acts, which is the
            // delete item built by mSwipeMenuCreator.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();
            int menuPosition = menuBridge.getPosition();

            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {
                ItemEventInfo info = adapter.getEventDataList().get(position);
                // The prompt asks about a photo when the event has no file name, and about a clip
                // otherwise.
                IosDialog.showNegativeAndPositive(
                        info.getFileName() == null || info.getFileName().isEmpty() ? getString(R.string.dialog_event_play_delete_photo) : getString(R.string.dialog_event_play_delete_clip)
                        , getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String eventDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                                LoadingDialog.showDialog(getActivity());
                                LogPrint.print_s("position delete---->" + position);
                                LogPrint.print_s("position delete---->" + eventDate);
                                List<Long> delequeList = new ArrayList<>();
                                delequeList.add(adapter.getEventDataList().get(position).getEventId());
                                // The row is flagged because the success handler in
                                // deleteServiceEvent removes only rows that are both flagged and
                                // in the sent id list.
                                adapter.getEventDataList().get(position).setDeleteState(1);
                                deleteServiceEvent(eventDate, delequeList);

                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show(getFragmentManager());
            }


        }
    };

    /**
     * Pull-to-refresh does what refreshDevicesList does, except that it does not turn the spinner
     * on again, because the gesture already shows it.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            LogPrint.print_s("onRefresh");
            setEnable(false);
            refreshDevices();

            searchTime = 0;
            adapter.cleanList();
            ArrayList<String> devices = devNameAdapter.getCameraList();
            getEventDateRecordList(devices);
        }
    };

    /**
     * Both views belong to the host activity and are fetched when edit mode is entered, so they
     * are null until then.
     */
    private TextView selectTV, allReadTv;


    /**
     * Holds the cameras shown in the popup grid with a select flag of 1 or 0. Its selected serials
     * are the filter for every event query.
     */
    private class DevNameAdapter extends android.widget.BaseAdapter {
        private Context mContext;
        private List<EventDevice> devices = new ArrayList<>();

        public DevNameAdapter(Context context) {
            // The application context is kept, so the adapter holds no reference to the activity
            // for inflating rows.
            mContext = context.getApplicationContext();
            devices.clear();
            List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
            // With more than ten cameras the grid is capped at half the real screen height, for
            // example 1200 px on a 2400 px screen, so the popup fits.
            if (list.size() > 10) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                int height = metrics.heightPixels;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = height / 2;
                gridView.setLayoutParams(layoutParams);
            }
            for (DeviceInfo deviceInfo : list) {
                EventDevice device = new EventDevice();
                // Every camera starts selected, so a new adapter means no filter.
                device.setSelect(1);
                device.setCameraSn(deviceInfo.getDeviceSn());
                device.setCameraName(deviceInfo.getName());
                devices.add(device);
            }
        }

        public List<EventDevice> getDevices() {
            return devices;
        }

        /**
         * Returns the serials of the selected cameras. When none is selected, every camera is
         * selected again and all serials are returned, so a query never goes out with an empty
         * filter unless there are no cameras at all.
         */
        public ArrayList<String> getCameraList() {
            ArrayList<String> list = new ArrayList<>();
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    list.add(device.getCameraSn());
                }
            }
            if (list.size() == 0) {
                for (EventDevice device : devices) {
                    device.setSelect(1);
                    list.add(device.getCameraSn());
                }
            }
            return list;
        }

        /**
         * Returns null when every camera is selected, which includes an empty list, and otherwise
         * the selected cameras. The caller turns null into an empty strip.
         */
        public ArrayList<EventDevice> getShowCameraName() {
            ArrayList<EventDevice> list = new ArrayList<>();
            boolean selectAll = true;
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    list.add(device);
                } else {
                    selectAll = false;
                }
            }
            return selectAll ? null : list;
        }

        /**
         * One cell per camera. The position passed to setSelect is an index into the same list.
         */
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused through the ViewHolder in the view tag. Each call sets both
            // background and text color, so a reused cell never keeps an old state.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_select_dev, parent, false);
                holder = new ViewHolder();
                holder.itemText = convertView.findViewById(R.id.a_event_select_dev_name);
                holder.linearLayout = convertView.findViewById(R.id.a_event_select_dev_ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EventDevice event = devices.get(position);
            holder.itemText.setText(devices.get(position).getCameraName());

            if (event.getSelect() == 1) {
                //选中的状态
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
                holder.itemText.setTextColor(getResources().getColor(R.color.color_bt_text));
            } else {
                //不选中的状态
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner);
                holder.itemText.setTextColor(getResources().getColor(R.color.colorAccent));
            }

            return convertView;
        }

        //0不选中 1选中
        public void setSelect(int position) {
            // Flips the flag between 1 and 0 and redraws the grid.
            EventDevice event = devices.get(position);
            int select = event.getSelect();
            if (select == 1) {
                //不选中的状态
                event.setSelect(0);
            } else {
                event.setSelect(1);
            }
            notifyDataSetChanged();
        }

        //全选
        public void setSelectAll() {
            // Marks every camera selected and redraws.
            if (devices != null) {
                for (EventDevice event : devices) {
                    event.setSelect(1);
                }
            }
            notifyDataSetChanged();
        }

        //取消全选
        public void setUnSelectAll() {
            // Marks every camera unselected and redraws. The next getCameraList then selects them
            // all again.
            if (devices != null) {
                for (EventDevice event : devices) {
                    event.setSelect(0);
                }
            }
            notifyDataSetChanged();
        }


        //删除选中
        public void setSelectStatus(int position, int select) {
            // Sets the flag to the given value instead of toggling it. Removing a camera from the
            // strip uses it with 0.
            EventDevice event = devices.get(position);
            event.setSelect(select);
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView itemText;
            LinearLayout linearLayout;
        }

    }

    /**
     * Builds the picker with three independent wheels: month, day and year. Wheel indices map as
     * month index plus one, day index plus one and year index plus 1970, so year index 50 is 2020.
     */
    private void initDateSelect() {   //时间选择器
        List<String> monthItems = DateUtlis.getMonthItems(getContext());
        CalendarDay day = CalendarDay.today();

        final List<Integer> dayItems = new ArrayList<>();
        // The day wheel always holds 1 to 31. The change listener clamps days that do not exist in
        // the chosen month.
        for (int i = 1; i <= 31; i++) {
            dayItems.add(i);
        }
        final List<Integer> years = new ArrayList<>();

        // Years start at 1970 so the year index is year minus 1970. Years before 2020 can be shown
        // but are turned away by both listeners.
        for (int i = 1970; i <= day.getYear(); i++) {
            years.add(i);
        }
        final Calendar ca = Calendar.getInstance();//拿到Calendar对象
        //条件选择器初始化
        pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Controls lock first. Days after today or before 2020 unlock them and return
                // without a query.
                setEnable(false);
                int month = options1 + 1;
                int day = options2 + 1;
                int year = years.get(options3);

                CalendarDay currentData = CalendarDay.from(year, month, day);
                CalendarDay today = CalendarDay.today();
                if (currentData.isAfter(today) || currentData.getYear() < 2020) {
                    setEnable(true);
                    return;
                }
                LogPrint.print_s("选择日期 : " + currentData.toString());
                selectDateTv.setText(DateUtlis.getCurrentMonth(getContext(), month, year));

                // The day is selected on the calendar and the strip scrolls to it. The reload is
                // then started here, following the same reset steps as a calendar tap.
                currentCalendarDay = currentData;
                calendarView.setSelectedDate(currentCalendarDay);
                calendarView.setCurrentDate(currentData);

                // isSubmit is false only when the change listener has just clamped the wheels. The
                // confirmed values are then already clamped, so the query runs in either case. The
                // flag is then reset for the next confirmation.
                searchTime = 0;
                adapter.cleanList();
                adapter.notifyDataSetChanged();
                mRefreshLayout.setRefreshing(true);
                getEventDateRecordList(devNameAdapter.getCameraList());
                //设置状态为true
                isSubmit = true;

            }


        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {

            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {

                // Wheel indices are turned into real values the same way as in the confirm
                // listener.
                int day = options2 + 1;
                int month = options1 + 1;
                int year = years.get(options3);

                LogPrint.print_s("选择日期:" + year + "-" + month + "-" + day);
                Calendar now = Calendar.getInstance();
                int cur_year = now.get(Calendar.YEAR);
                int cur_month = now.get(Calendar.MONTH) + 1;
                int cur_day = now.get(Calendar.DAY_OF_MONTH);

                // 当前年月的日期不能超过今天
                int dayOption = options2;
                // In the current month, a day after today goes back to today. For example, if
                // today is the 10th and the wheel shows 15, the day index becomes 9.
                if (options3 == cur_year - 1970 && month == cur_month && day > cur_day) {
                    dayOption = cur_day - 1;
                }
                // 年份只能在 2020 到当前年之间
                int yearOption = options3;
                // A year outside 2020 to the current year goes back to the current year's index.
                if (year > cur_year || year < 2020) {
                    yearOption = cur_year - 1970;
                }
                // 当前年不能超过当前月份
                int monthOption = options1;
                // In the current year, a month after this one goes back to this month's index.
                if (year == cur_year && month > cur_month) {
                    monthOption = cur_month - 1;
                }
                // 不能超过该月的天数
                int dayCount = DateUtlis.getMonthLastDay(years.get(yearOption), monthOption + 1);
                if (day > dayCount) {
                    dayOption = dayCount - 1;
                }

                // The wheels are moved only when a value changed. Moving them can fire this
                // listener again, and it then finds nothing to change and sets isSubmit to true.
                if (monthOption == options1 && dayOption == options2 && yearOption == options3) {
                    isSubmit = true;
                } else {
                    isSubmit = false;
                    pvOptions.setSelectOptions(monthOption, dayOption, yearOption);
                }
            }
        }).setCyclic(true, true, true)   //循环显示
                .setTitleBgColor(Color.parseColor("#FFFFFF"))  //dialog顶部标题栏背景颜色
                .setSubmitText(getString(R.string.dialog_confirm))  //设置确定按钮的文字
                .setCancelText(getString(R.string.dialog_cancel))   //设置取消按钮的文字
                .setSubmitColor(Color.parseColor("#2CCAB1"))   //设置确定按钮的文字颜色
                .setCancelColor(Color.parseColor("#2CCAB1"))   //设置取消按钮的文字颜色
                .build();
        //默认选中当前时间
        int option3 = ca.get(Calendar.YEAR) - 1970;
        // Opens on today: the zero-based Calendar month is already a month index, the day index is
        // the day minus one and the year index is the year minus 1970.
        int option1 = ca.get(Calendar.MONTH);
        int option2 = ca.get(Calendar.DAY_OF_MONTH) - 1;

        // setNPicker keeps the three wheels unlinked, so the day wheel does not change with the
        // month and the change listener must clamp it.
        pvOptions.setNPicker(monthItems, dayItems, years);
        pvOptions.setSelectOptions(option1, option2, option3);
    }


    private void setGridViewCameraName(ArrayList<EventDevice> list) {
        // null, meaning all cameras are selected, shows an empty strip.
        if (list == null) {
            list = new ArrayList<>();
        }

        // A new EventGridAdapter is built for each confirm, so the strip always matches the popup
        // selection.
        gridAdapter = new EventGridAdapter(list);
        swipeRecyclerView.setAdapter(gridAdapter);
        gridAdapter.setDeleteListener(new EventGridAdapter.DeleteListener() {
            @Override
            public void deleteEventDevice(EventDevice event) {
                LogPrint.print_s("deleteEventDevice---->" + event.getCameraName());
                // Removing a camera from the strip unselects the popup entry with the same serial,
                // then reloads. If it was the last selected camera, getCameraList selects every
                // camera again for the query.
                List<EventDevice> l = devNameAdapter.getDevices();
                for (int i = 0; i < l.size(); i++) {
                    if (l.get(i).getCameraSn().equals(event.getCameraSn())) {
                        LogPrint.print_s("deleteEventDevice---->" + event.getCameraSn());
                        devNameAdapter.setSelectStatus(i, 0);
                        break;

                    }
                }

                refreshDevicesList();
            }
        });
    }


    /**
     * Full reload for a new filter: lock the controls, show the spinner, refresh the marked days,
     * reset the cursor, empty the list and query with the selected cameras.
     */
    private void refreshDevicesList() {
        setEnable(false);
        mRefreshLayout.setRefreshing(true);
        refreshDevices();

        searchTime = 0;
        adapter.cleanList();
        ArrayList<String> devices = devNameAdapter.getCameraList();
        getEventDateRecordList(devices);
    }

    /**
     * 删除报警存储服务的
     */
    private void deleteServiceEvent(String eventDate, List<Long> delequeList) {

        // The loading dialog shown before the call is closed in all three callbacks. Rows leave
        // the list only on success, and a failure leaves them as they were.
        XMAccountController.deleteEventFile(eventDate, delequeList, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String s) {
                LoadingDialog.dismissDialog();
                // A response whose result flag is false is treated like no change: the list stays
                // as it is and no redraw is sent.
                if (result.isResult()) {
                    ArrayList<ItemEventInfo> list = adapter.getEventDataList();
                    // Removal walks backwards so that removing index i does not shift items still
                    // to be checked. Every item flagged with deleteState 1 whose id was sent is
                    // dropped, which covers both the swipe delete and the batch delete.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i).getDeleteState() == 1 && delequeList.contains(list.get(i).getEventId())) {
                            list.remove(i);
                        }
                    }
                    // The redraw goes through message 102 so notifyDataSetChanged runs on the main
                    // thread.
                    eventHandler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s(e.toString());
                LoadingDialog.dismissDialog();

            }

            @Override
            public void error(HttpErrorInfo result) {
                LoadingDialog.dismissDialog();
                // A null error shows nothing. Otherwise the snackbar appears only when the error
                // reports no network.
                if (result != null) {
                    if (!result.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }

            }
        });
    }
}

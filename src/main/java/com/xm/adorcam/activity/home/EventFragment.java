/*
 * Shows the camera events recorded on one chosen day. The screen has a week-strip calendar, a
 * month/day/year wheel picker, a vertical list of event rows with a swipe-to-delete menu, an edit
 * mode for bulk delete and "mark all read", and a popup grid that filters by camera. Network
 * callbacks hand their results to EventFragmentHandler as messages: 100 marks the days that have
 * events, 101 delivers a page of events, and 102 redraws the list. Paging is driven by the shared
 * searchTime cursor, so every full reload first resets it to 0 and clears the adapter before
 * calling getEventDateRecordList. While a load runs, setEnable(false) locks the date, filter and
 * edit controls, and loadData or the success callback unlocks them.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.codingending.popuplayout.PopupLayout;
import com.mylhyl.circledialog.CircleDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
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
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PayloadUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.InterceptLayout;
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
import java.util.TimeZone;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class EventFragment extends Fragment {

    /**
     * The view is kept across onCreateView calls, so inflation and all listener setup happen only
     * once per fragment instance; later calls return the same view.
     */
    private View rootView;

    private TextView gridCameraSelect;

    /**
     * Adapter for the vertical event list. Its backing list is read and mutated directly by the
     * delete paths, the EventBus delete handler and the video player hand-off.
     */
    private EventListAdapter adapter;

    /**
     * Loading footer shown while a further page is fetched. refreshFootView adds and removes it.
     */
    private View mFootView;

    /**
     * Set to true by the popup's confirm button and to false by its cancel button, just before
     * each dismisses the popup. The dismiss listener reloads only when it is true.
     */
    private boolean isPopupSubimt;

    private MaterialCalendarView calendarView;

    private PopupLayout popupLayout;

    /**
     * Vertical list of event rows, with a swipe delete menu, header and footer support and endless
     * scrolling.
     */
    private SwipeRecyclerView recyclerView;

    /**
     * Horizontal strip of chips for the currently filtered cameras, fed by gridAdapter.
     */
    private SwipeRecyclerView swipeRecyclerView;

    private SwipeRefreshLayout mRefreshLayout;

    private TextView selectDateTv;

    /**
     * Wraps the week calendar. setEnable turns its interception on, which blocks calendar touches
     * while a load is running.
     */
    private InterceptLayout interceptLayout;

    private GridView gridView;

    private TextView allReadTv;

    /**
     * Taken from the host activity each time edit mode starts, so it is null until then. Every use
     * of selectTV is guarded by a null check.
     */
    private TextView deleteTV;
    private TextView selectTV;

    /**
     * Built in initDateSelect. The wheels are, in order, month, day and year.
     */
    private OptionsPickerView pvOptions;

    /**
     * The day whose events are currently listed. onDateSelected compares against it so that
     * tapping the same day again does not reload.
     */
    private CalendarDay currentCalendarDay;

    /**
     * "No events" header. It is inflated lazily once and then reused each time the list becomes
     * empty.
     */
    private View headerView;

    /**
     * Null until setGridViewCameraName first runs. While it is null or holds no devices, onResume
     * rebuilds the camera selection from the database.
     */
    EventGridAdapter gridAdapter;
    /**
     * Normal title bar and edit-mode title bar: one is visible at a time. The visibility of
     * editRelative serves as the edit-mode flag for load-more and for row clicks.
     */
    private CommonTitleBar titleBar;
    private CommonTitleBar editRelative;

    /**
     * Created in onCreateView on the main thread, so posted runnables and messages run on the main
     * looper.
     */
    private EventFragmentHandler eventHandler;

    /**
     * Holds one EventDevice per camera in the database, with a select flag where 1 means included
     * in searches and 0 means excluded. The filter popup grid shows and edits this state, and
     * every event request reads its camera list from here.
     */
    private class DevNameAdapter extends BaseAdapter {

        private List<EventDevice> devices = new ArrayList<>();

        private Context mContext;

        /**
         * Uses the application context only for inflation. It still needs getActivity() and
         * gridView to be set already, because it may resize the grid.
         */
        public DevNameAdapter(Context context) {
            mContext = context.getApplicationContext();
            devices.clear();
            List<DeviceInfo> allDevices = DBUtils.getInstance().getCameraList();
            if (allDevices.size() > 10) {
                //设备超过10个时，将gridView高度限制为屏幕高度的一半
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // getRealMetrics reports the full display size with system bars included. On a
                // 2400-pixel-tall display the grid becomes 1200 pixels tall.
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                int screenHeight = displayMetrics.heightPixels;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                layoutParams.height = (screenHeight / 2);
                gridView.setLayoutParams(layoutParams);
            }
            // Every camera starts out selected, so a fresh adapter searches all cameras.
            for (DeviceInfo info : allDevices) {
                EventDevice device = new EventDevice();
                device.setSelect(1);
                device.setCameraSn(info.getDeviceSn());
                device.setCameraName(info.getName());
                devices.add(device);
            }
        }

        public List<EventDevice> getDevices() {
            return devices;
        }

        /**
         * Collects the serials of the selected devices. When none are selected, it marks every
         * device selected again and returns them all, so a search never goes out with an empty
         * filter unless there are no cameras at all. For example, three cameras all toggled off
         * give a list of three and all flags back to 1, without redrawing the grid.
         */
        public ArrayList<String> getCameraList() {
            ArrayList<String> cameraList = new ArrayList<>();
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    cameraList.add(device.getCameraSn());
                }
            }
            if (cameraList.size() == 0) {
                for (EventDevice device : devices) {
                    device.setSelect(1);
                    cameraList.add(device.getCameraSn());
                }
            }
            return cameraList;
        }

        /**
         * Returns null when every device is selected or the list is empty; otherwise it returns
         * only the selected ones. For example, four cameras with one toggled off give three
         * entries, while four selected give null, which setGridViewCameraName turns into an empty
         * chip strip.
         */
        public ArrayList<EventDevice> getShowCameraName() {
            ArrayList<EventDevice> cameraList = new ArrayList<>();
            boolean isHaveData = false;
            for (EventDevice device : devices) {
                if (device.getSelect() == 1) {
                    cameraList.add(device);
                } else {
                    isHaveData = true;
                }
            }
            return isHaveData ? cameraList : null;
        }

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
            ViewHolder holder;
            // Standard holder reuse: the row views are looked up once per inflated cell and kept
            // in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_select_dev, parent, false);
                holder = new ViewHolder();
                holder.itemText = (TextView) convertView.findViewById(R.id.a_event_select_dev_name);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.a_event_select_dev_ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EventDevice device = devices.get(position);
            holder.itemText.setText(devices.get(position).getCameraName());
            // Selected cameras are drawn with the green rounded background and the button text
            // color; unselected ones get the plain shape and the accent color.
            if (device.getSelect() == 1) {
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
                holder.itemText.setTextColor(getResources().getColor(R.color.color_bt_text));
            } else {
                holder.linearLayout.setBackgroundResource(R.drawable.shape_corner);
                holder.itemText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            return convertView;
        }

        /**
         * Flips a single device between 1 and 0 and redraws the grid. It is called from grid taps,
         * where position indexes devices directly.
         */
        public void setSelect(int pos) {
            EventDevice device = devices.get(pos);
            if (device.getSelect() == 1) {
                device.setSelect(0);
            } else {
                device.setSelect(1);
            }
            notifyDataSetChanged();
        }

        public void setSelectAll() {
            if (devices != null) {
                for (EventDevice device : devices) {
                    device.setSelect(1);
                }
            }
            notifyDataSetChanged();
        }

        public void setUnSelectAll() {
            if (devices != null) {
                for (EventDevice device : devices) {
                    device.setSelect(0);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Sets an explicit flag instead of toggling. A chip's delete uses it to force a camera to
         * 0.
         */
        public void setSelectStatus(int pos, int status) {
            EventDevice device = devices.get(pos);
            device.setSelect(status);
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView itemText;

            LinearLayout linearLayout;
        }
    }

    DevNameAdapter devNameAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log("onCreateView");
        try {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.f_tab_events_layout, container, false);
                eventHandler = new EventFragmentHandler(getActivity());
                initView(rootView);
                initDateSelect();
                setEnable(false);
                mRefreshLayout.setRefreshing(true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return rootView;
    }

    private void initView(View rootView) {
        titleBar = rootView.findViewById(R.id.tab_events_title_bar);
        editRelative = rootView.findViewById(R.id.tab_events_title_edit);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        editRelative.getCenterTextView().getPaint().setFakeBoldText(true);
        // The popup content holds the camera grid, the select-all toggle and the cancel and
        // confirm buttons. It lives outside the fragment layout, which is why its views are found
        // on footView.
        View footView = View.inflate(getActivity(), R.layout.layout_tab_event_select_footer, null);
        gridView = footView.findViewById(R.id.tab_events_footer_grid);
        gridCameraSelect = footView.findViewById(R.id.tab_events_footer_grid_select);
        gridCameraSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("全选，取消全选");
                // The toggle's state is read from its own label. When it shows "select all",
                // pressing it selects every camera and switches the label to "unselect all";
                // otherwise it does the reverse.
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
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The chip strip scrolls horizontally. The event list gets its own vertical manager
        // further down.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                devNameAdapter.setSelect(position);
            }
        });
        footView.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = false;
                popupLayout.dismiss();
            }
        });
        footView.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });
        popupLayout = PopupLayout.init(getActivity(), footView);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The left button opens the host's side menu, which assumes the fragment sits in
                // HomeTabHostActivity.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ((HomeTabHostActivity) getActivity()).clickMenu();
                }
            }
        });
        editRelative.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Leaving edit mode restores the normal title bar, the host's tab bar, swipe menus
                // and pull-to-refresh, and resets the selected-count label to its bare text.
                if (action == CommonTitleBar.ACTION_LEFT_TEXT) {
                    titleBar.setVisibility(View.VISIBLE);
                    editRelative.setVisibility(View.GONE);
                    HomeTabHostActivity hostActivity = ((HomeTabHostActivity) getActivity());
                    hostActivity.setRelativeLayoutVisibility(View.GONE);
                    hostActivity.setTabHostVisibility(View.VISIBLE);
                    adapter.setEdite(false);
                    recyclerView.setSwipeItemMenuEnabled(true);
                    mRefreshLayout.setEnabled(true);
                    if (selectTV != null) {
                        selectTV.setText(getString(R.string.chosen));
                    }
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // As with the camera grid, the current label decides whether every row is
                    // marked or unmarked, and the label then flips.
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
        final View rightCustomView = titleBar.getRightCustomView();
        rightCustomView.findViewById(R.id.tab_event_title_right_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRelative.setVisibility(View.VISIBLE);
                editRelative.getRightTextView().setText(getString(R.string.select_all));
                titleBar.setVisibility(View.GONE);
                HomeTabHostActivity hostActivity = ((HomeTabHostActivity) getActivity());
                hostActivity.setRelativeLayoutVisibility(View.VISIBLE);
                hostActivity.setTabHostVisibility(View.GONE);
                adapter.setEdite(true);
                recyclerView.setSwipeItemMenuEnabled(false);
                mRefreshLayout.setEnabled(false);

                deleteTV = hostActivity.getDeleteTv();
                selectTV = hostActivity.getSelectTv();

                deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.log("删除---->");
                        // The date is read from the calendar when delete is pressed, and that same
                        // value goes to the server request.
                        final String eventDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                        final List<ItemEventInfo> infos = adapter.getEventDataList();
                        final List<Long> eventId = new ArrayList<>();
                        // Only marked rows (delete state 1) whose share level is not 3 are sent.
                        // If every marked row has share level 3, the id list is empty and no
                        // dialog is shown.
                        for (ItemEventInfo info : infos) {
                            if (info.getDeleteState() == 1 && info.getShareLevel() != 3) {
                                eventId.add(info.getEventId());
                            }
                        }
                        if (eventId.size() > 0) {
                            CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(getString(R.string.dialog_event_play_delete_file),
                                    getString(R.string.dialog_confirm),
                                    getString(R.string.dialog_cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LoadingDialog.showDialog(getActivity());
                                            // The loading dialog stays up until
                                            // deleteServiceEvent's callback dismisses it. The
                                            // label is reset right away, without waiting for the
                                            // server.
                                            deleteServiceEvent(eventDate, eventId);
                                            if (selectTV != null) {
                                                selectTV.setText(getString(R.string.chosen));
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                            builder.show(getFragmentManager());
                        }
                    }
                });
                allReadTv = hostActivity.getAllReadTv();
                allReadTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the current time under "all_read_time" in the new-event store,
                        // then leaves edit mode the same way the left text action does and redraws
                        // every row.
                        MMKVUtils.getNewEventNumInstant().encode("all_read_time", System.currentTimeMillis());
                        titleBar.setVisibility(View.VISIBLE);
                        editRelative.setVisibility(View.GONE);
                        HomeTabHostActivity hostActivity = ((HomeTabHostActivity) getActivity());
                        hostActivity.setRelativeLayoutVisibility(View.GONE);
                        hostActivity.setTabHostVisibility(View.VISIBLE);
                        adapter.setEdite(false);
                        recyclerView.setSwipeItemMenuEnabled(true);
                        mRefreshLayout.setEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        rightCustomView.findViewById(R.id.tab_event_title_right_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss listener is installed each time the filter opens. After a confirm it
                // rebuilds the chip strip from the new selection and runs a full reload.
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
                popupLayout.show();// 显示
            }
        });
        selectDateTv = rootView.findViewById(R.id.tab_events_select_date);
        interceptLayout = rootView.findViewById(R.id.tab_events_weeks_intercept_layout);
        calendarView = rootView.findViewById(R.id.tab_events_weeks_calendarView);
        // Starts on today's date. The same value is selected in the calendar, so the first load
        // lists today.
        currentCalendarDay = CalendarDay.from(LocalDate.now());
        AppLog.log("currentCalendarDay = " + currentCalendarDay);
        calendarView.setSelectedDate(currentCalendarDay);
        calendarView.setTopbarVisible(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, hence the +1 before formatting the month label.
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR)));
        // The calendar shows one week at a time, starting on Sunday, with selection limited to
        // dates from 1 January 2020 through today. onResume moves the upper limit forward when the
        // day changes.
        calendarView.state().edit().setShowWeekDays(false)
                .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(2020, 1, 1))
                .setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS).commit();
        calendarView.setTileHeightDp(30);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                AppLog.log("------>onDateSelected" + " date = " + date + ", currentCalendarDay = " + currentCalendarDay + ", selected = " + selected);
                // Re-selecting the shown day is ignored, so no request is sent and the list is
                // kept.
                if (date.equals(currentCalendarDay)) {
                    return;
                }
                // A new day means the cursor goes back to 0 and the old rows are dropped before
                // the first page for that day is requested.
                setEnable(false);
                mRefreshLayout.setRefreshing(true);
                searchTime = 0;
                adapter.cleanList();
                currentCalendarDay = date;
                setTimeOnTextView(date);
                ArrayList<String> cameraList = devNameAdapter.getCameraList();
                getEventDateRecordList(cameraList);
            }
        });

        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
                setTimeOnTextView(date);
            }
        });

        recyclerView = rootView.findViewById(R.id.tab_events_recycler_view);
        mRefreshLayout = rootView.findViewById(R.id.tab_events_refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // Paging is skipped in edit mode. Otherwise the footer is shown and the next page
                // is fetched from the current searchTime cursor.
                if (editRelative.getVisibility() == View.GONE) {
                    AppLog.log("onLoadMore");
                    refreshFootView(true);
                    ArrayList<String> cameraList = devNameAdapter.getCameraList();
                    getEventDateRecordList(cameraList);
                }
            }
        });

        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        adapter = new EventListAdapter(getContext(), new EventListAdapter.EventPositionCall() {
            @Override
            public void onPosition(ItemEventInfo info, int position) {
                // Outside edit mode, a tap records the event id as viewed in the event store. It
                // then hands the whole list to VideoPlayActivity through a static setter, along
                // with the tapped position and row, so the player can move between events.
                if (editRelative.getVisibility() != View.VISIBLE) {
                    MMKVUtils.getEventKVInstant().encode("" + info.getEventId(), true);
                    VideoPlayActivity.setEventInfoList(adapter.getEventDataList());
                    Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("eventInfo", info);
                    startActivity(intent);
                }
            }

            @Override
            public void onSelectPosition(List<ItemEventInfo> eventDataList) {
                int size = 0;
                for (ItemEventInfo info : eventDataList) {
                    if (info.getDeleteState() == 1) {
                        size++;
                    }
                }
                if (selectTV != null) {
                    selectTV.setText(getString(R.string.chosen) + " " + size);
                }
                AppLog.log("select---->" + size);
            }
        });
        adapter.setEventListener(new EventListAdapter.EventListener() {

            @Override
            public void empty(boolean isEmpty) {
                AppLog.log("onEmpty--->" + isEmpty);
                if (isEmpty) {
                    // The header is removed before being added again, so at most one copy is
                    // attached. The inflate is skipped once headerView exists or when the fragment
                    // has no activity.
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                    if (getActivity() != null && headerView == null) {
                        headerView = getLayoutInflater().inflate(R.layout.layout_header_not_event, recyclerView, false);
                    }
                    recyclerView.addHeaderView(headerView);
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
            public void onClick(View v) {
                pvOptions.show();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        mFootView = LayoutInflater.from(getContext()).inflate(R.layout.event_item_footer, recyclerView, false);
        // Requests the days that have events before the camera adapter exists; that request reads
        // the database directly. The adapter must be set before the first event load, because the
        // load takes its camera list from it.
        refreshDevices();
        devNameAdapter = new DevNameAdapter(getActivity());
        gridView.setAdapter(devNameAdapter);
        getEventDateRecordList(devNameAdapter.getCameraList());
    }

    /**
     * 启用或禁用更多选项
     */
    private void setEnable(final boolean enable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interceptLayout.setIntercept(!enable);
                    selectDateTv.setEnabled(enable);
                    View rightView = titleBar.getRightCustomView();
                    rightView.findViewById(R.id.tab_event_title_right_select).setEnabled(enable);
                    rightView.findViewById(R.id.tab_event_title_right_edit).setEnabled(enable);
                }
            });
        }
    }

    private void setTimeOnTextView(CalendarDay date) {
        // A null date leaves the label as it is.
        if (date == null) return;
        selectDateTv.setText(DateUtlis.getCurrentMonth(getActivity(), date.getMonth(), date.getYear()));
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            AppLog.log("onRefresh");
            setEnable(false);
            refreshDevices();
            searchTime = 0;
            adapter.cleanList();
            getEventDateRecordList(devNameAdapter.getCameraList());
        }
    };

    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // A single red delete item, 70dp wide, is added to the right side of every row.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_70);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon)
                    .setBackgroundColor(Color.parseColor("#FF0000"))
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge bridge, final int position) {
            // The menu is closed before anything else, so it does not stay open under the dialog.
            bridge.closeMenu();
            int direction = bridge.getDirection();
            int menuPosition = bridge.getPosition();
            // 右侧菜单的第一项（删除）
            if (direction == -1 && menuPosition == 0) {
                final ItemEventInfo eventInfo = adapter.getEventDataList().get(position);
                // Rows with share level 3 cannot be deleted. A warning is shown and no dialog
                // opens.
                if (eventInfo.getShareLevel() == 3) {
                    SnackBarUtils.topWarnMessage(titleBar, getString(R.string.does_not_support_settings));
                    return;
                }
                // The wording depends on whether the event has a file name: with one it asks about
                // a clip, otherwise about a photo.
                String title = eventInfo.getFileName() != null && !eventInfo.getFileName().isEmpty() ?
                        getString(R.string.dialog_event_play_delete_clip) :
                        getString(R.string.dialog_event_play_delete_photo);
                CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(title,
                        getString(R.string.dialog_confirm),
                        getString(R.string.dialog_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String eventDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
                                LoadingDialog.showDialog(getActivity());
                                AppLog.log("position delete---->" + position);
                                AppLog.log("position delete---->" + eventDate);
                                final List<Long> eventId = new ArrayList<>();
                                eventId.add(adapter.getEventDataList().get(position).getEventId());
                                // Marking the row with delete state 1 is required, because
                                // deleteServiceEvent removes only rows that are both marked and in
                                // the id list.
                                adapter.getEventDataList().get(position).setDeleteState(1);
                                deleteServiceEvent(eventDate, eventId);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                // The dialog is shown only while the fragment is still attached to a fragment
                // manager.
                if (getFragmentManager() != null) {
                    builder.show(getFragmentManager());
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        AppLog.log("onStop");
        // Unregistered here and registered again in onResume, so bus messages are handled only
        // while the fragment is resumed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.log("hidden = " + hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.log("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.log("onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("onResume");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // While no chip adapter exists, or it is empty, the camera selection is rebuilt from the
        // database with every camera selected. This picks up cameras added or removed since the
        // last visit.
        if (gridAdapter == null || gridAdapter.getEventDeviceList().size() == 0) {
            devNameAdapter = new DevNameAdapter(getActivity());
            gridView.setAdapter(devNameAdapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (calendarView != null && currentCalendarDay != null) {
            CalendarDay today = CalendarDay.today();
            // If the date has rolled over since the limits were set, the maximum is moved to the
            // new today so the new day becomes selectable. The shown day is then selected again.
            if (!today.equals(calendarView.getMaximumDate())) {
                calendarView.state().edit().setShowWeekDays(false)
                        .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                        .setMinimumDate(CalendarDay.from(2020, 1, 1))
                        .setMaximumDate(CalendarDay.today())
                        .setCalendarDisplayMode(CalendarMode.WEEKS).commit();
            }
            calendarView.setSelectedDate(currentCalendarDay);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventBusMsg(ABusBase b) {
        try {
            switch (b.getType()) {
                case "event_device_delete":
                    deleteFiles(b.getTag().toString());

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the main thread. The tag is a JSON array of event ids, and each id removes its first
     * matching row. Message 102 then redraws the list, even when the array could not be parsed.
     */
    public void deleteFiles(final String jsonArray) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    ArrayList<ItemEventInfo> datas = adapter.getEventDataList();
                    AppLog.log("list size ---->" + datas.size());
                    try {
                        JSONArray deletedIds = new JSONArray(jsonArray);
                        if (deletedIds.length() > 0) {
                            // Ids are processed from last to first. For each one the list is
                            // scanned from the start, and the first row with a matching id is
                            // removed.
                            for (int i = deletedIds.length() - 1; i >= 0; i--) {
                                long eventId = deletedIds.getLong(i);
                                for (int j = 0; j < datas.size(); j++) {
                                    if (datas.get(j).getEventId() == eventId) {
                                        datas.remove(j);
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
     * The last page received through message 101.
     */
    ArrayList<ItemEventInfo> itemEventInfos;

    /**
     * Holds the activity only weakly. Once it has been collected, every message is dropped without
     * touching the views.
     */
    class EventFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        EventFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (mActivityReference.get() != null) {
                switch (msg.what) {
                    case 100:
                        // 有事件的日期
                        HashSet<CalendarDay> mData = (HashSet<CalendarDay>) msg.obj;
                        // All existing decorators are removed first, so the markers always match
                        // the latest server answer rather than building up.
                        calendarView.removeDecorators();
                        calendarView.addDecorator(new EventDecorator(Color.parseColor("#2CCAB1"), mData));
                        break;
                    case 101:
                        // 事件列表数据
                        itemEventInfos = (ArrayList<ItemEventInfo>) msg.obj;
                        // A page arrives: the footer is hidden, the rows go to the adapter, and
                        // loadData unlocks the controls and stops the spinner. An empty page still
                        // comes through here as an empty list.
                        refreshFootView(false);
                        adapter.setEventDataList(itemEventInfos);
                        loadData();
                        break;
                    case 102:
                        // 刷新列表
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Must run on the UI thread. The handler and the callbacks post it there. The load-more call
     * reports the result as not empty with more to come, so scrolling can ask for another page.
     */
    private void loadData() {
        setEnable(true);
        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * 添加或移除footView
     */
    private void refreshFootView(boolean addFoot) {
        AppLog.log("isAddFootView = " + addFoot);
        if (addFoot) {
            if (recyclerView.getFooterCount() >= 1) {
                return;
            }
            recyclerView.addFooterView(mFootView);
        } else {
            if (recyclerView.getFooterCount() == 0) {
                return;
            }
            recyclerView.removeFooterView(mFootView);
        }
    }

    private void refreshDevices() {
        List<DeviceInfo> cameraList = DBUtils.getInstance().getCameraList();
        // With no cameras in the database, nothing is requested and the existing markers stay.
        if (cameraList == null || cameraList.size() == 0) {
            return;
        }
        ArrayList<String> cameraListSn = new ArrayList<>();
        for (DeviceInfo info : cameraList) {
            cameraListSn.add(info.getDeviceSn());
        }
        try {
            XMAccountController.getEventExistRecordDate(cameraListSn, new CustomNetCall() {
                @Override
                public void success(Result result, Call call, final String response) {
                    AppLog.log(response);
                    HashSet<CalendarDay> mData = new HashSet<>();
                    List<String> eventExistDate = PayloadUtils.getEventExistDate(response);
                    for (String date : eventExistDate) {
                        try {
                            // Only 8-character strings in yyyyMMdd form are parsed. A value that
                            // fails to parse is printed and skipped, so the remaining days are
                            // still marked.
                            if (date.length() == 8) {
                                Calendar calendar = DateUtlis.stringToCalendar(date, "yyyyMMdd");
                                mData.add(CalendarDay.from(calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH) + 1,
                                        calendar.get(Calendar.DAY_OF_MONTH)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent from the network callback. The handler applies the markers on the main
                    // thread.
                    Message message = new Message();
                    message.what = 100;
                    message.obj = mData;
                    eventHandler.sendMessage(message);
                }

                @Override
                public void error(HttpErrorInfo error) {
                    super.error(error);
                }

                @Override
                public void failed(Call call, IOException e) {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.log(e.toString());
        }
    }

    /**
     * Paging cursor in epoch milliseconds. 0 means "start from now"; after each page it holds the
     * start time of the last row received.
     */
    private long searchTime = 0;

    private void getEventDateRecordList(ArrayList<String> cameraSnList) {
        // When reset, the cursor starts at the current time, plus the zone's daylight-saving
        // amount whenever the zone observes daylight time at all, for example 3,600,000 ms for a
        // one-hour shift.
        if (searchTime == 0) {
            searchTime = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            if (tz.useDaylightTime()) {
                searchTime += tz.getDSTSavings();
            }
        }
        // With no selected day, the controls are unlocked and no request is made.
        if (calendarView.getSelectedDate() == null) {
            setEnable(true);
            return;
        }
        // Any request still in flight is cancelled, so its callbacks are not expected to deliver a
        // stale page on top of the new one.
        if (mCall != null && !mCall.isCanceled()) {
            try {
                mCall.cancel();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        String eventDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
        mCall = XMAccountController.getEventCameraRecordDateList(cameraSnList, eventDate, searchTime, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log(response);
                Message message = new Message();
                message.what = 101;
                ArrayList<ItemEventInfo> eventItems = PayloadUtils.getEventItems(response);
                // The cursor moves only on a successful result with rows. For example, if the last
                // row starts at T, the next load-more asks for events from T onward.
                if (result.isResult() && eventItems.size() > 0) {
                    ItemEventInfo info = eventItems.get(eventItems.size() - 1);
                    searchTime = info.getStartTime();
                }
                if (eventItems.size() > 0) {
                    message.obj = eventItems;
                    eventHandler.sendMessage(message);
                } else {
                    // An empty answer still sends message 101 with an empty list, so the handler
                    // unlocks the controls and stops the spinner. The footer is also removed on
                    // the UI thread.
                    if (getActivity() != null) {
                        message.obj = new ArrayList<ItemEventInfo>();
                        eventHandler.sendMessage(message);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    refreshFootView(false);
                                }
                            }
                        });
                    }
                }
                setEnable(true);
            }

            @Override
            public void failed(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }

            @Override
            public void error(HttpErrorInfo error) {
                super.error(error);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(getActivity(), titleBar,
                                            getString(R.string.network_loading_error_string));
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            loadData();
                        }
                    });
                }
            }
        });
        AppLog.log(mCall.isExecuted() + "");
    }

    /**
     * The most recent event-list request, kept so the next one can cancel it.
     */
    Call mCall;

    /**
     * Wheel indices map to values directly: the month index is month minus 1, the day index is day
     * minus 1, and the year index is year minus 1970, so index 50 is 2020. The day wheel always
     * offers 31 entries, and the change listener corrects impossible days.
     */
    private void initDateSelect() {
        final List<String> months = DateUtlis.getMonthItems(getContext());
        CalendarDay today = CalendarDay.today();
        final List<Integer> days = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            days.add(i);
        }
        final List<Integer> years = new ArrayList<>();
        for (int i = 1970; i <= today.getYear(); i++) {
            years.add(i);
        }
        final Calendar calendar = Calendar.getInstance();
        pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int month, int day, int year, View v) {
                //返回的分别是三个级别的选中位置
                setEnable(false);
                isSubmit = true;
                // Converts the wheel indices back to calendar values using the mappings set up
                // above.
                int dayValue = day + 1;
                int monthValue = month + 1;
                int yearValue = years.get(year);
                CalendarDay calendarDay = CalendarDay.from(yearValue, monthValue, dayValue);
                CalendarDay now = CalendarDay.today();
                // A picked day after today or before 2020 is rejected. The controls are simply
                // unlocked and the current list is kept.
                if (!calendarDay.isAfter(now)
                            && calendarDay.getYear() >= 2020) {
                    String tx = "选择日期 : " + calendarDay.toString();
                    AppLog.log(tx);
                    selectDateTv.setText(DateUtlis.getCurrentMonth(getContext(), monthValue, yearValue));
                    currentCalendarDay = calendarDay;
                    calendarView.setSelectedDate(currentCalendarDay);
                    // Moves the week calendar to show the picked day as well as selecting it.
                    calendarView.setCurrentDate(calendarDay);
                    if (isSubmit) {
                        searchTime = 0;
                        adapter.cleanList();
                        adapter.notifyDataSetChanged();
                        mRefreshLayout.setRefreshing(true);
                        getEventDateRecordList(devNameAdapter.getCameraList());
                    }
                    isSubmit = true;
                } else {
                    setEnable(true);
                }
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {
                int day = options2 + 1;
                int month = options1 + 1;
                int year = years.get(options3);
                String tx = "选择日期:" + year + "-" + month + "-" + day;
                AppLog.log(tx);
                int mOptionsDay = options2;
                int mOptionsMonth = options1;
                int mOptionsYear = options3;
                Calendar calendar = Calendar.getInstance();
                // Index equal to the current year minus 1970 means the current year. In that
                // year's current month, a day after today snaps back to today.
                if (options3 == calendar.get(Calendar.YEAR) - 1970) {
                    if (month == calendar.get(Calendar.MONTH) + 1) {
                        if (day > calendar.get(Calendar.DAY_OF_MONTH)) {
                            mOptionsDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                        }
                    }
                }
                // Years outside 2020 through the current year jump back to the current year.
                if (year > calendar.get(Calendar.YEAR) || year < 2020) {
                    mOptionsYear = calendar.get(Calendar.YEAR) - 1970;
                }
                if (year == calendar.get(Calendar.YEAR)) {
                    if (month > calendar.get(Calendar.MONTH) + 1) {
                        mOptionsMonth = calendar.get(Calendar.MONTH);
                    }
                }
                // The day limit uses the corrected year and month. For example, a picked 31 in a
                // month whose last day is 30 becomes index 29, which is day 30.
                int monthLastDay = DateUtlis.getMonthLastDay(years.get(mOptionsYear), mOptionsMonth + 1);
                if (day > monthLastDay) {
                    mOptionsDay = monthLastDay - 1;
                }
                // When any correction was applied, isSubmit is cleared before the wheels are
                // moved. A confirm arriving in that state still reloads the list for the
                // corrected day.
                if (mOptionsMonth == options1 && mOptionsDay == options2 && mOptionsYear == options3) {
                    isSubmit = true;
                } else {
                    isSubmit = false;
                    pvOptions.setSelectOptions(mOptionsMonth, mOptionsDay, mOptionsYear);
                }
            }
        }).setCyclic(true, true, true)
                .setTitleBgColor(Color.parseColor("#FFFFFF"))
                .setSubmitText(getString(R.string.dialog_confirm))
                .setCancelText(getString(R.string.dialog_cancel))
                .setSubmitColor(Color.parseColor("#2CCAB1"))
                .setCancelColor(Color.parseColor("#2CCAB1"))
                .build();

        // Initial wheel positions point at today: zero-based month, day minus 1 and year minus
        // 1970.
        int days_31 = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        int year_now = calendar.get(Calendar.YEAR) - 1970;
        pvOptions.setNPicker(months, days, years);
        pvOptions.setSelectOptions(calendar.get(Calendar.MONTH), days_31, year_now);
    }

    boolean isSubmit = true;

    private void setGridViewCameraName(ArrayList<EventDevice> cameraName) {
        // Null means no filter is active, so an empty chip strip is shown.
        if (cameraName == null) {
            cameraName = new ArrayList<>();
        }
        gridAdapter = new EventGridAdapter(cameraName);
        swipeRecyclerView.setAdapter(gridAdapter);
        gridAdapter.setDeleteListener(new EventGridAdapter.DeleteListener() {
            @Override
            public void deleteEventDevice(EventDevice device) {
                AppLog.log("deleteEventDevice---->" + device.getCameraName());
                List<EventDevice> devices = devNameAdapter.getDevices();
                for (int i = 0; i < devices.size(); i++) {
                    EventDevice eventDevice = devices.get(i);
                    if (eventDevice.getCameraSn().equals(device.getCameraSn())) {
                        AppLog.log("deleteEventDevice---->" + device.getCameraSn());
                        devNameAdapter.setSelectStatus(i, 0);
                        break;
                    }
                }
                refreshDevicesList();
            }
        });
    }

    private void refreshDevicesList() {
        // Full reload: lock the controls, show the spinner, refresh the event-day markers, reset
        // the cursor, clear the rows and request the first page.
        setEnable(false);
        mRefreshLayout.setRefreshing(true);
        refreshDevices();
        searchTime = 0;
        adapter.cleanList();
        getEventDateRecordList(devNameAdapter.getCameraList());
    }

    /**
     * On success, every row with delete state 1 whose id was sent is removed, walking backwards so removals do not
     * shift indices still to be visited. The adapter is then refreshed on the UI thread. A false
     * result leaves the list untouched.
     */
    private void deleteServiceEvent(String eventDate, final List<Long> deleteList) {
        XMAccountController.deleteEventFile(eventDate, deleteList, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                // The loading dialog is dismissed on every outcome: success, failure and error.
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    List<ItemEventInfo> data = adapter.getEventDataList();
                    for (int i = data.size() - 1; i >= 0; i--) {
                        ItemEventInfo info = data.get(i);
                        if (info.getDeleteState() == 1 && deleteList.contains(info.getEventId())) {
                            data.remove(i);
                        }
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.refreshRemoveData();
                            }
                        });
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.toString());
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
                // The offline message is shown only when the error reports no network; other
                // errors only close the dialog.
                if (error != null && !error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }
}

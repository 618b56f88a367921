// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, not served): a
// month or week page of day cells between a minimum and a maximum date; a tap selects a day, a side fling
// or the top bar's arrows turn the page, decorators put spans on days.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {
    private final LinearLayout topbar;
    private final TextView title;
    private final LinearLayout weekDays;
    private final LinearLayout grid;
    private final GestureDetector gestures;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final int selectionColor;
    private State state = new State(new StateBuilder());
    private LocalDate current = LocalDate.now();
    private CalendarDay selected;
    private int tileHeight;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tileHeight = dp(44);
        TypedValue accent = new TypedValue();
        selectionColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : 0xFF2CCAB1;

        topbar = new LinearLayout(context);
        TextView prev = label("<");
        prev.setOnClickListener(v -> turn(-1));
        TextView next = label(">");
        next.setOnClickListener(v -> turn(1));
        title = label("");
        topbar.addView(prev, new LayoutParams(dp(48), dp(48)));
        topbar.addView(title, new LayoutParams(0, dp(48), 1f));
        topbar.addView(next, new LayoutParams(dp(48), dp(48)));
        addView(topbar, new LayoutParams(-1, -2));
        weekDays = new LinearLayout(context);
        addView(weekDays, new LayoutParams(-1, -2));
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(-1, -2));

        // Pages turn only on a fling that is more sideways than upright, with no drag or
        // animation, whereas the library pages with a swipe that follows the finger.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) return false;
                turn(vx < 0 ? 1 : -1);
                return true;
            }
        });
        rebuild();
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF333333);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return view;
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public State state() {
        return state;
    }

    public CalendarDay getSelectedDate() {
        return selected;
    }

    public CalendarDay getMaximumDate() {
        return state.max;
    }

    public void setSelectedDate(CalendarDay day) {
        selected = day;
        rebuild();
    }

    public void setSelectedDate(LocalDate date) {
        setSelectedDate(CalendarDay.from(date));
    }

    /** Shows the page that holds the day. */
    public void setCurrentDate(CalendarDay day) {
        if (day != null) {
            moveTo(day.date());
        }
    }

    public void setTileHeightDp(int dp) {
        tileHeight = dp(dp);
        rebuild();
    }

    public void setTopbarVisible(boolean visible) {
        topbar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        rebuild();
    }

    public void removeDecorators() {
        decorators.clear();
        rebuild();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private LocalDate pageStart(LocalDate day) {
        LocalDate from = state.mode == CalendarMode.MONTHS ? day.withDayOfMonth(1) : day;
        return from.with(TemporalAdjusters.previousOrSame(state.firstDayOfWeek));
    }

    private void turn(int step) {
        LocalDate target = state.mode == CalendarMode.MONTHS ? current.plusMonths(step) : current.plusWeeks(step);
        LocalDate first = state.mode == CalendarMode.MONTHS ? target.withDayOfMonth(1) : pageStart(target);
        LocalDate last = state.mode == CalendarMode.MONTHS ? target.with(TemporalAdjusters.lastDayOfMonth()) : first.plusDays(6);
        if (state.min != null && last.isBefore(state.min.date())) return;
        if (state.max != null && first.isAfter(state.max.date())) return;
        moveTo(target);
    }

    private void moveTo(LocalDate day) {
        boolean changed = !pageStart(day).equals(pageStart(current));
        current = day;
        rebuild();
        if (changed && monthListener != null) {
            LocalDate first = state.mode == CalendarMode.MONTHS ? day.withDayOfMonth(1) : pageStart(day);
            monthListener.onMonthChanged(this, CalendarDay.from(first));
        }
    }

    private void rebuild() {
        LocalDate start = pageStart(current);
        title.setText(current.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + current.getYear());
        weekDays.removeAllViews();
        weekDays.setVisibility(state.showWeekDays ? VISIBLE : GONE);
        for (int i = 0; i < 7; i++) {
            TextView name = label(start.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            name.setTextColor(0xFF888888);
            weekDays.addView(name, new LayoutParams(0, dp(28), 1f));
        }
        grid.removeAllViews();
        int rows = state.mode == CalendarMode.MONTHS ? 6 : 1;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < 7; c++) {
                row.addView(cell(start.plusDays(r * 7L + c)), new LayoutParams(0, tileHeight, 1f));
            }
            grid.addView(row, new LayoutParams(-1, -2));
        }
    }

    private TextView cell(LocalDate date) {
        CalendarDay day = CalendarDay.from(date);
        DayView view = new DayView(getContext(), selectionColor);
        boolean inPage = state.mode == CalendarMode.WEEKS || date.getMonth() == current.getMonth();
        if (!inPage) return view;
        boolean enabled = (state.min == null || !date.isBefore(state.min.date()))
                && (state.max == null || !date.isAfter(state.max.date()));
        SpannableString text = new SpannableString(String.valueOf(date.getDayOfMonth()));
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                DayViewFacade facade = new DayViewFacade();
                decorator.decorate(facade);
                for (Object span : facade.spans) {
                    text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        view.setText(text);
        view.checked = day.equals(selected);
        view.setTextColor(view.checked ? 0xFFFFFFFF : enabled ? 0xFF333333 : 0xFFBBBBBB);
        if (enabled) {
            // Selection here is always single: a tap replaces the day chosen before, whereas the
            // library also offers none, multiple and range modes through setSelectionMode.
            view.setOnClickListener(v -> {
                selected = day;
                rebuild();
                if (dateListener != null) {
                    dateListener.onDateSelected(this, day, true);
                }
            });
        }
        return view;
    }

    /** A day's cell: its number, with a filled circle behind it when selected. */
    private static class DayView extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean checked;

        DayView(Context context, int color) {
            super(context);
            paint.setColor(color);
            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (checked) {
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
            }
            super.onDraw(canvas);
        }
    }

    /** The calendar's settings; edit() starts a change that commit() applies. */
    public class State {
        final DayOfWeek firstDayOfWeek;
        final CalendarDay min;
        final CalendarDay max;
        final CalendarMode mode;
        final boolean showWeekDays;

        State(StateBuilder b) {
            firstDayOfWeek = b.firstDayOfWeek;
            min = b.min;
            max = b.max;
            mode = b.mode;
            showWeekDays = b.showWeekDays;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    public class StateBuilder {
        private DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        private CalendarDay min;
        private CalendarDay max;
        private CalendarMode mode = CalendarMode.MONTHS;
        private boolean showWeekDays = true;

        StateBuilder() {
        }

        StateBuilder(State s) {
            firstDayOfWeek = s.firstDayOfWeek;
            min = s.min;
            max = s.max;
            mode = s.mode;
            showWeekDays = s.showWeekDays;
        }

        public StateBuilder setShowWeekDays(boolean show) {
            showWeekDays = show;
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
            this.mode = mode;
            return this;
        }

        public void commit() {
            state = new State(this);
            rebuild();
        }
    }
}

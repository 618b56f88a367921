// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, not served): the
// shown page changed; date is its first day.
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {
    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}

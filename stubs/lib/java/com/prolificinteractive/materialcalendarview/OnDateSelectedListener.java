// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, not served): a
// day was tapped.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}

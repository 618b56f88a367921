// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, not served): a
// page shows a month or a week.
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
    MONTHS,
    WEEKS
}

/*
 * Adds a small dot under each calendar day found in a set given at construction; the set is
 * copied, so later changes to the caller's collection are not seen.
 */
package com.xm.halo.adapter;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * @Desc 日历下方的小圆点
 **/
public class EventDecorator implements DayViewDecorator {

    private int color;
    private HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        this.dates = new HashSet<>(dates);
    }


    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The dot radius is 5 and uses the colour passed to the constructor.
        view.addSpan(new DotSpan(5 , color));

    }
}

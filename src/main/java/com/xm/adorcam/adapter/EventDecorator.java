/*
 * Marks calendar days that have events with a small coloured dot. The calendar asks shouldDecorate
 * for each day and applies decorate to the days that match.
 */
package com.xm.adorcam.adapter;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

public class EventDecorator implements DayViewDecorator {


    private HashSet<CalendarDay> dates;
    private int color;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // Copied into a hash set so that each per-day check is a constant-time contains lookup.
        this.dates = new HashSet<>(dates);
    }


    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(5, color));
    }
}

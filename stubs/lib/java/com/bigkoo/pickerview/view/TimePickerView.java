// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served): columns for the chosen parts of a
// date and time, starting at now; reports the chosen time on submit.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[][] RANGES = {{1900, 2100}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
    private final NumberPicker[] pickers = new NumberPicker[6];

    public TimePickerView(PickerOptions options) {
        super(options);
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < 6; i++) {
            if (!options.type[i]) continue;
            NumberPicker picker = addColumn();
            String label = options.labels[i] == null ? "" : options.labels[i];
            picker.setMinValue(RANGES[i][0]);
            picker.setMaxValue(RANGES[i][1]);
            picker.setFormatter(v -> String.format(Locale.US, "%02d", v) + label);
            int value = now.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            picker.setValue(value);
            if (i < 2) {
                picker.setOnValueChangedListener((p, oldVal, newVal) -> fitDays());
            }
            pickers[i] = picker;
        }
        fitDays();
    }

    /** Keeps the day column within the chosen month. */
    private void fitDays() {
        if (pickers[2] == null) return;
        Calendar c = time(false);
        c.set(Calendar.DAY_OF_MONTH, 1);
        pickers[2].setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private Calendar time(boolean withDay) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        if (pickers[5] == null) c.set(Calendar.SECOND, 0);
        for (int i = 0; i < 6; i++) {
            if (pickers[i] == null || (i == 2 && !withDay)) continue;
            c.set(FIELDS[i], pickers[i].getValue() - (i == 1 ? 1 : 0));
        }
        return c;
    }

    @Override
    protected void onSubmit(View clickView) {
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(time(true).getTime(), clickView);
        }
    }
}

// Stand-in for SimonVT's DatePicker, which no registry serves here (see README.md).
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for SimonVT's backported DatePicker (not served): the framework's DatePicker under the
 * name the app's code uses (init, getYear, getMonth, getDayOfMonth).
 */
public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

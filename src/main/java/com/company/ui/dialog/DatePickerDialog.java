package com.company.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.company.R;

import net.simonvt.datepicker.DatePicker;

/**
 * A date picker opened on the given date; "확인" hands the picked date (month zero-based) to the
 * listener and closes the dialog.
 */
public class DatePickerDialog extends Dialog {

    public DatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_date_picker);

        final DatePicker dp = (DatePicker) findViewById(R.id.dp);
        dp.updateDate(year, monthOfYear, dayOfMonth);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                dismiss();
            }
        });
    }

    public interface OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}

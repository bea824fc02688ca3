/*
 * Shows the given strings as a list in a dialog styled CustomDialog; tapping a row passes its
 * zero-based position to the listener, then closes the dialog.
 */
package com.company.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.company.R;

/**
 * A titled list of choices; a tap hands the chosen position to the listener and closes the dialog.
 */
public class ListDialog extends Dialog {
    private TextView tv_title;

    public ListDialog(Context context, String[] items, final OnItemClickListener listener) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_list);

        tv_title = (TextView) findViewById(R.id.tv_title);
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        // Each item becomes one row in the item_city layout, in array order, so a row's position
        // is its index in items.
        lv_list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_city, items));
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A null listener is allowed; the dialog still closes on the tap.
                if(listener != null) listener.onItemClick(position);
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The text goes into the layout's own title view, found in the constructor, instead of
        // Dialog's title.
        tv_title.setText(title);
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}

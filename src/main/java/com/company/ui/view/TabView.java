/*
 * Builds one equal-weight tab cell with the tab indicator background and a centred 32 dp icon.
 */
package com.company.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.company.R;

public class TabView extends LinearLayout{

    public TabView(Context context, int iconID){
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.actionbar_tab_indicator);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Weight 1 with matching size lets sibling tabs share the row equally.
        layoutParams.weight = 1;
        setLayoutParams(layoutParams);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconID);
        icon.setLayoutParams(new ViewGroup.LayoutParams((int)dp2px(32),(int)dp2px(32)));
        addView(icon);
    }
    /**
     * Converts dp to pixels using the display density; for example, 32 dp at density 2.0 gives 64
     * px, which the caller truncates to int.
     */
    public float dp2px(float dp){
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}

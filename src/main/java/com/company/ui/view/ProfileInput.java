/*
 * A labelled input row whose layout a subclass can swap, provided it has tv_hint, et and im_arrow.
 * By default a tap anywhere on the row focuses the field and opens the soft keyboard. Setting a
 * click listener instead makes the field non-focusable and sends taps on the field and the row to
 * that listener. setEditTextEnabled recolours the label, text and hint together.
 */
package com.company.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.R;

/**
 * A labelled input row. The label comes from the hint attribute, and the field hint comes from the
 * hint and footer attributes joined.
 */
public class ProfileInput extends LinearLayout {

    private String hint;
    private String footer;
    private LayoutInflater inflater;
    protected TextView tv_hint;
    protected ImageView im_arrow;
    protected EditText et;

    public ProfileInput(final Context context, AttributeSet attrs){
        this(context, attrs, R.layout.profile_input);
    }

    /**
     * layout_resouce_id is inflated into this row; the two-argument constructor passes the default
     * layout.
     */
    public ProfileInput(final Context context, AttributeSet attrs, int layout_resouce_id) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.DiostingElement);

        hint = "";
        footer = "";
        if(ta.hasValue(R.styleable.DiostingElement_hint))
            hint = ta.getString(R.styleable.DiostingElement_hint);

        if(ta.hasValue(R.styleable.DiostingElement_footer))
            footer = ta.getString(R.styleable.DiostingElement_footer);
        ta.recycle();

        inflater = LayoutInflater.from(context);
        inflater.inflate(layout_resouce_id, this);

        tv_hint = (TextView)findViewById(R.id.tv_hint);
        et = (EditText)findViewById(R.id.et);
        im_arrow = (ImageView)findViewById(R.id.im_arrow);

        tv_hint.setText(hint);
        // An empty footer leaves the field hint blank; otherwise hint "Phone" and footer " number"
        // give "Phone number".
        et.setHint(footer.equals("") ? "" : String.format("%s%s", hint, footer));

        // Calls super so this default handler does not go through the overridden
        // setOnClickListener, which would make the field non-focusable.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        });
    }

    /*============ Set, Get ============*/

    public String getHint() {
        return hint;
    }

    public void setText(CharSequence text){
        et.setText(text);
    }
    public Editable getText(){
        return et.getText();
    }
    public EditText getEditText(){
        return et;
    }
    /**
     * Replaces the default focus handler. The field no longer takes focus on touch, so a tap
     * reaches the listener instead of opening the keyboard.
     */
    public void setOnClickListener(OnClickListener listener){
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        et.setOnClickListener(listener);
        super.setOnClickListener(listener);
    }
    /**
     * Lets subclasses set only the row's listener, skipping the field changes made in
     * setOnClickListener.
     */
    protected void superSetOnClickListener(OnClickListener listener){
        super.setOnClickListener(listener);
    }
    public void setEditTextEnabled(boolean enabled){
        et.setEnabled(enabled);
        tv_hint.setTextColor(enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        et.setTextColor(!enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        et.setHintTextColor(enabled ? getResources().getColor(R.color.hint_gray) : Color.BLACK);
    }
    public void setLines(int line){
        et.setLines(line);
        // Multi-line fields align text to the top; a single line is centred vertically and kept to
        // one line.
        et.setGravity(line > 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        et.setSingleLine(line == 1);
    }
    public void showArrow(){
        im_arrow.setVisibility(View.VISIBLE);
    }
    public void hideArrow(){
        im_arrow.setVisibility(View.GONE);
    }
}

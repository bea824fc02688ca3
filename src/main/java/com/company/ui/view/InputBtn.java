/*
 * A compound row with a text field and a button that switch between a locked display mode and an
 * editing mode. The field starts disabled, and the button stays disabled until editMode enables
 * it. Each button tap passes the field's current enabled flag to refreshButtonState, which flips
 * the mode and notifies the change or update listener. setText with non-empty text locks the field
 * without notifying anyone.
 */
package com.company.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.company.R;

public class InputBtn extends LinearLayout {
    EditText et;
    Button btn;
    LinearLayout ll_input;
    /**
     * Fired when the field opens for editing, while updateListener fires when an edit is
     * committed; either may be null.
     */
    View.OnClickListener changeListener;
    View.OnClickListener updateListener;
    Context context;
    LayoutInflater inflater;

    public InputBtn(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //custom attr
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.DiostingElement);
        String hint = "";
        // Without a hint attribute the hint stays empty.
        if(ta.hasValue(R.styleable.DiostingElement_hint)){
            hint = ta.getString(R.styleable.DiostingElement_hint);
        }
        ta.recycle();
        //end of custom attr

        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.input_btn, this);

        et = (EditText)findViewById(R.id.et);
        btn = (Button)findViewById(R.id.btn);
        ll_input = (LinearLayout)findViewById(R.id.ll_input);

        et.setHint(hint);
        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused background shows only while the field is both enabled and focused.
                // Padding is reset because setBackgroundResource can apply the drawable's own
                // padding.
                ll_input.setBackgroundResource(et.isEnabled() && hasFocus ?
                        R.drawable.input : R.drawable.input_unfocused);
                ll_input.setPadding(0, 0, 0, 0);
            }
        });
        et.setEnabled(false);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButtonState(et.isEnabled(), false);
            }
        });
        btn.setEnabled(false);
    }
    /**
     * Sets whether the button can be tapped, then flips the mode as a tap would, so a locked field
     * becomes editable.
     */
    public void editMode(boolean flag){
        btn.setEnabled(flag);
        refreshButtonState(et.isEnabled(), false);
    }
    public void resetMode(){
        et.setEnabled(false);
        btn.setEnabled(false);
    }
    /**
     * isEnabled is the field's current state, not the target: true commits and locks, false opens
     * for editing. first marks a call from code, which skips the empty-text check and both
     * listeners.
     */
    public void refreshButtonState(boolean isEnabled, boolean first){
        if(isEnabled){
            // A user commit with an empty field shows a toast and leaves the field editable.
            if(!first && et.getText().toString().equals("")) {
                Toast.makeText(context, "입력된 것이 없습니다", Toast.LENGTH_SHORT).show();
                return;
            }
            et.setEnabled(false);
            et.setTextSize(16);
            btn.setText(et.getText().toString().length() > 0 ? "변경" : "작성");
            // The field was just disabled, so this always picks the unfocused background.
            ll_input.setBackgroundResource(et.isEnabled() ?
                    (et.isFocused() ? R.drawable.input : R.drawable.input_unfocused) :
                    R.drawable.input_unfocused);
            ll_input.setPadding(0, 0, 0, 0);
            if (!first && updateListener != null)
                updateListener.onClick(btn);
        } else{
            et.setEnabled(true);
            et.setTextSize(20);
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, 0);

            btn.setText("확인");
            ll_input.setBackgroundResource(et.isEnabled() ?
                    (et.isFocused() ? R.drawable.input : R.drawable.input_unfocused) :
                    R.drawable.input_unfocused);
            ll_input.setPadding(0, 0, 0, 0);
            if (!first && changeListener != null)
                changeListener.onClick(btn);
        }
    }
    public EditText getEditText(){
        return et;
    }

    public Button getButton() {
        return btn;
    }

    public void setText(CharSequence text){
        et.setText(text);
        // text must not be null. Empty text sets the field but leaves the mode unchanged.
        if(text.length() > 0){
            refreshButtonState(true, true);
        }
    }
    public Editable getText(){
        return et.getText();
    }
    public void setEditable(boolean isEditable){
        btn.setVisibility(isEditable ? View.VISIBLE : View.GONE);
    }

    public void setOnUpdateClickListener(View.OnClickListener listener){
        updateListener = listener;
    }

    public void setOnChangeClickListener(View.OnClickListener listener){
        changeListener = listener;
    }

}

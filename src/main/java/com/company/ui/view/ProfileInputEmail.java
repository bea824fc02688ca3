/*
 * An email row that splits the address across two fields, with the local part in et, the domain in
 * et2 and an at-sign label between them. setText splits an address into the two fields and getText
 * joins them back. The click and enable overrides extend the base behaviour to the second field.
 */
package com.company.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.company.R;

public class ProfileInputEmail extends ProfileInput {
    private EditText et2;
    private TextView tv_at;
    public ProfileInputEmail(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.profile_input_email);
        et.setHint("아이디");

        et2 = (EditText)findViewById(R.id.et2);
        tv_at = (TextView)findViewById(R.id.tv_at);
    }

    /*============ Set, Get ============*/


    @Override
    public void setText(CharSequence text) {
        if(text == null){
            et.setText(null);
            et2.setText(null);
        } else {
            String[] result = text.toString().split("@");
            if (result.length == 2) {
                et.setText(result[0]);
                et2.setText(result[1]);
            }
        }
    }
    public void setDomainText(CharSequence text){
        et2.setText(text);
    }

    public Editable getText(){
        // Empty unless both parts are filled, so a half-entered address reads as no address.
        return new SpannableStringBuilder(et.getText().toString().length() == 0 || et2.getText().toString().length() == 0 ?
                "" :
                et.getText() + "@" + et2.getText()
        );
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        et2.setFocusable(false);
        et2.setFocusableInTouchMode(false);
        et2.setOnClickListener(listener);
        // Skips the base override, so the first field keeps its focus behaviour and only the
        // domain field and the row go to the listener.
        super.superSetOnClickListener(listener);
    }

    @Override
    public void setEditTextEnabled(boolean enabled) {
        et.setEnabled(enabled);
        et2.setEnabled(enabled);
        tv_hint.setTextColor(enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        et.setTextColor(!enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        tv_at.setTextColor(!enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        et2.setTextColor(!enabled ? Color.BLACK:getResources().getColor(R.color.hint_gray));
        et.setHintTextColor(!enabled ? Color.BLACK : getResources().getColor(R.color.hint_gray));
        et2.setHintTextColor(enabled ? getResources().getColor(R.color.hint_gray) : Color.BLACK);
    }

}

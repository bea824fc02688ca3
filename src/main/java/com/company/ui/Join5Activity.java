/*
 * Shows two sets of terms loaded from bundled asset text files and underlines the two agreement
 * labels. The user can continue to Join6Activity only when both agreement boxes are checked. The
 * activity stores itself in Join6Activity.join5 so the final step can finish it once sign-up ends.
 */
package com.company.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.company.R;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.io.IOException;
import java.io.InputStream;

public class Join5Activity extends Activity {
    public CheckBox chk_agree1;
    public CheckBox chk_agree2;

    private final String TAG = "diosting_" + getClass().getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Join6Activity.join5 = this;
        setContentView(R.layout.activity_join_5);
        TextView tv_term1 = (TextView)findViewById(R.id.tv_term1);
        TextView tv_term2 = (TextView)findViewById(R.id.tv_term2);
        // A failed read is only logged. If term1 fails, term2 is never attempted and both views
        // keep their layout text.
        try {
            tv_term1.setText(readText("term1.txt"));
            tv_term2.setText(readText("term2.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tv_agree_1 = (TextView)findViewById(R.id.tv_agree_1);
        TextView tv_agree_2 = (TextView)findViewById(R.id.tv_agree_2);
        setUnderLine(tv_agree_1);
        setUnderLine(tv_agree_2);

        chk_agree1 = (CheckBox)findViewById(R.id.chk_agree1);
        chk_agree2 = (CheckBox)findViewById(R.id.chk_agree2);

        Button btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes are required; checking just one shows the agreement message and stays
                // on this screen.
                if(chk_agree1.isChecked() && chk_agree2.isChecked()) {
                    startActivity(new Intent(Join5Activity.this, Join6Activity.class));
                } else {
                    Util.Toast(getApplicationContext(), "약관에 동의하셔야 가입하실 수 있습니다");
                }
            }
        });
    }

    /**
     * Underlines the label's whole current text, from index 0 to its length.
     */
    private void setUnderLine(TextView v) {
        SpannableString contentUnderline = new SpannableString(v.getText());
        contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
        v.setText(contentUnderline);
    }

    /**
     * Reads the asset in a single call into a buffer sized by available(), closes the stream, and
     * decodes the bytes with the platform default charset.
     */
    private String readText(String filename) throws IOException {
        InputStream is = getAssets().open(filename);
        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String text = new String(buffer);
        return text;
    }

    @Override
    public void onDestroy() {
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

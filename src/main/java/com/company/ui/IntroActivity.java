package com.company.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.company.R;

/**
 * First screen for a visitor: login or sign-up. Kept in a static field so that a successful login
 * or sign-up can close it.
 */
public class IntroActivity extends Activity {
    public static IntroActivity introActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        introActivity = this;
        setContentView(R.layout.activity_intro);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class));
            }
        });

        findViewById(R.id.btn_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, Join1Activity.class));
            }
        });
    }
}

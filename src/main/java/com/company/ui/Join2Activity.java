/*
 * Second sign-up step: takes a verification code and posts it with the phone number read from
 * Join1Activity through Join3Activity.join1. The code can be typed and submitted with the button,
 * or arrive in a broadcast, which fills the field and submits at once. A "verified" true reply
 * opens Join3Activity, and every other outcome shows a toast. The receiver is registered in
 * onResume and removed in onPause, so broadcasts are handled only while this screen is in the
 * foreground.
 */
package com.company.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Join2Activity extends Activity {
    private final String TAG = "joinapp_" + getClass().getSimpleName();
    /**
     * Replaced with a new instance on every onResume and unregistered in the matching onPause.
     */
    private BroadcastReceiver mIntentReceiver;
    private boolean permissionDenied = false;

    private EditText et_verify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets Join3Activity finish this screen after preregistration succeeds.
        Join3Activity.join2 = this;
        setContentView(R.layout.activity_join_2);

        et_verify = (EditText) findViewById(R.id.et_verify);

        Button btn_next = (Button) findViewById(R.id.btn_next);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String verifyCode = et_verify.getText().toString();
                // Only an empty code is rejected locally; any other text is left to the server to
                // judge.
                if(verifyCode.length() == 0) {
                    Util.Toast(getApplicationContext(), "인증번호를 입력해주세요");
                } else {
                    verify(verifyCode);
                }
            }
        });
    }

    /**
     * Shared by the button and the broadcast receiver, so both paths send the same request and
     * handle the reply the same way.
     */
    private void verify(final String verifyCode) {
        VolleyQueue.add(getApplicationContext(), new StringRequest(StringRequest.Method.POST,
                "https://service.example/app/index.php/util/verify_phone/verify/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("joinapp", response);
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing or non-boolean "verified" key throws JSONException and
                            // ends in the failure toast below.
                            boolean verified = json.getBoolean("verified");
                            if(verified) {
                                startActivity(new Intent(Join2Activity.this, Join3Activity.class));
                            } else {
                                Util.Toast(getApplicationContext(), "인증번호를 확인해주세요");
                            }
                        } catch (JSONException e) {
                            Util.Toast(getApplicationContext(), "실패하였습니다 (" + e.toString() + ")");
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null networkResponse means no HTTP reply arrived. A 401 is read as a
                        // wrong code, and other statuses are shown with their number.
                        if(error != null && error.networkResponse != null) {
                            if(error.networkResponse.statusCode == 401) {
                                Util.Toast(getApplicationContext(), "인증번호를 확인해주세요 (401)");
                            } else {
                                Util.Toast(getApplicationContext(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
                        } else {
                            Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The phone number is read from Join1Activity's field when the body is built, so
                // that activity must still exist. It does, because it is only finished after
                // Join3Activity's preregistration.
                params.put("phone_no", Join3Activity.join1.et_hp.getText().toString());
                params.put("verify_code", verifyCode);
                return params;
            }
        }, TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("diosting.intent.action.VERIFY");
        // Takes the code from the "num" extra, shows it in the field and submits it right away
        // without waiting for the button.
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String num = intent.getStringExtra("num");
                et_verify.setText(num);
                verify(num);
            }
        };
        this.registerReceiver(mIntentReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; each resume registers a new receiver and each
        // pause removes it.
        this.unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancels pending verify requests so a late reply cannot start Join3Activity after this
        // screen is gone.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

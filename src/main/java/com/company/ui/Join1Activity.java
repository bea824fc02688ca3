/*
 * Collects a name and phone number as the first sign-up step, checks them locally, then chains two
 * POST requests. The first asks the server whether the number is already registered. Only when it
 * is not does the second ask the server to start phone verification, and a "requested" true reply
 * opens Join2Activity. On creation the activity stores itself in Join3Activity.join1, so the later
 * steps read et_name and et_hp from this instance and Join3Activity finishes it once sign-up
 * succeeds. Every request is tagged with TAG so onDestroy can cancel the ones still pending.
 */
package com.company.ui;

import android.app.Activity;
import android.content.Intent;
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

public class Join1Activity extends Activity {
    /**
     * Used both as the Volley tag on each request this screen queues and as the key for cancelling
     * them in onDestroy.
     */
    private final String TAG = "joinapp_" + getClass().getSimpleName();
    /**
     * Public because Join2Activity and Join3Activity read these fields through the static
     * Join3Activity.join1 reference.
     */
    public EditText et_name, et_hp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the later screens can reach this instance; it stays there
        // after this activity moves to the back stack.
        Join3Activity.join1 = this;
        setContentView(R.layout.activity_join_1);

        et_name = (EditText) findViewById(R.id.et_name);
        et_hp = (EditText) findViewById(R.id.et_hp);

        Button btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into final locals so the nested listeners and getParams use the values
                // from the moment of the click, even if the fields are edited while a request is
                // in flight.
                final String hp = et_hp.getText().toString();
                final String name = et_name.getText().toString();

                // The rules are checked in order and only the first failure is shown, so a short
                // name hides a bad phone number until the name is fixed.
                if(name.length() < 2) {
                    Util.Toast(getApplicationContext(), "이름을 2글자 이상 입력해주세요");
                } else if((hp.length() != 10 && hp.length() != 11) || !hp.startsWith("01")) {
                    Util.Toast(getApplicationContext(), "올바른 형식의 핸드폰번호를 입력해주세요");
                } else {
                    // Every character must be of type OTHER_LETTER, and the first one that is not
                    // ends the loop. For example, a name containing a space or a Latin letter sets
                    // hangul to false.
                    char[] nameArray = name.toCharArray();
                    boolean hangul = true;
                    // Hangul syllables are classified as OTHER_LETTER
                    for (int i = 0; i < nameArray.length; ++i) {
                        Log.d("ID", "[" + i + "]" + nameArray[i]);
                        int type = Character.getType(nameArray[i]);
                        Log.d("ID", "" + type);
                        if(type != Character.OTHER_LETTER) {
                            hangul = false;
                            break;
                        }
                    }
                    if(!hangul) {
                        Util.Toast(getApplicationContext(), "이름을 한글로 입력해주세요");
                    } else {
                        // First request: the phone-exists check. Its reply decides whether the
                        // verification request below is sent at all.
                        VolleyQueue.add(getApplicationContext(), new StringRequest(StringRequest.Method.POST,
                                "https://service.example/app/index.php/users/check_exist_hp/",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("joinapp", response);
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            // getBoolean throws JSONException when the key is
                                            // missing or not a boolean, and the catch below turns
                                            // that into a failure toast.
                                            boolean check_exist_hp = json.getBoolean("check_exist_hp");
                                            if (!check_exist_hp) {
                                                // The verification request is queued from inside the
                                                // first listener, so it goes out only after the
                                                // server has answered that the number is free.
                                                VolleyQueue.add(getApplicationContext(), new StringRequest(StringRequest.Method.POST,
                                                        "https://service.example/app/index.php/util/verify_phone/request/",
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                Log.d("joinapp", response);
                                                                try {
                                                                    JSONObject json = new JSONObject(response);
                                                                    boolean requested = json.getBoolean("requested");
                                                                    if (requested) {
                                                                        // This activity is not finished here. It must stay
                                                                        // alive because Join2Activity and Join3Activity
                                                                        // still read its fields, and Join3Activity closes it
                                                                        // at the end.
                                                                        startActivity(new Intent(Join1Activity.this, Join2Activity.class));
                                                                    } else {
                                                                        Util.Toast(getApplicationContext(), "핸드폰번호를 확인해주세요");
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
                                                                // A null networkResponse means no HTTP reply
                                                                // arrived, so a connection message is shown. A 401
                                                                // is read as a rejected phone number, and any other
                                                                // status is shown with its code.
                                                                if (error != null && error.networkResponse != null) {
                                                                    if (error.networkResponse.statusCode == 401) {
                                                                        Util.Toast(getApplicationContext(), "핸드폰번호를 확인해주세요 (401)");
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
                                                        // The verification endpoint receives the number
                                                        // under "phone_no", whereas the existence check
                                                        // below sends it under "hp".
                                                        Map<String, String> params = new HashMap<String, String>();
                                                        params.put("phone_no", hp);
                                                        return params;
                                                    }
                                                }, TAG);
                                            } else {
                                                Util.Toast(getApplicationContext(), "이미 존재하는 핸드폰번호입니다");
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
                                        // Same three-way split as the verification error handler,
                                        // but here a 401 is reported as an already registered
                                        // number.
                                        if (error != null && error.networkResponse != null) {
                                            if (error.networkResponse.statusCode == 401) {
                                                Util.Toast(getApplicationContext(), "이미 존재하는 핸드폰번호입니다 (401)");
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
                                // Volley posts this map as form fields of the existence-check
                                // request.
                                params.put("hp", hp);
                                return params;
                            }
                        }, TAG);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels every request tagged with TAG before the activity goes away, so no late callback
        // can show toasts or start Join2Activity from a destroyed screen.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

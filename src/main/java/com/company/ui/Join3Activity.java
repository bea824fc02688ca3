/*
 * Final sign-up form before Join4Activity: takes an ID and a password entered twice, checks them
 * locally, asks the server whether the ID is taken, and if it is not, posts a preregistration.
 * That request carries the ID, the password, and the name and phone number copied from
 * Join1Activity in onCreate. A "registered" true reply passes the ID and the returned user_token
 * to Join4Activity and finishes all three join screens. The static join1 and join2 fields, set in
 * those activities' onCreate, are how this screen reaches the earlier steps.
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Join3Activity extends Activity {
    private final String TAG = "joinapp_" + getClass().getSimpleName();
    /**
     * Assigned by Join1Activity and Join2Activity when they are created. onCreate here
     * dereferences join1 at once, so Join1Activity must have been created first in this process.
     */
    public static Join1Activity join1;
    public static Join2Activity join2;
    public EditText et_id, et_pw1, et_pw2;

    /**
     * Snapshot taken in onCreate; later edits on the first screen do not reach the preregistration
     * request.
     */
    private String name, hp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_3);

        et_id = (EditText) findViewById(R.id.et_id);
        et_pw1 = (EditText) findViewById(R.id.et_pw1);
        et_pw2 = (EditText) findViewById(R.id.et_pw2);

        // Reads the name and phone number once, since the first screen stays in the back stack
        // while this form is shown.
        name = join1.et_name.getText().toString();
        hp = join1.et_hp.getText().toString();

        Button btn_next = (Button) findViewById(R.id.btn_next);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String id = et_id.getText().toString();
                String pw1 = et_pw1.getText().toString();
                String pw2 = et_pw2.getText().toString();
                // Matches any character outside ASCII letters and digits, and find() is true if
                // one occurs anywhere: "user_1" is rejected at the underscore, while "user1"
                // passes.
                Pattern p = Pattern.compile("[^a-zA-Z0-9]");
                boolean hasSpecialChar = p.matcher(id).find();
                // Checks run in order: ID characters, ID length of at least 4, password length of
                // at least 4, then matching passwords. An empty ID passes the character check but
                // fails on length.
                if(hasSpecialChar) {
                    Util.Toast(getApplicationContext(), "아이디를 영어와 숫자로 입력해주세요");
                } else if(id.length() < 4) {
                    Util.Toast(getApplicationContext(), "아이디를 4글자 이상 입력해주세요");
                } else if(pw1.length() < 4) {
                    Util.Toast(getApplicationContext(), "비밀번호를 4글자 이상 입력해주세요");
                } else if(!pw1.equals(pw2)) {
                    Util.Toast(getApplicationContext(), "비밀번호확인이 일치하지 않습니다");
                } else {
                    // Copied into a final local so the anonymous listener can pass it on to
                    // preRegister.
                    final String pw = pw1;
                    VolleyQueue.add(getApplicationContext(), new StringRequest(StringRequest.Method.POST,
                            "https://service.example/app/index.php/users/check_exist_id/",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("joinapp", response);
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        boolean check_exist_id = json.getBoolean("check_exist_id");
                                        if(!check_exist_id) {
                                            // Preregistration starts only after the server reports
                                            // that the ID is free.
                                            preRegister(id, pw);
                                        } else {
                                            Util.Toast(getApplicationContext(), "이미 존재하는 아이디입니다");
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
                                    if(error != null && error.networkResponse != null) {
                                        // A 401 from the ID check is reported as an ID that is
                                        // already taken; a null networkResponse means no reply
                                        // arrived.
                                        if(error.networkResponse.statusCode == 401) {
                                            Util.Toast(getApplicationContext(), "이미 존재하는 아이디입니다 (401)");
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
                            params.put("id", id);
                            return params;
                        }
                    }, TAG);
                }
            }
        });
    }

    /**
     * Sends the final sign-up request. It is called only from the ID-check listener, after the ID
     * has been confirmed free.
     */
    private void preRegister(final String id, final String pw) {
        VolleyQueue.add(getApplicationContext(), new StringRequest(StringRequest.Method.POST,
                "https://service.example/app/index.php/users/preregister/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean registered = json.getBoolean("registered");
                            if (registered) {
                                // getString throws JSONException when "user_token" is missing, and
                                // the catch below reports that even though "registered" was true.
                                String token = json.getString("user_token");
                                Intent intent = new Intent(Join3Activity.this, Join4Activity.class);
                                intent.putExtra("id", id);
                                intent.putExtra("token", token);
                                startActivity(intent);

                                // Finishing the two earlier screens after starting Join4Activity
                                // means Back cannot return into the sign-up flow. Reaching this
                                // screen goes through Join2Activity, which sets join2.
                                join1.finish();
                                join2.finish();
                                finish();
                            } else {
                                // The server's "error" text is shown in the toast; if that key is
                                // absent, the JSONException path shows a generic failure instead.
                                String error = json.getString("error");
                                Util.Toast(getApplicationContext(), "회원가입에 실패했습니다 (" + error + ")");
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
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {
                                Util.Toast(getApplicationContext(), "회원가입에 실패했습니다 (401)");
                            } else {
                                Util.Toast(getApplicationContext(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
                        } else {
                            Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                        }
                        // Besides the toast, the stack trace and the raw response body, decoded
                        // with the platform default charset, are logged for diagnosis.
                        if (error != null) {
                            error.printStackTrace();
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.e("joinapp", new String(error.networkResponse.data));
                            }
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("pw", pw);
                params.put("name", name);
                params.put("hp", hp);
                // log the request without the password
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("pw");
                Util.logMap(logged);
                return params;
            }
        }, TAG);
    }

    @Override
    public void onDestroy() {
        // Cancels the ID check or preregistration if still pending, so no callback starts
        // Join4Activity or finishes the other screens after this one is destroyed.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

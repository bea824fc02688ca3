/*
 * Screen that takes a name and an email and posts them to the server so a temporary password can
 * be reissued. The next button validates the input, locks itself through enableProgress, and sends
 * a Volley form POST. The success and error listeners both call disableProgress before showing a
 * result toast, and a positive reply finishes the activity. Requests carry TAG so that onDestroy
 * can cancel any still pending.
 */
package com.company.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.dialog.ListDialog;
import com.company.ui.view.ProfileInput;
import com.company.ui.view.ProfileInputEmail;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindIdPwActivity extends AppCompatActivity {
    /**
     * Used both when queueing and in cancelAll, so every request from this screen can be cancelled
     * as one group.
     */
    private final String TAG = "lumora_"+getClass().getSimpleName();
    /**
     * 20-second timeout, zero retries, backoff multiplier 1: each request is sent once and fails
     * if there is no reply within 20 seconds.
     */
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(20*1000, 0, 1);
    private ProfileInput et_name;
    private ProfileInputEmail et_email;

    /**
     * Guards against a second submit while a request is in flight; only enableProgress and
     * disableProgress change it.
     */
    private boolean inProgress = false;

    /**
     * Disables the button and darkens it with a gray MULTIPLY filter; disableProgress undoes both,
     * restoring the look by clearing the filter.
     */
    private void enableProgress() {
        final TextView btnNext = (TextView) findViewById(R.id.btn_next);
        inProgress = true;
        btnNext.setEnabled(false);
        btnNext.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    private void disableProgress() {
        final TextView btnNext = (TextView) findViewById(R.id.btn_next);
        inProgress = false;
        btnNext.setEnabled(true);
        btnNext.getBackground().setColorFilter(null);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_find_idpw);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("회원정보");
        actionBar.setIcon(R.drawable.noicon);

        et_name = (ProfileInput) findViewById(R.id.et_name);
        et_email = (ProfileInputEmail) findViewById(R.id.et_email);
        // The email input type brings up an email keyboard layout.
        et_email.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Tapping the email field opens a picker over Join4Activity.emails; the chosen index is
        // looked up in that same array, so the dialog's item order must match it.
        et_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog listDialog = new ListDialog(FindIdPwActivity.this, Join4Activity.emails, new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        et_email.setDomainText(Join4Activity.emails[which]);
                    }
                });
                listDialog.setTitle("계정 선택");
                listDialog.show();
            }
        });

        et_name.setEditTextEnabled(true);
        et_email.setEditTextEnabled(true);

        final TextView btnNext = (TextView) findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while inProgress is true are ignored without any message.
                if (!inProgress) {
                    final String name = et_name.getText().toString();
                    final String email = et_email.getText().toString();

                    // Example: a one-letter name stops here with a toast and no request, and an
                    // empty email stops at the next check; only lengths are checked, not the
                    // email's format.
                    if (name.length() < 2) {
                        Util.Toast(getApplicationContext(), "이름을 2글자 이상 입력해주세요");
                        return;
                    } else if (email.length() == 0) {
                        Util.Toast(getApplicationContext(), "이메일 아이디를 입력해주세요");
                        return;
                    }

                    enableProgress();

                    StringRequest stringRequest = new StringRequest(Request.Method.POST,
                            "https://lumora.example/app/index.php/users/find_pass/", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Called first in both listeners so the button comes back whatever the
                            // outcome.
                            disableProgress();
                            Log.d("lumora", response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getBoolean throws if "reissued" is missing or not a boolean;
                                // that case, or a body that is not JSON, lands in the catch and
                                // shows the exception text.
                                boolean reissued = jsonObject.getBoolean("reissued");
                                if (reissued) {
                                    Util.Toast(getApplicationContext(),
                                            "회원님의 이메일로 임시 비밀번호가 발송되었습니다");
                                    finish();
                                } else {
                                    Util.Toast(getApplicationContext(), "존재하지 않는 회원정보입니다");
                                }
                            } catch (JSONException je) {
                                Util.Toast(getApplicationContext(),
                                        "실패하였습니다 (" + je.toString() + ")");
                                je.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            disableProgress();

                            // A null networkResponse means no HTTP reply arrived, for example
                            // after the 20-second timeout, so the connectivity message is shown; a
                            // 404 is reported as unknown member info and any other status is shown
                            // by its code.
                            if (error != null && error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 404) {
                                    Util.Toast(getApplicationContext(),
                                            "존재하지 않는 회원정보입니다 (404)");
                                } else {
                                    Util.Toast(getApplicationContext(),
                                            "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                                }
                            } else {
                                Util.Toast(getApplicationContext(),
                                        "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                            }
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("name", name);
                            params.put("email", email);
                            return params;
                        }
                    };

                    stringRequest.setRetryPolicy(retryPolicy);
                    VolleyQueue.add(getApplicationContext(), stringRequest, TAG);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public void onDestroy() {
        // Cancelling by TAG keeps Volley from delivering responses to the listeners of a destroyed
        // activity.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }
}

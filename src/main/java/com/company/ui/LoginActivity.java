/*
 * Signs a user in with two chained requests: a POST of id and password whose JSON reply says
 * whether login succeeded and carries a user token, then a GET of the profile with that token
 * whose sex field is stored through User.login before MainActivity is started. The button handler
 * checks both fields before calling the static login, and login calls getProfile only when the
 * server reports success. Both methods take a context, a request tag and an optional listener, so
 * they can be called without this screen's fields. Requests are tagged with TAG so onDestroy can
 * cancel whatever is still queued under it.
 */
package com.company.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Built from a fixed prefix and the runtime class's simple name; it serves as the Volley
     * request tag that onDestroy cancels by.
     */
    private final String TAG = "sampleapp_" + getClass().getSimpleName();

    private EditText et_id;
    private EditText et_pw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_id = (EditText)findViewById(R.id.et_id);
        et_pw = (EditText)findViewById(R.id.et_pw);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        ImageView btn_find_idpw = (ImageView) findViewById(R.id.btn_find_idpw);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = et_id.getText().toString();
                String pw = et_pw.getText().toString();
                // The id is checked before the password, so only one toast shows; for example
                // "abc" with any password shows the id message and sends nothing.
                if(id.length() < 4) {
                    Util.Toast(getApplicationContext(), "아이디를 4글자 이상 입력해주세요");
                }
                else if(pw.length() < 4) {
                    Util.Toast(getApplicationContext(), "비밀번호를 4글자 이상 입력해주세요");
                }
                else {
                    // On success both this screen and the intro screen held in
                    // IntroActivity.introActivity are finished, leaving MainActivity, which
                    // getProfile has already started; onFail leaves the form open for another try.
                    login(LoginActivity.this, id, pw,
                        new OnLoginCompleteListener() {
                            @Override
                            public void onSuccess() {
                                finish();
                                IntroActivity.introActivity.finish();
                            }

                            @Override
                            public void onFail() {

                            }
                        }, TAG);
                }
            }
        });

        btn_find_idpw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, FindIdPwActivity.class));
            }
        });
    }

    /**
     * Posts id and pw as form parameters through getParams; a JSON reply with logged_in true hands
     * the token to getProfile, while parse errors and network errors end in a toast and onFail.
     */
    public static void login(final Context context, final String id, final String pw, final OnLoginCompleteListener listener, final String tag) {
        VolleyQueue.add(context, new StringRequest(Request.Method.POST,
                "https://api.sampleapp.example/app/index.php/users/login/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Both keys are read before logged_in is tested, so a reply without
                            // user_token throws and goes to the catch even when logged_in is
                            // false.
                            boolean logged_in = json.getBoolean("logged_in");
                            String token = json.getString("user_token");
                            // A false value only shows the credentials toast; the listener is not
                            // called on this path.
                            if(logged_in) {
                                getProfile(context, id, token, listener, tag);
                            }
                            else {
                                Util.Toast(context, "아이디 또는 비밀번호를 확인해주세요");
                            }
                        } catch (JSONException e) {
                            Util.Toast(context, "실패하였습니다 (" + e.toString() + ")");
                            e.printStackTrace();
                            if(listener != null)
                                listener.onFail();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This check comes before any status code. An error mentioning "No
                        // authentication" is shown as a credential mismatch even without a
                        // network response.
                        if(error != null && error.getMessage() != null && error.getMessage().contains("No authentication")) {
                            Util.Toast(context, "아이디나 패스워드가 맞지 않습니다");
                        }
                        else if(error != null && error.networkResponse != null) {
                            // A 401 gets its own credentials message; other statuses show the
                            // code, e.g. "(500)". With no networkResponse, such as a timeout or no
                            // connection, the connectivity message is shown.
                            if(error.networkResponse.statusCode == 401)
                                Util.Toast(context, "아이디나 비밀번호가 맞지 않습니다");
                            else {
                                Util.Toast(context, "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
                        }
                        else{
                            Util.Toast(context, "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                        }
                        // Runs after whichever toast was chosen, so every error path ends with
                        // onFail.
                        if(listener != null)
                            listener.onFail();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("id", id);
                params.put("pw", pw);
                return params;
            }
        }, tag);
    }

    /**
     * The token is appended to the query string as given, with no encoding; a reply holding a
     * "user" object completes the login.
     */
    public static void getProfile(final Context context, final String id, final String token, final OnLoginCompleteListener listener, String tag) {
        VolleyQueue.add(context, new StringRequest(Request.Method.GET,
                "https://api.sampleapp.example/app/index.php/users/info/?user_token=" + token,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("sampleapp", response);
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject user = json.getJSONObject("user");
                            // Only the exact string "M" counts as male; any other value gives
                            // false, and a missing sex key throws JSONException.
                            boolean isMale = user.getString("sex").equals("M");
                            User.login(id, token, isMale);

                            // MainActivity is started from the given context before onSuccess, so
                            // a listener that finishes its screens does so after the new activity
                            // has been launched.
                            context.startActivity(new Intent(context, MainActivity.class));
                            if(listener != null)
                                listener.onSuccess();
                        } catch (JSONException e) {
                            Util.Toast(context, "실패하였습니다 (" + e.toString() + ")");
                            e.printStackTrace();
                            if(listener != null)
                                listener.onFail();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike login's handler there is no message check here; a 401 means the
                        // profile lookup itself was refused.
                        if(error != null && error.networkResponse != null) {
                            if(error.networkResponse.statusCode == 401)
                                Util.Toast(context, "개인정보 조회에 실패했습니다");
                            else {
                                Util.Toast(context, "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                            }
                        }
                        else{
                            Util.Toast(context, "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                        }
                        if(listener != null)
                            listener.onFail();
                    }
                }) {
        }, tag);
    }

    @Override
    public void onDestroy() {
        // Cancels the requests queued under this screen's TAG before the activity goes away.
        VolleyQueue.cancelAll(this, TAG);
        super.onDestroy();
    }

    /**
     * Callback for the two-step login: onSuccess after the profile is stored and MainActivity
     * started, onFail after any error toast.
     */
    public interface OnLoginCompleteListener {
        void onSuccess();
        void onFail();
    }
}

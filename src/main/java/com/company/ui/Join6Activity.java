/*
 * Final sign-up step. It takes a nickname written in Korean script, posts it with the profile
 * gathered on earlier screens, and then loads the user's profile through LoginActivity. In
 * onCreate it reads id, token, sex, area, email and birthday from the static join4 reference, so
 * Join4Activity must already have been created and still hold its views. When the update and the
 * profile load both succeed, it finishes both earlier screens, itself and the intro screen. If
 * only the profile load fails, it opens LoginActivity and finishes the sign-up screens. Server and
 * network errors become toast messages and leave this screen open.
 */
package com.company.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.ui.view.InputBtn;
import com.company.util.Util;
import com.company.util.VolleyQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Join6Activity extends Activity {
    private InputBtn et_nick;

    private String id;
    private String token;
    private String sex;
    private String area;
    private String email;
    private String birthday;
    private String filename;

    /**
     * Set by those activities in their own onCreate, so each holds the most recently created
     * instance. They are used here both as the data source and to close those screens when sign-up
     * ends.
     */
    public static Join4Activity join4;
    public static Join5Activity join5;

    private ArrayList<AsyncTask> uploadTasks;

    private final String TAG = "diosting_" + getClass().getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_6);

        uploadTasks = new ArrayList<AsyncTask>();
        et_nick = (InputBtn)findViewById(R.id.et_nick);

        id = join4.id;
        token = join4.token;
        // The server receives M when the field shows the male label and F for anything else,
        // including an empty field.
        sex = join4.et_sex.getText().toString().equals("남자")? "M":"F";
        area = join4.et_area.getText().toString();
        // Rebuilt from the two email fields the same way Join4Activity joined them for its
        // existence check.
        email = join4.et_email1.getText().toString() + "@" + join4.et_email2.getText().toString();
        birthday = join4.et_birthday.getText().toString();

        et_nick.editMode(true);
        et_nick.setOnUpdateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = et_nick.getText().toString();
                char[] cArray = nick.toCharArray();
                // Starts true, so an empty nickname passes this loop and is caught by the length
                // check below instead.
                boolean isKorean = true;
                for (int i = 0; i < cArray.length; i++) {
                    Log.d("NICK", "[" + i + "]" + cArray[i]);
                    int type = Character.getType(cArray[i]);
                    Log.d("NICK", type + "");
                    // Stops at the first char that is not OTHER_LETTER, rejecting the whole nick.
                    if (type != Character.OTHER_LETTER) {
                        isKorean = false;
                        break;
                    }
                }

                // The script check runs first, so a nickname containing a space, a digit or a
                // Latin letter gets the Korean-only message.
                if(!isKorean) {
                    Util.Toast(getApplicationContext(), "한글로 입력해주세요.");
                } else if(nick.length() == 0) {
                    Util.Toast(getApplicationContext(), "별명을 입력해주세요");
                } else {
                    logIn(nick);
                }
            }
        });
    }


    /**
     * Posts the profile update. Only a JSON body with updated set to true goes on to call
     * LoginActivity.getProfile with the same id and token, passing this activity's tag.
     */
    private void logIn(final String nick) {
        VolleyQueue.add(getApplicationContext(),
                new StringRequest(
                        Request.Method.POST,
                        "https://signup-host.example/app/index.php/users/update_preregister/",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("diosting", response);
                                try {
                                    JSONObject job = new JSONObject(response);
                                    boolean registered = job.getBoolean("updated");
                                    if(registered) {
                                        LoginActivity.getProfile(Join6Activity.this, id, token, new LoginActivity.OnLoginCompleteListener() {
                                            @Override
                                            public void onSuccess() {
                                                // Finishes both earlier sign-up screens, this one,
                                                // and the intro screen held in
                                                // IntroActivity.introActivity.
                                                join4.finish();
                                                join5.finish();
                                                finish();
                                                IntroActivity.introActivity.finish();
                                            }
                                            @Override
                                            public void onFail() {
                                                // Starts the login screen before the sign-up screens
                                                // finish, so the user lands on it. The intro screen
                                                // is not finished on this path.
                                                startActivity(new Intent(Join6Activity.this, LoginActivity.class));
                                                join4.finish();
                                                join5.finish();
                                                finish();
                                            }
                                        }, TAG);
                                    } else {
                                        Util.Toast(getApplicationContext(), "회원가입에 실패했습니다");
                                    }
                                } catch (JSONException e) {
                                    Util.Toast(getApplicationContext(), "실패하였습니다 ("+ e.toString()+")");
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(error != null && error.networkResponse != null) {
                                    if(error.networkResponse.statusCode == 401) {
                                        Util.Toast(getApplicationContext(), "회원가입에 실패했습니다 (401)");
                                    } else {
                                        // For statuses other than 401, the body is parsed as JSON,
                                        // and an error string containing nick means the nickname
                                        // was refused. The early return then skips both the
                                        // generic status message and the logging below. A body
                                        // that is not JSON, or that has no error field, falls
                                        // through to the status message.
                                        String errorString = new String(error.networkResponse.data);
                                        try {
                                            boolean hasError = new JSONObject(errorString).getString("error").contains("nick");
                                            if(hasError) {
                                                Util.Toast(getApplicationContext(), "해당 별명은 사용할 수 없습니다.");
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Util.Toast(getApplicationContext(), "실패하였습니다 (" + error.networkResponse.statusCode + ")");
                                    }
                                } else {
                                    Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                                }
                                // Logs the error and any raw response body after the message has
                                // been shown.
                                if(error != null) {
                                    error.printStackTrace();
                                    if(error.networkResponse != null) {
                                        Log.e("diosting", new String(error.networkResponse.data));
                                    }
                                }
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_token", token);
                        params.put("sex", sex);
                        params.put("area", area);
                        params.put("email", email);
                        params.put("birthday", birthday);
                        params.put("nick", nick);
                        if(filename != null) {
                            params.put("file", filename);
                        }
                        // log without the user token
                        Map<String, String> logged = new HashMap<String, String>(params);
                        // The token is removed from the copy only, so it is still sent in the
                        // request.
                        logged.remove("user_token");
                        Util.logMap(logged);
                        return params;
                    }
                },
                TAG
        );
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests under this tag, then cancels every listed upload task that is
        // not yet finished.
        VolleyQueue.cancelAll(this, TAG);
        for(int i=0;i<uploadTasks.size();i++) {
            AsyncTask task = uploadTasks.get(i);
            if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        super.onDestroy();
    }
}

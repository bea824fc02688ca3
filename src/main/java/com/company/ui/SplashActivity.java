/*
 * Shows the splash layout and, one second later, opens either the main screen or the intro screen
 * depending on the login flag stored for the user. When the user is logged in, it also posts the
 * user id to the server to fetch the approval state and stores the returned integer through
 * User.setState. Parse and network failures only show a toast. The timer does not wait for the
 * request, so the next screen can open before the state is stored. onDestroy cancels both the
 * tagged request and the pending timer message.
 */
package com.company.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.company.R;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;
import com.crashlytics.android.Crashlytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Built from the runtime class name and used both to tag the queued request and to cancel it
     * in onDestroy, so the two calls must keep using the same value.
     */
    private final String TAG = "appname_"+getClass().getSimpleName();
    /**
     * Read once in onCreate; both the screen chosen by the delayed message and whether the
     * approval request is sent depend on it.
     */
    private boolean logined;
    private boolean permissionDenied = false;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Crashlytics
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        Fabric.with(fabric);

        // Must be set before the handler fires, because handleMessage reads it to pick the target
        // screen.
        logined = User.isLogined(getApplicationContext());

        setContentView(R.layout.activity_splash);

        (handler = new Handler() {
            public void handleMessage(Message msg) {
                // When logined is true MainActivity opens, otherwise IntroActivity; finish() then
                // closes the splash so Back does not return to it.
                startActivity(new Intent(SplashActivity.this, logined?MainActivity.class:IntroActivity.class));
                finish();
            }
        }).sendEmptyMessageDelayed(0, 1000);

        // Users who are not logged in get only the timed jump and no approval request.
        if(!logined) return;

        //로그인 되어 있다면 유저의 승인상태를 받아온다.

        Response.Listener<String> listner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("appname", response);

                int state;

                try {
                    JSONObject rjson = new JSONObject(response);

                    // getInt throws JSONException when "state" is missing or not numeric; the
                    // catch then shows a toast and the stored state stays as it was.
                    state = rjson.getInt("state");
                    User.setState(state);
                } catch (JSONException e) {
                    Util.Toast(getApplicationContext(), "실패하였습니다 ("+e.toString()+")");
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, for example on a timeout or
                // with no connection, so that case gets the connectivity message; otherwise the
                // HTTP status code is shown.
                if(error != null && error.networkResponse != null) {
                    Util.Toast(getApplicationContext(), "실패하였습니다 ("+ error.networkResponse.statusCode+")");
                } else {
                    Util.Toast(getApplicationContext(), "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
                }
            }
        };

        StringRequest srq = new StringRequest(Request.Method.POST, "https://appname.example/app/index.php/users/check_approval/",
                listner,
                error)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the form-encoded POST body, so User.id is
                // read at send time, not when the request object is created.
                params.put("id", User.id);

                return params;
            }
        };

        // The tag lets onDestroy cancel this request if the screen closes before the reply
        // arrives.
        VolleyQueue.add(getApplicationContext(), srq, TAG);
    }

    private void requestPermission() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                permissionDenied = false;
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                permissionDenied = true;
            }
        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    @Override
    public void onDestroy() {
        // Cancel this screen's tagged requests and the pending next screen before teardown, while
        // the context is still valid.
        VolleyQueue.cancelAll(this, TAG);
        // Removes the what=0 message sent in onCreate, so closing the splash within the first
        // second does not later start another screen.
        handler.removeMessages(0);
        super.onDestroy();
    }
}

/*
 * Keeps a socket.io connection to the chat server while the service runs and turns incoming
 * "user:chat" events into a status-bar notification. onStartCommand connects asynchronously; on
 * failure the handler re-runs onStartCommand after five seconds, and on success the callback
 * stores the client, emits "user:auth" with User.id and, from that acknowledgement, emits
 * "user:join". The handler and sio_client are shared between the connect callback and onDestroy,
 * which cancels pending retries, nulls the handler so no new retry is posted, and disconnects the
 * client.
 */
package com.company;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.company.ui.SplashActivity;
import com.company.util.User;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {

    /**
     * The current connection; it is replaced on every successful connect and cleared on destroy.
     */
    private SocketIOClient sio_client;
    private NotificationManager mNotifyMgr;
    /**
     * Created along with the service, which Android builds on the main thread, so its runnables
     * run on the main looper; onDestroy sets it to null, and the retry path checks for that before
     * posting.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached once here; setNotification relies on it being set before any chat event can
        // arrive.
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A new request and a new connection are built on every start and on every retry, all to
        // the "/manager" namespace.
        SocketIORequest request =
                new SocketIORequest("http://lumora.example:3000", "/manager");

        // connect returns at once and the rest happens in the callback, so onStartCommand returns
        // START_STICKY before the connection exists.
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request,
                new ConnectCallback() {
                    @Override
                    public void onConnectCompleted(Exception ex, SocketIOClient client) {
                        if (ex != null) {
                            ex.printStackTrace();
                            // the server could not be reached: tried again while the service runs
                            if (handler != null) handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-enters the whole start path with the original arguments,
                                    // so a failed connection is retried every 5000 ms until one
                                    // succeeds or the service is destroyed.
                                    onStartCommand(intent, flags, startId);
                                }
                            }, 5000);
                        } else {
                            try {
                                // socket.io event arguments travel as a JSON array; here it holds
                                // a single object, for example [{"id": User.id}].
                                JSONArray param_arr = new JSONArray();

                                JSONObject auth_param = new JSONObject();
                                auth_param.put("id", User.id);
                                param_arr.put(auth_param);
                                // a service started again keeps only its newest connection
                                if (sio_client != null) sio_client.disconnect();
                                sio_client = client;

                                // The join step happens only inside this acknowledgement, after
                                // the server has answered the auth event.
                                client.emit("user:auth",
                                        param_arr, new Acknowledge() {
                                            @Override
                                            public void acknowledge(JSONArray arguments) {
                                                Log.v("auth/ack", arguments.toString());
                                                try {
                                                    // join the room named by the idx in the second ack argument
                                                    if (arguments.length() >= 2) {
                                                        // Example: an ack of [x, {"idx": 7}] sends
                                                        // "user:join" with [{"idx": 7}]; if the second
                                                        // element is not an object or lacks "idx", the
                                                        // JSONException is caught and no join is sent.
                                                        int thisIdx = arguments.getJSONObject(1).getInt("idx");
                                                        JSONArray params = new JSONArray();
                                                        JSONObject newParam = new JSONObject();
                                                        newParam.put("idx", thisIdx);
                                                        params.put(newParam);
                                                        client.emit("user:join", params);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                Log.v("Service_SocketIO", param_arr.toString());
                            } catch (JSONException jsone) {
                                jsone.printStackTrace();
                            }
                            // These handlers are registered outside the try block, so they are
                            // attached even when building the auth payload fails.
                            client.on("user:chat", new EventCallback() {
                                @Override
                                public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                                    Log.v("Service_user:chat", "args: " + argument.toString());
                                    try {
                                        // Only the first argument is read: [{"message": "hi"}]
                                        // posts "hi", while an empty array or an object without
                                        // "message" is only logged.
                                        if (argument.length() > 0 && argument.getJSONObject(0).has("message")) {
                                            String newMessageStr = argument.getJSONObject(0).getString("message");
                                            setNotification(newMessageStr);
                                        } else {
                                            Log.v("Service_user:chat", "no message");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            client.on("user:leave", new EventCallback() {
                                @Override
                                public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                                    Log.v("Service_user:leave", "args: " + argument.toString());
                                }
                            });
                        }
                    }
                });
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and reconnects.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("MessageService", "Bind");
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("MessageService", "Unbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("MessageService", "Rebind");
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        Log.v("MessageService", "Destroy");
        super.onDestroy();
        // Removing pending retries and then clearing handler stops a connect failure that arrives
        // later from posting a new one.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // disconnect is only called on a client that still reports a live connection.
        if (sio_client != null && sio_client.isConnected()) {
            sio_client.disconnect();
            sio_client = null;
        }
    }

    /**
     * Posts or updates the single chat notification with content as its text; tapping it opens
     * SplashActivity and dismisses the notification.
     */
    private void setNotification(String content) {
        // Build Notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setContentTitle("Lumora")
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Set Future Intent
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every message
        // instead of creating a new one each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Call Notification
        int mNotificationId = 202;
        // The fixed id 202 makes each new message replace the previous notification rather than
        // stack beside it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}

package com.company;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import android.support.v4.view.ViewPager;

import com.company.ui.ImagePickerActivity;
import com.company.ui.MainActivity;
import com.company.ui.SplashActivity;

import com.android.volley.RequestQueue;
import com.company.util.User;
import com.company.util.VolleyQueue;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers that talk to the running stub server (stubs/start.sh) and its database. */
public final class Stub {
    public static final String PW = "pass1234";
    private static final Random random = new Random();

    /** While set, no host but 127.0.0.1 can be reached over http, as when the network is down; refused counts those attempts. */
    public static volatile boolean offline;
    public static final AtomicInteger refused = new AtomicInteger();

    // Plain http to the app's server (port 80) leads nowhere, as on a network that drops it; the
    // tests' own calls to 127.0.0.1 and the chat's port stay direct.
    static {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                if (!"http".equals(uri.getScheme()) || "127.0.0.1".equals(uri.getHost()) || !offline && uri.getPort() != -1)
                    return direct.select(uri);
                if (offline) refused.incrementAndGet();
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
    }

    public static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36) + random.nextInt(100);
    }

    public static String newHp() {
        return String.format("010%08d", random.nextInt(100000000));
    }

    public static String hangul(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append((char) (0xAC00 + random.nextInt(11172)));
        return s.toString();
    }

    /** A form post to the stub's API. */
    public static JSONObject post(String route, String... pairs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/app/index.php/" + route).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /**
     * Each test is a new app process, but the JVM keeps the app's static request queue and the
     * sockets' server thread: they are made anew, as in a new process (what was pending died with
     * the last test's main looper, and its sockets with its process).
     */
    public static void newProcess() {
        AsyncServer.getDefault().stop();
        try {
            Field queue = VolleyQueue.class.getDeclaredField("mQueue");
            queue.setAccessible(true);
            if (queue.get(null) != null) ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as the launcher does and lets the splash screen's second pass. */
    public static SplashActivity launch() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /** Takes the next started activity, checks its class and runs it with its intent; the controller drives its lifecycle. */
    public static <T extends Activity> ActivityController<T> followed(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    public static <T extends Activity> T follow(Class<T> expected) {
        return followed(expected).get();
    }

    /** Logs the member in and starts the app, which opens the main screen. */
    public static ActivityController<MainActivity> mainScreen(String id) throws Exception {
        logIn(id);
        launch();
        return followed(MainActivity.class);
    }

    public static MainActivity main(String id) throws Exception {
        return mainScreen(id).get();
    }

    /** The fragment of the main screen's page. */
    @SuppressWarnings("unchecked")
    public static <T> T page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        return (T) ((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** Taps the button and waits for the toast it shows at once or after the server's reply. */
    public static void refused(Activity a, int button, String message) {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A counsellor (an admin of the stub) on the chat through its own socket.io client, joined to the room. */
    public static SocketIOClient counsellor(String id, int room) throws Exception {
        sql("UPDATE users SET admin = 1 WHERE id = ?", id);
        CompletableFuture<SocketIOClient> joined = new CompletableFuture<>();
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), new SocketIORequest("http://chat.example:3000", "/manager"), (ex, client) -> {
            try {
                if (ex != null) throw ex;
                client.emit("user:auth", new JSONArray().put(new JSONObject().put("id", id)), ack -> {
                    try {
                        client.emit("user:join", new JSONArray().put(new JSONObject().put("idx", room)));
                        joined.complete(client);
                    } catch (JSONException e) {
                        joined.completeExceptionally(e);
                    }
                });
            } catch (Exception e) {
                joined.completeExceptionally(e);
            }
        });
        return joined.get(10, TimeUnit.SECONDS);
    }

    public static void say(SocketIOClient client, String message) throws JSONException {
        client.emit("user:chat", new JSONArray().put(new JSONObject().put("message", message)), ack -> { });
    }

    /** The member lets the app use the camera and the storage. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Picks "album" in the picker and hands back a picture file, as the gallery app would. */
    public static void pickFromAlbum(ImagePickerActivity picker, String picture) throws Exception {
        picker.findViewById(R.id.tv_album).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File gallery = File.createTempFile("gallery", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        Files.copy(Paths.get("src/main/res/drawable", picture), gallery.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
    }

    /** Registers a member through the stub's sign-up calls; returns the id. */
    public static String register(String sex, int state) throws Exception {
        String id = unique("m");
        String token = post("users/preregister/", "id", id, "pw", PW, "name", "홍길동", "hp", newHp()).getString("user_token");
        post("users/update_preregister/", "user_token", token, "sex", sex, "area", "서울시 강남구",
                "email", id + "@naver.com", "birthday", "1990/01/05", "nick", hangul(8));
        sql("UPDATE users SET state = ? WHERE id = ?", state, id);
        return id;
    }

    /** Logs the member in as the app stores a session (User.login), without the login screen. */
    public static String logIn(String id) throws Exception {
        String token = post("users/login/", "id", id, "pw", PW).getString("user_token");
        User.isLogined(RuntimeEnvironment.getApplication());
        User.login(id, token, "M".equals(value("SELECT sex FROM users WHERE id = ?", id)));
        User.setState(Integer.parseInt(value("SELECT state FROM users WHERE id = ?", id)));
        return token;
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1/diosting?useSSL=false&characterEncoding=UTF-8", "DB_USER", "DB_PASSWORD");
    }

    public static void sql(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            st.execute();
        }
    }

    public static String value(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The last word of the newest server log line that starts with prefix, e.g. "phone code 010...". */
    public static String logged(String prefix) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/run/server.log"));
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).startsWith(prefix)) return lines.get(i).substring(lines.get(i).lastIndexOf(' ') + 1);
        throw new AssertionError("not logged: " + prefix);
    }

    /** Whether the view shows whole within the page once layout has run. */
    public static boolean onPage(View page, View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] p = new int[2], v = new int[2];
        page.getLocationInWindow(p);
        view.getLocationInWindow(v);
        return view.isShown() && view.getHeight() > 0 && v[1] >= p[1] && v[1] + view.getHeight() <= p[1] + page.getHeight();
    }

    /** Runs the main looper, its clock with real time, until the condition holds (replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

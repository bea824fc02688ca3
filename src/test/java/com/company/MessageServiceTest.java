/*
 * Drives MessageService against the stub server, with one registered member logged in and another,
 * made admin, acting as counsellor in that member's room through its own socket.io client. The
 * first test leaves and re-enters the main screen's second page and checks the start, the
 * notification and the stop. The second starts the service while http is refused, then checks that
 * it joins once the network is back and that a second start keeps only one connection.
 */
package com.company;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.company.ui.MainActivity;
import com.company.ui.SplashActivity;
import com.company.util.User;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** J16 the background notice while the message page is left. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    @Test
    public void leavingThePageStartsTheServiceWhichNotifiesCounsellorMessagesAndComingBackStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String id = Stub.register("F", User.STATE_ADMISSION);
        // The chat room's number is the member's own idx row in users.
        int room = Integer.parseInt(Stub.value("SELECT idx FROM users WHERE id = ?", id));
        ActivityController<MainActivity> main = Stub.mainScreen(id);
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);

        // Robolectric only records a service start, so the recorded intent is used below to build
        // and run the service.
        main.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        SocketIOClient counsellor = Stub.counsellor(Stub.register("M", User.STATE_ADMISSION), room);
        AtomicBoolean serviceJoined = new AtomicBoolean();
        // The service's join, seen by the counsellor as user:join, tells the test the service is
        // connected.
        counsellor.on("user:join", (args, ack) -> serviceJoined.set(true));
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        Stub.waitFor(serviceJoined::get);

        Stub.say(counsellor, "답변이 도착했어요");
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Stub.waitFor(() -> notices.size() == 1);
        Notification notice = notices.getNotification(202);
        assertEquals("Lumora", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("답변이 도착했어요", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_logo_small, notice.getSmallIcon().getResId());
        assertEquals(SplashActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        main.resume();
        // Returning must ask for a stop; the service is then destroyed by hand, as the stop is
        // only recorded.
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        counsellor.disconnect();
    }

    @After
    public void online() {
        // Resets the refusal switch after every test, so one that fails while offline doesn't cut
        // later tests off.
        Stub.offline = false;
    }

    @Test
    public void aServiceStartedOfflineConnectsWhenTheServerAnswersAndAStartAgainKeepsOneConnection() throws Exception {
        // The app is not launched here, so the static request queue and socket server left by
        // earlier tests are reset.
        Stub.newProcess();
        String id = Stub.register("M", User.STATE_ADMISSION);
        Stub.logIn(id);
        SocketIOClient counsellor = Stub.counsellor(Stub.register("F", User.STATE_ADMISSION), Integer.parseInt(Stub.value("SELECT idx FROM users WHERE id = ?", id)));
        AtomicInteger joins = new AtomicInteger(), leaves = new AtomicInteger();
        counsellor.on("user:join", (args, ack) -> joins.incrementAndGet());
        counsellor.on("user:leave", (args, ack) -> leaves.incrementAndGet());

        Stub.offline = true;
        int refused = Stub.refused.get();
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        // A rise in the refusal count shows the service tried to reach the server while it was
        // unreachable.
        Stub.waitFor(() -> Stub.refused.get() > refused);
        Stub.offline = false;
        Stub.waitFor(() -> {
            // Advances the main looper's clock a second on each poll, so any delayed retry posted
            // there comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return joins.get() == 1;
        });

        service.startCommand(0, 2);
        // The second start must drop the first connection (one leave) and join again (a second
        // join).
        Stub.waitFor(() -> joins.get() == 2 && leaves.get() == 1);
        service.destroy();
        // Destroying the service closes its remaining connection, seen as the second leave.
        Stub.waitFor(() -> leaves.get() == 2);
        counsellor.disconnect();
    }
}

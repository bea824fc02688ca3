/*
 * Robolectric tests of the launch path: the splash screen's delay and its choice between intro and
 * main, and the intro's two buttons. A final smoke test starts every screen and every pager page
 * once. Time is advanced on the main looper instead of waited out. Each next screen is checked
 * through the started-activity queue or through Stub.follow. The smoke test stores a login first,
 * so screens that read the session find one.
 */
package com.company.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.company.R;
import com.company.Stub;
import com.company.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** J1 splash, J2 intro, and every screen of the manifest inflating. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsFabricAndOpensIntroAfterASecondWhenNobodyIsLoggedIn() {
        Robolectric.setupActivity(SplashActivity.class);
        // With 900 ms idled no activity has started; 100 ms more reaches one second and the intro
        // opens. This pins the delay between those two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Stub.follow(IntroActivity.class);
        // The first log line under the "Fabric" tag must record that crash reporting was started
        // in debuggable mode.
        assertEquals("started com.crashlytics.android.Crashlytics (debuggable)", ShadowLog.getLogsForTag("Fabric").get(0).msg);
    }

    @Test
    public void splashOpensMainForAStoredSessionAndStoresTheApprovalState() throws Exception {
        // The member is admitted on the server while the local state is set to waiting. The saved
        // state changing to 1 can therefore only come from the splash reading the server.
        Stub.logIn(Stub.register("M", User.STATE_ADMISSION));
        User.setState(User.STATE_WAITING);
        Stub.launch();
        // With a stored session the splash opens main directly and skips the intro.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Stub.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getInt("state", 0) == 1);
    }

    @Test
    public void introOpensLoginAndSignUp() {
        Stub.launch();
        IntroActivity intro = Stub.follow(IntroActivity.class);
        // The intro stores itself in a static field, which other screens use to close it.
        assertEquals(intro, IntroActivity.introActivity);
        intro.findViewById(R.id.btn_login).performClick();
        Stub.follow(LoginActivity.class);
        intro.findViewById(R.id.btn_join).performClick();
        Stub.follow(Join1Activity.class);
    }

    @Test
    public void everyScreenAndPageInflates() throws Exception {
        Stub.newProcess();
        // A logged-in admitted member is set up before any screen starts, since main and its pages
        // load that member's data.
        Stub.logIn(Stub.register("F", User.STATE_ADMISSION));
        Robolectric.setupActivity(IntroActivity.class);
        Robolectric.setupActivity(LoginActivity.class);
        Robolectric.setupActivity(FindIdPwActivity.class);
        Robolectric.setupActivity(Join1Activity.class);
        Robolectric.setupActivity(Join2Activity.class);
        Robolectric.setupActivity(Join3Activity.class);
        Robolectric.setupActivity(Join4Activity.class);
        Robolectric.setupActivity(Join5Activity.class);
        Robolectric.setupActivity(Join6Activity.class);
        Robolectric.setupActivity(ImagePickerActivity.class);
        // The image picker is started twice, with and without the show_tv_viewer extra, so both
        // branches of that flag are run.
        Robolectric.buildActivity(ImagePickerActivity.class, new Intent().putExtra("show_tv_viewer", true)).setup();
        Robolectric.setupActivity(ViewerActivity.class);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.pager);
        // Each page is made current without smooth scrolling, and the looper is idled so its
        // fragment creates its view before the check.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(i).getView());
        }
        // opened from the chat, once the app's request queue runs
        Robolectric.buildActivity(ImageViewActivity.class, new Intent().putExtra("imgUrl", "http://chat.example/member/none.jpg")).setup();
    }
}

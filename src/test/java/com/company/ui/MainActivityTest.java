/*
 * Robolectric tests of the main screen's four-page pager and its tab row. They also cover the
 * approval polling shown on the guide page and how the back key handles open panels. The start
 * helper grants permissions, registers a waiting member and opens main for it through Stub.main.
 * It keeps the id in a field so a test can later change that member's row. Page fragments come
 * from Stub.page, and images are compared by the drawable resource they were created from.
 * Time-driven behaviour is advanced by idling the main looper for set durations.
 */
package com.company.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.company.R;
import com.company.Stub;
import com.company.ui.fragment.MessageFragment;
import com.company.ui.fragment.MyProfileFragment;
import com.company.ui.fragment.SettingFragment;
import com.company.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J11 the main screen and J12 the guide page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String id;

    /**
     * Permissions are granted before the screen opens. Without them the screen raises the denial
     * toast that deniedPermissionShowsTheToast expects.
     */
    private MainActivity start() throws Exception {
        Stub.grantPermissions();
        id = Stub.register("F", User.STATE_WAITING);
        return Stub.main(id);
    }

    @Test
    public void tabsAndSwipesSwitchPageAndTitle() throws Exception {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.pager);
        LinearLayout tabs = main.findViewById(R.id.layout_tab);
        // Four tabs match the four pager pages, and tab 2 carries the guide selector icon.
        assertEquals(4, tabs.getChildCount());
        assertEquals("내프로필", main.getSupportActionBar().getTitle());
        assertEquals(R.drawable.ic_guide_selector, shadowOf(((ImageView) ((LinearLayout) tabs.getChildAt(2)).getChildAt(0)).getDrawable()).getCreatedFromResId());

        // Both directions are checked: a tab click moves the pager, and a pager move selects the
        // matching tab. The action bar title follows the page each time.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("이용안내", main.getSupportActionBar().getTitle());
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(0).isSelected());
        pager.setCurrentItem(3);
        assertEquals("환경설정", main.getSupportActionBar().getTitle());
        assertTrue(tabs.getChildAt(3).isSelected() && !tabs.getChildAt(2).isSelected());
        // No toast at all means the granted permissions raised no denial message.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deniedPermissionShowsTheToast() throws Exception {
        // grantPermissions is not called here, so the camera permission is denied and the toast
        // names it.
        Stub.main(Stub.register("M", User.STATE_WAITING));
        assertEquals("뭘거절한거냐: Permission Denied" + Manifest.permission.CAMERA, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void approvalIsPolledEveryThreeSecondsAndTheGuideFollowsIt() throws Exception {
        MainActivity main = start();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 is made current first so that its fragment has a view to read the guide image
        // from.
        ImageView guide = ((android.support.v4.app.Fragment) Stub.page(main, 2)).getView().findViewById(R.id.im_admission);
        assertEquals(R.drawable.user_waiting, shadowOf(guide.getDrawable()).getCreatedFromResId());
        // Each row pairs a state value with the guide drawable expected for it. The loop applies
        // them in order and ends on refuse.
        int[][] states = {{User.STATE_ADMISSION, R.drawable.user_addmission}, {User.STATE_REFUSE, R.drawable.user_refuse}};
        for (int[] state : states) {
            Stub.sql("UPDATE users SET state = ? WHERE id = ?", state[0], id);
            // Idling three seconds fires one poll. The new state arrives asynchronously, so it is
            // awaited in User.state, then a further 100 ms idle lets the image update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Stub.waitFor(() -> User.state == state[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(state[1], shadowOf(guide.getDrawable()).getCreatedFromResId());
        }
        // The last polled state must also be saved in the "user" preferences. The default of -1
        // makes a missing key fail the check.
        assertEquals(User.STATE_REFUSE, RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getInt("state", -1));
    }

    @Test
    public void backClosesTheCurrentPagesOpenPanelFirst() throws Exception {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.pager);
        MyProfileFragment profile = Stub.page(main, 0);
        // Back closes panels innermost first: with both phone panels open, hp2 closes on the first
        // press and hp1 on the second.
        profile.layout_hp1.setVisibility(View.VISIBLE);
        profile.layout_hp2.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, profile.layout_hp2.getVisibility());
        assertEquals(View.VISIBLE, profile.layout_hp1.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, profile.layout_hp1.getVisibility());

        pager.setCurrentItem(1);
        MessageFragment message = Stub.page(main, 1);
        message.layout_emo.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, message.layout_emo.getVisibility());

        pager.setCurrentItem(3);
        SettingFragment setting = Stub.page(main, 3);
        // On the settings page back closes change-password, then board-read, then board-list,
        // whatever order they were opened in.
        setting.layout_change_pw.setVisibility(View.VISIBLE);
        setting.layout_board_list.setVisibility(View.VISIBLE);
        setting.layout_board_read.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, setting.layout_change_pw.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, setting.layout_board_read.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, setting.layout_board_list.getVisibility());
        // Only when no panel on the current page is open does back finish the screen.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backStillClosesThePanelAfterTheScreenIsRecreated() throws Exception {
        Stub.grantPermissions();
        // recreate rebuilds the activity, so the panel is looked up on the new instance to check
        // that back still reaches the fragment.
        MainActivity main = Stub.mainScreen(Stub.register("F", User.STATE_WAITING)).recreate().get();
        View hp1 = main.findViewById(R.id.layout_hp1);
        hp1.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, hp1.getVisibility());
        assertFalse(main.isFinishing());
    }
}

/*
 * Drives the setting page, the fourth item of the main activity's pager, under Robolectric by
 * tapping rows of its two setting lists and checking what each tap does: the board panels it
 * opens, the password form's refusals, the push switch, toasts, the invitation intent, and the
 * session clear on withdrawal or logout. Every test calls open() first, which sets id, main and
 * root. The helpers tap, text and covers all read root, so they work only after open().
 */
package com.company.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.company.R;
import com.company.Stub;
import com.company.ui.IntroActivity;
import com.company.ui.MainActivity;
import com.company.ui.view.ProfileInput;
import com.company.util.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J17 the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * These fields are replaced on each call to open(), so the loop in the withdrawal test works
     * on a fresh member and activity in each pass.
     */
    private String id;
    private MainActivity main;
    private View root;

    /**
     * Grants permissions, registers a member with STATE_ADMISSION, starts the main activity for
     * that id and moves the pager to item 3. Only then does it read that page's fragment view into
     * root.
     */
    private void open() throws Exception {
        Stub.grantPermissions();
        id = Stub.register("M", User.STATE_ADMISSION);
        main = Stub.main(id);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        root = ((SettingFragment) Stub.page(main, 3)).getView();
    }

    /** A tap on the row, as its touch listener takes it. */
    private void tap(int list, int position) {
        ListView lv = root.findViewById(list);
        // Builds a fresh row from the adapter for the position instead of using an on-screen
        // child, so the row's own listener receives the events.
        View row = lv.getAdapter().getView(position, null, lv);
        // A down then an up at (1, 1) with zero times; the pair makes a complete tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String text(int view) {
        return ((TextView) root.findViewById(view)).getText().toString();
    }

    /** The panel, once open, covers the whole page. */
    private void covers(int panel) {
        // Runs the main looper's pending tasks so the panel's opening and layout are done before
        // its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = root.findViewById(panel);
        assertEquals(View.VISIBLE, view.getVisibility());
        // A top of 0 and the root's height together mean the panel fills the page from its top
        // edge.
        assertEquals(0, view.getTop());
        assertEquals(root.getHeight(), view.getHeight());
    }

    @Test
    public void everyRowShowsWholeAndTheLastCanBeScrolledIntoThePage() throws Exception {
        open();
        // Lets layout finish so the children and their heights exist.
        shadowOf(Looper.getMainLooper()).idle();
        for (int list : new int[] {R.id.lv_default, R.id.lv_private}) {
            ListView lv = root.findViewById(list);
            // Every adapter row is a laid-out child, so each list is tall enough for all its rows.
            assertEquals(lv.getAdapter().getCount(), lv.getChildCount());
            // Each row keeps the fixed height from item_setting's layout params, checked on the
            // first row.
            assertEquals(LayoutInflater.from(main).inflate(R.layout.item_setting, lv, false).getLayoutParams().height, lv.getChildAt(0).getHeight());
            // The last child ends exactly at the list's bottom, so the list is sized to its rows
            // with none cut off.
            assertEquals(lv.getHeight(), lv.getChildAt(lv.getChildCount() - 1).getBottom());
        }
        ListView lv = root.findViewById(R.id.lv_private);
        // Child 5 is the logout row, which the last test taps.
        View logout = lv.getChildAt(5);
        assertFalse(Stub.onPage(root, logout));
        // With immediate set to true, the request has to scroll an ancestor until the row is on
        // the page.
        logout.requestRectangleOnScreen(new Rect(0, 0, logout.getWidth(), logout.getHeight()), true);
        assertTrue(Stub.onPage(root, logout));
    }

    @Test
    public void noticeAndDiaryListTheirPostsAndOpenOne() throws Exception {
        // A unique subject lets row 0 of the notice list be matched to this insert.
        String subject = "공지 " + Stub.unique("n");
        // The content is HTML; the read panel is expected to show its text without tags, which is
        // checked further down.
        Stub.sql("INSERT INTO boards (board, nick, subject, content) VALUES ('notice', '운영자', ?, '<p>점검 <b>안내</b></p>')", subject);
        Stub.sql("INSERT INTO boards (board, nick, subject, content) VALUES ('diary', '운영자', '오늘의 일기', '<p>맑음</p>')");
        open();
        ListView board = root.findViewById(R.id.lv_board);
        // Default row 2 opens the list panel in the diary category, and row 1 below opens it for
        // notices.
        tap(R.id.lv_default, 2);
        covers(R.id.layout_board_list);
        assertEquals("다이어리", text(R.id.tv_list_category));
        // Posts load asynchronously, so the test polls until the adapter has any.
        Stub.waitFor(() -> board.getAdapter().getCount() > 0);
        root.findViewById(R.id.btn_write).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.layout_board_list).getVisibility());

        tap(R.id.lv_default, 1);
        assertEquals("공지사항", text(R.id.tv_list_category));
        Stub.waitFor(() -> board.getAdapter().getCount() > 0);
        assertEquals(subject, ((TextView) board.getAdapter().getView(0, null, board).findViewById(R.id.tv_title)).getText().toString());
        // A click on position 0 with a null view opens the first post in the read panel.
        board.performItemClick(null, 0, 0);
        covers(R.id.layout_board_read);
        assertEquals(subject, text(R.id.tv_read_title));
        Stub.waitFor(() -> text(R.id.tv_read_content).trim().equals("점검 안내"));
        // btn_list hides only the read panel; the back press after it hides the list panel too.
        root.findViewById(R.id.btn_list).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.layout_board_read).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.layout_board_list).getVisibility());
    }

    @Test
    public void passwordChangeKeepsItsRulesAndChangesTheStoredPassword() throws Exception {
        open();
        // Private row 0 opens the password form.
        tap(R.id.lv_private, 0);
        covers(R.id.layout_change_pw);
        ProfileInput old = root.findViewById(R.id.et_pw_org), new1 = root.findViewById(R.id.et_pw_new1), new2 = root.findViewById(R.id.et_pw_new2);
        // The refusals follow the form's order of checks. "abc" has 3 characters, so it fails the
        // 4-character minimum for the old password, then for the new one, and then the two new
        // entries differ.
        old.setText("abc");
        Stub.refused(main, R.id.btn_change_pw, "기존 비밀번호를 4글자 이상 입력해주세요");
        old.setText("wrongpw");
        new1.setText("abc");
        Stub.refused(main, R.id.btn_change_pw, "새로운 비밀번호를 4글자 이상 입력해주세요");
        new1.setText("newpass1");
        new2.setText("newpass2");
        Stub.refused(main, R.id.btn_change_pw, "비밀번호확인이 일치하지 않습니다");
        new2.setText("newpass1");
        // Every local rule now passes, so this refusal comes from the stored password not
        // matching.
        Stub.refused(main, R.id.btn_change_pw, "기존 비밀번호가 일치하지 않습니다");

        old.setText(Stub.PW);
        // The same helper presses the button and checks the toast; here the toast is the success
        // message.
        Stub.refused(main, R.id.btn_change_pw, "비밀번호가 변경되었습니다");
        assertEquals(View.GONE, root.findViewById(R.id.layout_change_pw).getVisibility());
        // The concatenation checks that all three fields were cleared.
        assertEquals("", old.getText().toString() + new1.getText() + new2.getText());
        // Logging in through users/login/ with the new password shows the change was stored, not
        // only accepted by the form.
        assertTrue(Stub.post("users/login/", "id", id, "pw", "newpass1").getBoolean("logged_in"));
    }

    @Test
    public void pushTogglesAndVersionAndQuestionsShowTheirToast() throws Exception {
        open();
        ListView lv = root.findViewById(R.id.lv_private);
        // Private row 1 is the push switch. Each tap flips its label, ON then OFF, read from a
        // fresh row so the adapter's current state is what gets checked.
        tap(R.id.lv_private, 1);
        assertEquals("ON", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_setting_switch)).getText());
        tap(R.id.lv_private, 1);
        assertEquals("OFF", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_setting_switch)).getText());
        // Default row 0 and private row 2 show the same toast; the reset between them makes the
        // second assertion prove its own toast.
        tap(R.id.lv_default, 0);
        assertEquals("만드는 중입니다. 기다려주세요. ^^:", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(R.id.lv_private, 2);
        assertEquals("만드는 중입니다. 기다려주세요. ^^:", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteNeedsTheMessengerAndSendsTheLinkThroughIt() throws Exception {
        open();
        tap(R.id.lv_private, 3);
        // With no activity able to take the share, the tap shows a toast and starts nothing.
        assertEquals("카카오톡이 설치되어있지 않습니다", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Registers an activity for ACTION_SEND with the kakaolink scheme in the shadow package
        // manager, so the second tap finds a handler.
        ComponentName messenger = new ComponentName("messenger.example", "messenger.example.SendActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("kakaolink");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, filter);
        tap(R.id.lv_private, 3);
        // The started intent's data is the link. Its query holds the message, url, app id, version
        // and a JSON metainfo whose first entry has the install url.
        Uri link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals("오늘의 소개팅", link.getQueryParameter("msg"));
        assertEquals("http://sampleapp.example/", link.getQueryParameter("url"));
        assertEquals("com.company", link.getQueryParameter("appid"));
        assertEquals("1.0", link.getQueryParameter("appver"));
        assertEquals("market://details?id=com.sampleapp", new JSONObject(link.getQueryParameter("metainfo"))
                .getJSONArray("metainfo").getJSONObject(0).getString("installurl"));
    }

    @Test
    public void withdrawalAndLogoutClearTheSessionAndOpenIntro() throws Exception {
        // Withdrawal (row 4) and logout (row 5) share the checks; open() registers a new member
        // each pass because the first pass ends the session.
        for (int row : new int[] {4, 5}) {
            open();
            // The reset makes a null toast on the logout pass mean that logout shows none.
            ShadowToast.reset();
            tap(R.id.lv_private, row);
            assertEquals(row == 4 ? "회원탈퇴가 되었습니다." : null, ShadowToast.getTextOfLatestToast());
            // Both rows must start IntroActivity, finish main, clear User.id and empty the "user"
            // preferences.
            Stub.follow(IntroActivity.class);
            assertTrue(main.isFinishing());
            assertNull(User.id);
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getAll().isEmpty());
        }
    }
}

/*
 * Robolectric tests of the login screen and the find-password screen, driving the real activities
 * by clicks and typed text against members that Stub.register creates. The open helper walks from
 * launch through the intro's login button, so each login flow starts where a user would. The type
 * helper fills both fields and presses login in one step. Asynchronous results are awaited through
 * Stub.waitFor, on a finishing flag or on the latest toast, before asserting. Stored state is then
 * checked in User's static fields and in the "user" shared preferences.
 */
package com.company.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.company.R;
import com.company.Stub;
import com.company.ui.view.ProfileInput;
import com.company.ui.view.ProfileInputEmail;
import com.company.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
/** J3 login and J4 find password. */
public class LoginTest {
    /**
     * Reaches the login screen the way a user does: launch, then the intro's login button, with
     * Stub.follow naming the screen expected after each step.
     */
    private LoginActivity open() {
        Stub.launch();
        Stub.follow(IntroActivity.class).findViewById(R.id.btn_login).performClick();
        return Stub.follow(LoginActivity.class);
    }

    private void type(LoginActivity login, String id, String pw) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pw)).setText(pw);
        // Login is pressed only after both setText calls, so each call checks the pair of values
        // exactly as typed.
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginOpensMainStoresSessionAndClosesLoginAndIntro() throws Exception {
        String id = Stub.register("F", 0);
        LoginActivity login = open();
        type(login, id, Stub.PW);
        // A successful login finishes only once the server reply arrives, so the test waits for
        // that before following to the main screen.
        Stub.waitFor(login::isFinishing);
        Stub.follow(MainActivity.class);
        // The intro is reachable through a static field, which lets a login on another screen
        // close it.
        assertTrue(IntroActivity.introActivity.isFinishing());
        assertEquals(id, User.id);
        assertFalse(User.male);
        // The token saved in preferences must equal the one the users table holds for this member.
        assertEquals(Stub.value("SELECT token FROM users WHERE id = ?", id),
                RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getString("token", null));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception {
        String id = Stub.register("M", 0);
        LoginActivity login = open();
        type(login, id, "wrongpw");
        // Waits for the refusal toast instead of asserting at once, because a wrong password is
        // rejected by the server reply, not by the local checks.
        Stub.waitFor(() -> "아이디 또는 비밀번호를 확인해주세요".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // No next screen and no session: a refused login leaves the member logged out.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(User.isLogined(login));
    }

    @Test
    public void shortIdOrPasswordIsRefusedAndFindOpensFindIdPw() {
        LoginActivity login = open();
        // Three characters fail the four-character minimum. The id is checked before the password,
        // so each attempt raises one toast.
        type(login, "abc", "abcd");
        assertEquals("아이디를 4글자 이상 입력해주세요", ShadowToast.getTextOfLatestToast());
        type(login, "abcd", "abc");
        assertEquals("비밀번호를 4글자 이상 입력해주세요", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btn_find_idpw).performClick();
        Stub.follow(FindIdPwActivity.class);
    }

    @Test
    public void findPasswordReissuesATemporaryPasswordForAKnownMember() throws Exception {
        String id = Stub.register("M", 0);
        FindIdPwActivity find = Robolectric.setupActivity(FindIdPwActivity.class);
        ProfileInput name = find.findViewById(R.id.et_name);
        ProfileInputEmail email = find.findViewById(R.id.et_email);
        name.setText("홍");
        // A one-character name is refused before the email is looked at.
        Stub.refused(find, R.id.btn_next, "이름을 2글자 이상 입력해주세요");
        name.setText("홍길동");
        email.getEditText().setText(id);
        Stub.refused(find, R.id.btn_next, "이메일 아이디를 입력해주세요");
        // Tapping the domain part opens a list dialog, and item 0 fills it, so the full text
        // becomes the id followed by that domain.
        email.findViewById(R.id.et2).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).performItemClick(null, 0, 0);
        assertEquals(id + "@naver.com", email.getText().toString());
        email.getEditText().setText("x" + id);
        // An email id with an extra leading character matches no member, so the server lookup
        // refuses it.
        Stub.refused(find, R.id.btn_next, "존재하지 않는 회원정보입니다");

        email.getEditText().setText(id);
        // Reuses Stub.refused to press next and match the toast, here the success message. The
        // screen then finishes.
        Stub.refused(find, R.id.btn_next, "회원님의 이메일로 임시 비밀번호가 발송되었습니다");
        assertTrue(find.isFinishing());
        // The temporary password read back from the log must log in through the API, which shows
        // the reissue replaced the stored password.
        assertTrue(Stub.post("users/login/", "id", id, "pw", Stub.logged("temporary password " + id)).getBoolean("logged_in"));
    }
}

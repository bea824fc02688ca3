package com.company.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.company.R;
import com.company.Stub;
import com.company.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity open() {
        Stub.launch();
        Stub.follow(IntroActivity.class).findViewById(R.id.btn_login).performClick();
        return Stub.follow(LoginActivity.class);
    }

    private void type(LoginActivity login, String id, String pw) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pw)).setText(pw);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginOpensMainStoresSessionAndClosesLoginAndIntro() throws Exception {
        String id = Stub.register("F", 0);
        LoginActivity login = open();
        type(login, id, Stub.PW);
        Stub.waitFor(login::isFinishing);
        Stub.follow(MainActivity.class);
        assertTrue(IntroActivity.introActivity.isFinishing());
        assertEquals(id, User.id);
        assertFalse(User.male);
        assertEquals(Stub.value("SELECT token FROM users WHERE id = ?", id),
                RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getString("token", null));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception {
        String id = Stub.register("M", 0);
        LoginActivity login = open();
        type(login, id, "wrongpw");
        Stub.waitFor(() -> "아이디 또는 비밀번호를 확인해주세요".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(User.isLogined(login));
    }
}

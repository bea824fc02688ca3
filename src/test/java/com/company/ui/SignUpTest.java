/*
 * Robolectric tests of the six-step sign-up, Join1Activity through Join6Activity. Each test checks
 * a step's local validation toasts in order, then the server's refusals, then the input that
 * succeeds. Most steps are set up directly with Robolectric.setupActivity, and earlier steps are
 * left open so a later step can be seen closing them. Verification codes are read back from log
 * lines through Stub.logged, and taken values are read from the database through Stub.value. The
 * static join4 helper preregisters a member through the API and fills step four through its real
 * dialogs.
 */
package com.company.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.company.R;
import com.company.Stub;
import com.company.ui.view.InputBtn;
import com.company.util.User;

import net.simonvt.datepicker.DatePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** J5 to J10: the six sign-up screens, each with its rules and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Static and package-visible so other tests can fill fields by resource id. The TextView cast
     * also covers EditText fields.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Only fills step one and submits nothing, which keeps the activity open for tests that later
     * check it finishes.
     */
    private Join1Activity join1(String name, String hp) {
        Join1Activity join1 = Robolectric.setupActivity(Join1Activity.class);
        type(join1, R.id.et_name, name);
        type(join1, R.id.et_hp, hp);
        return join1;
    }

    @Test
    public void join1ChecksNameAndPhoneThenRequestsTheCode() throws Exception {
        Stub.launch();
        Stub.follow(IntroActivity.class).findViewById(R.id.btn_join).performClick();
        Join1Activity join1 = Stub.follow(Join1Activity.class);
        type(join1, R.id.et_name, "김");
        // Checks run in order: name length, phone format, then whether the name is Hangul. The
        // Latin name "Kim" passes the length check and is refused only once the number is valid.
        Stub.refused(join1, R.id.btn_next, "이름을 2글자 이상 입력해주세요");
        type(join1, R.id.et_name, "Kim");
        type(join1, R.id.et_hp, "0212345678");
        Stub.refused(join1, R.id.btn_next, "올바른 형식의 핸드폰번호를 입력해주세요");
        type(join1, R.id.et_hp, "01012345678");
        Stub.refused(join1, R.id.btn_next, "이름을 한글로 입력해주세요");
        // A registered member's number is read back so the duplicate check refuses on a real row.
        String taken = Stub.value("SELECT hp FROM users WHERE id = ?", Stub.register("M", 0));
        type(join1, R.id.et_name, "김하나");
        type(join1, R.id.et_hp, taken);
        Stub.refused(join1, R.id.btn_next, "이미 존재하는 핸드폰번호입니다");

        String hp = Stub.newHp();
        type(join1, R.id.et_hp, hp);
        join1.findViewById(R.id.btn_next).performClick();
        // The code request is asynchronous, so the test waits for any started activity before
        // following to step two.
        Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Stub.follow(Join2Activity.class);
        // The code logged for this number must be six characters long.
        assertEquals(6, Stub.logged("phone code " + hp).length());
    }

    @Test
    public void join2RefusesAWrongCodeAndTakesTheBroadcastOne() throws Exception {
        String hp = Stub.newHp();
        // A code is requested through the API directly, so step two has a code to compare against
        // without going through step one.
        Stub.post("util/verify_phone/request/", "phone_no", hp);
        join1("김하나", hp);
        Join2Activity join2 = Robolectric.setupActivity(Join2Activity.class);
        Stub.refused(join2, R.id.btn_next, "인증번호를 입력해주세요");
        type(join2, R.id.et_verify, "wrong");
        Stub.refused(join2, R.id.btn_next, "인증번호를 확인해주세요");

        // Sends the broadcast action the screen listens for, with the logged code as "num". The
        // screen moves on with no tap on next.
        join2.sendBroadcast(new Intent("diosting.intent.action.VERIFY").putExtra("num", Stub.logged("phone code " + hp)));
        Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Stub.follow(Join3Activity.class);
    }

    @Test
    public void join3ChecksIdAndPasswordThenPreregisters() throws Exception {
        // INSERT IGNORE leaves an existing row alone, so 'abcd' exists for the duplicate-id
        // refusal below however often the test runs.
        Stub.sql("INSERT IGNORE INTO users (id, pw_hash, introduce) VALUES ('abcd', '', '')");
        Join1Activity join1 = join1("김하나", Stub.newHp());
        Join2Activity join2 = Robolectric.setupActivity(Join2Activity.class);
        Join3Activity join3 = Robolectric.setupActivity(Join3Activity.class);
        // Checks run in order: allowed characters (the underscore is refused), id length, password
        // length, password match, then the server's duplicate id.
        type(join3, R.id.et_id, "ab_cd");
        Stub.refused(join3, R.id.btn_next, "아이디를 영어와 숫자로 입력해주세요");
        type(join3, R.id.et_id, "abc");
        Stub.refused(join3, R.id.btn_next, "아이디를 4글자 이상 입력해주세요");
        type(join3, R.id.et_id, "abcd");
        type(join3, R.id.et_pw1, "123");
        Stub.refused(join3, R.id.btn_next, "비밀번호를 4글자 이상 입력해주세요");
        type(join3, R.id.et_pw1, "1234");
        type(join3, R.id.et_pw2, "1235");
        Stub.refused(join3, R.id.btn_next, "비밀번호확인이 일치하지 않습니다");
        type(join3, R.id.et_pw2, "1234");
        Stub.refused(join3, R.id.btn_next, "이미 존재하는 아이디입니다");

        // A fresh id passes every check. The screen finishes and hands the id and the token
        // returned by the server to step four.
        String id = Stub.unique("j");
        type(join3, R.id.et_id, id);
        join3.findViewById(R.id.btn_next).performClick();
        Stub.waitFor(join3::isFinishing);
        Join4Activity join4 = Stub.follow(Join4Activity.class);
        assertEquals(id, join4.id);
        assertEquals(Stub.value("SELECT token FROM users WHERE id = ?", id), join4.token);
        // Preregistering closes steps one and two as well.
        assertTrue(join1.isFinishing() && join2.isFinishing());
    }

    /** Join4 of a preregistered member, its fields filled through its dialogs. */
    static Join4Activity join4(int age, String sex, String email) throws Exception {
        String id = Stub.unique("j");
        // Preregisters through the API so step four can start with the id and user token as
        // extras, the same extras step three's success passes.
        JSONObject reply = Stub.post("users/preregister/", "id", id, "pw", Stub.PW, "name", "김하나", "hp", Stub.newHp());
        Join4Activity join4 = Robolectric.buildActivity(Join4Activity.class,
                new Intent().putExtra("id", id).putExtra("token", reply.getString("user_token"))).setup().get();
        join4.et_birthday.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dp)).updateDate(Calendar.getInstance().get(Calendar.YEAR) - age, 0, 5);
        dialog.findViewById(R.id.btn_ok).performClick();
        while (!join4.et_sex.getText().toString().equals(sex)) join4.et_sex.performClick();
        join4.et_email1.setText(email);
        join4.et_email2.performClick();
        ListView domains = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // Item 6 of the domain list is clicked; the test asserts the domain this fills in.
        domains.performItemClick(null, 6, 6);
        join4.et_area.performClick();
        Dialog city = ShadowDialog.getLatestDialog();
        ((ListView) city.findViewById(R.id.lv_city)).performItemClick(null, 1, 1);
        ((ListView) city.findViewById(R.id.lv_town)).performItemClick(null, 2, 2);
        ((ListView) city.findViewById(R.id.lv_town)).setItemChecked(2, true);
        // City item 1 and town item 2 are clicked and the town marked checked before OK reads the
        // selection into the area field.
        city.findViewById(R.id.btn_ok).performClick();
        return join4;
    }

    @Test
    public void join4ChecksTheFieldsInOrderThenTheEmail() throws Exception {
        // A screen started without extras still validates: birthday is checked first, then sex.
        Join4Activity empty = Robolectric.setupActivity(Join4Activity.class);
        Stub.refused(empty, R.id.btn_next, "생년월일을 입력해주세요");
        empty.et_birthday.setText("2000/01/01");
        Stub.refused(empty, R.id.btn_next, "성별을 선택해주세요");

        Join4Activity join4 = join4(23, "남자", Stub.unique("e"));
        assertEquals(String.format("%04d/01/05", Calendar.getInstance().get(Calendar.YEAR) - 23), join4.et_birthday.getText().toString());
        assertEquals("gmail.com", join4.et_email2.getText().toString());
        assertEquals("인천(부천) 남구", join4.et_area.getText().toString());
        // A male aged 23 is refused by the 24-year minimum.
        Stub.refused(join4, R.id.btn_next, "남성 회원분은 24세 이상만 가입하실 수 있습니다.");
        // One click switches the label from male to female, which clears the age rule for the
        // later checks.
        join4.et_sex.performClick();
        assertEquals("여자", join4.et_sex.getText().toString());
        join4.et_email1.setText("");
        Stub.refused(join4, R.id.btn_next, "이메일아이디를 입력해주세요");
        // The email is set on a registered member's row so that the server's duplicate check
        // refuses it.
        String taken = Stub.register("F", 0);
        Stub.sql("UPDATE users SET email = ? WHERE id = ?", taken + "@gmail.com", taken);
        join4.et_email1.setText(taken);
        Stub.refused(join4, R.id.btn_next, "이미 존재하는 이메일입니다");

        join4.et_email1.setText(Stub.unique("e"));
        join4.findViewById(R.id.btn_next).performClick();
        Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Stub.follow(Join5Activity.class);
    }

    @Test
    public void join5ShowsTheTermsAndNeedsBothAgreements() {
        Join5Activity join5 = Robolectric.setupActivity(Join5Activity.class);
        // Both terms texts are checked by their opening words only.
        assertTrue(((TextView) join5.findViewById(R.id.tv_term1)).getText().toString().startsWith("제1조 (목적)"));
        assertTrue(((TextView) join5.findViewById(R.id.tv_term2)).getText().toString().startsWith("개인정보 수집 및 이용"));
        join5.chk_agree1.setChecked(true);
        // One agreement is not enough; both checkboxes must be ticked.
        Stub.refused(join5, R.id.btn_next, "약관에 동의하셔야 가입하실 수 있습니다");
        join5.chk_agree2.setChecked(true);
        join5.findViewById(R.id.btn_next).performClick();
        Stub.follow(Join6Activity.class);
    }

    @Test
    public void join6SetsAHangulNickLogsInAndClosesSignUp() throws Exception {
        Stub.launch();
        IntroActivity intro = Stub.follow(IntroActivity.class);
        // A 30-year-old female passes step four's rules; steps five and six are then set up
        // directly.
        Join4Activity join4 = join4(30, "여자", Stub.unique("e"));
        Join5Activity join5 = Robolectric.setupActivity(Join5Activity.class);
        Join6Activity join6 = Robolectric.setupActivity(Join6Activity.class);
        InputBtn nick = join6.findViewById(R.id.et_nick);
        nick.getEditText().setText("nick");
        // A Latin nick is refused for not being Hangul.
        Stub.refused(join6, R.id.btn, "한글로 입력해주세요.");
        // The field's button is pressed before each new nick is typed, and pressed once more to
        // submit the last one.
        nick.getButton().performClick();
        // A nick already held by a registered member is refused.
        nick.getEditText().setText(Stub.value("SELECT nick FROM users WHERE id = ?", Stub.register("M", 0)));
        Stub.refused(join6, R.id.btn, "해당 별명은 사용할 수 없습니다.");

        // Six random Hangul characters give a nick for the successful attempt.
        String name = Stub.hangul(6);
        nick.getButton().performClick();
        nick.getEditText().setText(name);
        nick.getButton().performClick();
        Stub.waitFor(join6::isFinishing);
        Stub.follow(MainActivity.class);
        // Finishing sign-up closes step four, step five and the intro.
        assertTrue(join4.isFinishing() && join5.isFinishing() && intro.isFinishing());
        assertEquals(join4.id, User.id);
        // The row found by the new nick keeps step four's female choice as 'F' and the area text
        // exactly as shown.
        assertEquals("F", Stub.value("SELECT sex FROM users WHERE nick = ?", name));
        assertEquals(join4.et_area.getText().toString(), Stub.value("SELECT area FROM users WHERE nick = ?", name));
    }
}

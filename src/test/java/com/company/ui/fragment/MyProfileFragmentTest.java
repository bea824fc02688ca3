/*
 * Robolectric tests of the profile page on the main screen. They cover loading stored fields with
 * their display labels, editing and saving the profile and private sections, the age rule, and the
 * two-step phone change. A final test checks a failed profile load. start registers a member,
 * fills profile columns in the users table, opens main and waits until the job field is filled,
 * which marks the load as done. Edits go through ProfileInput fields and their list or date
 * dialogs. Saves are checked by waiting on the users row through stored.
 */
package com.company.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.company.R;
import com.company.Stub;
import com.company.ui.MainActivity;
import com.company.ui.view.ProfileInput;
import com.company.util.User;

import net.simonvt.datepicker.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J13 my profile: loading, the profile and private sections, the phone change. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {
    private String id;
    private MainActivity main;
    private View root;

    private void start(String sex) throws Exception {
        Stub.grantPermissions();
        id = Stub.register(sex, User.STATE_WAITING);
        // Sets raw column values; the info test then checks how they display, such as salary
        // '3000' shown as its label with a unit.
        Stub.sql("UPDATE users SET job = '회사원', salary = '3000', hobby = '여행', height = '170cm', blood = 'A형', religion = '무교',"
                + " career = '대학교 (졸업)', school = '한국대', introduce = '반갑습니다' WHERE id = ?", id);
        main = Stub.main(id);
        root = ((MyProfileFragment) Stub.page(main, 0)).getView();
        // Loading is asynchronous, so a non-empty job field shows that the info has arrived.
        Stub.waitFor(() -> input(R.id.et_job).getText().length() > 0);
    }

    private ProfileInput input(int id) {
        return root.findViewById(id);
    }

    /**
     * Opens the field's list dialog and clicks the item at the given position.
     */
    private void choose(int input, int position) {
        input(input).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).performItemClick(null, position, position);
    }

    /**
     * The date is age years back, month index 5 and day 1, which the private-section test expects
     * stored as yyyy/06/01.
     */
    private void pickBirthday(int age) {
        input(R.id.et_birthday).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dp)).updateDate(Calendar.getInstance().get(Calendar.YEAR) - age, 5, 1);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Waits until the users row holds the value. A query failure becomes an AssertionError, since
     * the lambda cannot throw a checked exception.
     */
    private void stored(String column, String value) {
        Stub.waitFor(() -> {
            try {
                return value.equals(Stub.value("SELECT " + column + " FROM users WHERE id = ?", id));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A tap as the finger gives it; the hexagon buttons take it only inside their hexagon. */
    private static void touch(View button, float x, float y) {
        // Down and up at the same point, 10 ms apart. The looper is then idled so the click the up
        // posts gets run.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoFillsEveryInputWithItsLabels() throws Exception {
        start("M");
        assertEquals("3000만원 이상", input(R.id.et_salary).getText().toString());
        assertEquals("남자", input(R.id.et_sex).getText().toString());
        // Sex is filled in but hidden.
        assertEquals(View.GONE, input(R.id.et_sex).getVisibility());
        assertEquals("1990/01/05", input(R.id.et_birthday).getText().toString());
        assertEquals(id + "@naver.com", input(R.id.et_email).getText().toString());
        assertEquals(Stub.value("SELECT hp FROM users WHERE id = ?", id), input(R.id.et_hp).getText().toString());
        assertEquals("반갑습니다", input(R.id.et_introduce).getText().toString());
        assertEquals("변경", ((TextView) root.findViewById(R.id.btn_ok1)).getText());
        input(R.id.et_height).performClick();
        ListView heights = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // For a male member the height list runs from item 0 to item 17 with these end labels; the
        // female test gets a different item 0.
        assertEquals("168cm 이하", heights.getAdapter().getItem(0));
        assertEquals("185cm 이상", heights.getAdapter().getItem(17));
    }

    @Test
    public void profileSectionRefusesAnEmptyFieldAndSaves() throws Exception {
        start("F");
        TextView ok = root.findViewById(R.id.btn_ok1);
        // A tap at (1, 1) falls outside the hexagon and is ignored. The centre tap switches the
        // button to edit mode, shown by its confirm label.
        touch(ok, 1, 1);
        assertEquals("변경", ok.getText());
        touch(ok, ok.getWidth() / 2f, ok.getHeight() / 2f);
        assertEquals("확인", ok.getText());
        input(R.id.et_job).setText("");
        // An emptied job is refused by a toast that names the field.
        Stub.refused(main, R.id.btn_ok1, "직업을(를) 입력해주세요");
        choose(R.id.et_job, 4);
        choose(R.id.et_salary, 4);
        // For a female member item 0 of the height list is a lower bound than the male list's
        // first item.
        choose(R.id.et_height, 0);
        assertEquals("158cm 이하", input(R.id.et_height).getText().toString());
        // A click in edit mode saves and returns the label to change.
        ok.performClick();
        assertEquals("변경", ok.getText());
        // Stored values can differ from the labels: salary item 4 is saved as '4000'.
        stored("job", "연구원");
        stored("salary", "4000");
        stored("height", "158cm 이하");
    }

    @Test
    public void privateSectionKeepsTheAgeRule() throws Exception {
        start("M");
        TextView ok = root.findViewById(R.id.btn_ok2);
        ok.performClick();
        assertEquals("확인", ok.getText());
        pickBirthday(22);
        // A 22-year-old male is refused by the same 24-year minimum as sign-up.
        Stub.refused(main, R.id.btn_ok2, "남성 회원분은 24세 이상만 가입하실 수 있습니다.");
        pickBirthday(30);
        String nick = Stub.hangul(5);
        input(R.id.et_nick).setText(nick);
        ok.performClick();
        assertEquals("변경", ok.getText());
        stored("nick", nick);
        stored("birthday", String.format("%04d/06/01", Calendar.getInstance().get(Calendar.YEAR) - 30));
    }

    @Test
    public void phoneChangeChecksTheNumberAndTheCodeThenSaves() throws Exception {
        start("F");
        MyProfileFragment profile = Stub.page(main, 0);
        input(R.id.et_hp).performClick();
        EditText hp1 = root.findViewById(R.id.et_hp1);
        // Tapping the phone field opens the first phone panel; its input and next button are both
        // checked with Stub.onPage.
        assertTrue(Stub.onPage(root, hp1) && Stub.onPage(root, root.findViewById(R.id.btn_next1)));
        hp1.setText("0101234");
        // Seven digits are refused by the format check, before the server's duplicate check.
        Stub.refused(main, R.id.btn_next1, "올바른 형식의 핸드폰번호를 입력해주세요");
        hp1.setText(Stub.value("SELECT hp FROM users WHERE id = ?", Stub.register("M", 0)));
        Stub.refused(main, R.id.btn_next1, "이미 존재하는 핸드폰번호입니다");
        String hp = Stub.newHp();
        hp1.setText(hp);
        root.findViewById(R.id.btn_next1).performClick();
        // The second panel appears only after the server answers the code request.
        Stub.waitFor(() -> profile.layout_hp2.getVisibility() == View.VISIBLE);
        EditText verify = root.findViewById(R.id.et_verify2);
        assertTrue(Stub.onPage(root, verify) && Stub.onPage(root, root.findViewById(R.id.btn_next2)));
        verify.setText("x");
        Stub.refused(main, R.id.btn_next2, "인증번호를 확인해주세요");
        // The code logged for the new number passes. Saving closes the first panel and shows the
        // new number.
        verify.setText(Stub.logged("phone code " + hp));
        root.findViewById(R.id.btn_next2).performClick();
        stored("hp", hp);
        assertEquals(View.GONE, profile.layout_hp1.getVisibility());
        assertEquals(hp, input(R.id.et_hp).getText().toString());
    }

    @Test
    public void aRefusedTokenShowsTheFailureAndThePageStays() throws Exception {
        // This test does not use start: the logged-in member's token is cleared, so the profile
        // lookup fails.
        String other = Stub.register("M", 0);
        Stub.logIn(other);
        Stub.sql("UPDATE users SET token = NULL WHERE id = ?", other);
        Stub.launch();
        MainActivity main = Stub.follow(MainActivity.class);
        Stub.waitFor(() -> "개인정보 조회에 실패했습니다".equals(ShadowToast.getTextOfLatestToast()));
        // The looper is idled so anything queued after the toast runs before checking that no
        // screen started and main did not finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        // The session still belongs to the same member.
        assertEquals(other, User.id);
    }
}

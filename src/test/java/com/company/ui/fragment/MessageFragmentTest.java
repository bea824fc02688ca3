package com.company.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.R;
import com.company.Stub;
import com.company.ui.MainActivity;
import com.company.util.ChatItem;
import com.company.util.DBManager;
import com.company.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J15 the consultation chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Test
    public void approvedMemberSeesHistoryAndSendsAMessageThatIsStored() throws Exception {
        String id = Stub.register("M", User.STATE_ADMISSION);
        String room = Stub.value("SELECT idx FROM users WHERE id = ?", id);
        Stub.sql("INSERT INTO chat_user_messages (room, chatter, admin, date, message, sex, nick) VALUES (?, 'counsellor', 1, NOW(), '안녕하세요', 'F', '상담사')", room);
        Stub.logIn(id);
        Stub.launch();
        MainActivity main = Stub.follow(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        LinearLayout chat = main.findViewById(R.id.message_ll_chat);
        Stub.waitFor(() -> chat.getChildCount() == 1);
        assertEquals("안녕하세요", ((TextView) chat.getChildAt(0).findViewById(R.id.chat_tv_message)).getText().toString());

        ((EditText) main.findViewById(R.id.et_message)).setText("상담 받고 싶어요");
        main.findViewById(R.id.bt_send).performClick();
        Stub.waitFor(() -> chat.getChildCount() == 3);
        Stub.waitFor(() -> {
            try {
                return "상담 받고 싶어요".equals(Stub.value("SELECT message FROM chat_user_messages WHERE room = ? AND chatter = ?", room, id));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<ChatItem> history = DBManager.retreiveMessages(Integer.parseInt(room), 0);
        assertEquals("상담 받고 싶어요", history.get(0).getMessage());
        assertEquals("안녕하세요", history.get(1).getMessage());
    }
}

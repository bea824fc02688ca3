/*
 * Robolectric tests of the chat on the main screen's second page. They cover what a waiting member
 * sees and how an approved member sees stored history, sends text and photos, and sees a
 * counsellor join. They also check that the emoticon panel inserts codes. The member helper
 * creates the member and two counsellor messages in that member's room, the room being the
 * member's idx. open then starts main through Stub.mainScreen and, for an approved member, waits
 * until both history rows show. The fields are set by open and shared by every test's assertions.
 */
package com.company.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.R;
import com.company.Stub;
import com.company.ui.ImagePickerActivity;
import com.company.ui.ImageViewActivity;
import com.company.ui.MainActivity;
import com.company.util.ChatItem;
import com.company.util.DBManager;
import com.company.util.User;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** J15 the consultation chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    private String id;
    private String room;
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private LinearLayout chat;

    /** A member with two stored counsellor messages. */
    private void member(int state, String sex) throws Exception {
        id = Stub.register(sex, state);
        room = Stub.value("SELECT idx FROM users WHERE id = ?", id);
        // Both rows are admin messages with sex 'F' and the counsellor nick. The approved-member
        // test expects that nick as the sender name.
        String stored = "INSERT INTO chat_user_messages (room, chatter, admin, date, message, sex, nick) VALUES (?, 'counsellor', 1, NOW(), ?, 'F', '상담사')";
        Stub.sql(stored, room, "안녕하세요");
        Stub.sql(stored, room, "무엇이든 물어보세요");
    }

    /** Opens the message page of such a member, once its room is joined. */
    private void open(int state, String sex) throws Exception {
        Stub.grantPermissions();
        member(state, sex);
        screen = Stub.mainScreen(id);
        main = screen.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        chat = main.findViewById(R.id.message_ll_chat);
        // Only an approved member's chat loads the history, so only then does the test wait for
        // two rows.
        if (state == User.STATE_ADMISSION) Stub.waitFor(() -> chat.getChildCount() == 2);
    }

    /**
     * Reads one text view inside the chat row at the given index.
     */
    private String text(int child, int view) {
        return ((TextView) chat.getChildAt(child).findViewById(view)).getText().toString();
    }

    private void send(String message) {
        ((EditText) main.findViewById(R.id.et_message)).setText(message);
        main.findViewById(R.id.bt_send).performClick();
    }

    @Test
    public void waitingMemberSeesOnlyTheWaitingImage() throws Exception {
        open(User.STATE_WAITING, "M");
        View page = ((MessageFragment) Stub.page(main, 1)).getView();
        // A waiting member gets no chat list and disabled input and emoticon controls, only the
        // waiting image.
        assertEquals(View.GONE, page.findViewById(R.id.sv_chat).getVisibility());
        assertEquals(R.drawable.msg_waiting, shadowOf(((ImageView) page.findViewById(R.id.im_admission)).getDrawable()).getCreatedFromResId());
        assertFalse(page.findViewById(R.id.et_message).isEnabled());
        assertFalse(page.findViewById(R.id.im_emo_open).isEnabled());
    }

    @Test
    public void approvedMemberSeesHistorySendsAndStoresAndAFailedSendIsMarked() throws Exception {
        open(User.STATE_ADMISSION, "M");
        assertEquals("안녕하세요", text(0, R.id.chat_tv_message));
        assertEquals("상담사", text(0, R.id.chat_tv_name));
        assertEquals("무엇이든 물어보세요", text(1, R.id.chat_tv_message));

        send("상담 받고 싶어요");
        // One send brings the chat to four rows, with the sent text in the last row at index 3.
        Stub.waitFor(() -> chat.getChildCount() == 4);
        assertEquals("상담 받고 싶어요", text(3, R.id.chat_tv_message));
        // The input is cleared after sending.
        assertEquals("", ((EditText) main.findViewById(R.id.et_message)).getText().toString());
        // The local store receives the message asynchronously. retreiveMessages called with 0
        // lists this message first, as history.get(0) shows.
        Stub.waitFor(() -> DBManager.retreiveMessages(Integer.parseInt(room), 0).size() == 3);
        List<ChatItem> history = DBManager.retreiveMessages(Integer.parseInt(room), 0);
        assertEquals("상담 받고 싶어요", history.get(0).getMessage());
        // On the server, the newest row of the room has the member's id as chatter.
        assertEquals(id, Stub.value("SELECT chatter FROM chat_user_messages WHERE room = ? ORDER BY idx DESC", room));

        // Once the member is refused on the server the next send fails. Its row is still added,
        // marked with a failure prefix, bringing the chat to five rows.
        Stub.sql("UPDATE users SET state = ? WHERE id = ?", User.STATE_REFUSE, id);
        send("거절된 뒤에 보낸 말");
        Stub.waitFor(() -> text(chat.getChildCount() - 1, R.id.chat_tv_message).startsWith("(전송실패) "));
        assertEquals(5, chat.getChildCount());
    }

    @Test
    public void counsellorJoiningAndWritingShowsOnTheLeft() throws Exception {
        open(User.STATE_ADMISSION, "F");
        String counsellor = Stub.register("M", User.STATE_ADMISSION);
        String nick = Stub.value("SELECT nick FROM users WHERE id = ?", counsellor);
        // Stub.counsellor connects a second socket client as the counsellor into this member's
        // room. Its join shows as a row whose date line names the counsellor.
        SocketIOClient client = Stub.counsellor(counsellor, Integer.parseInt(room));
        Stub.waitFor(() -> chat.getChildCount() == 3);
        assertEquals("-- " + nick + " -- 님이 입장하셨습니다.", text(2, R.id.chat_tv_date));
        Stub.say(client, "무엇을 도와드릴까요?");
        // The counsellor's message brings the chat to five rows. Row 4 carries the nick and a male
        // icon, matching the counsellor's registered sex.
        Stub.waitFor(() -> chat.getChildCount() == 5);
        assertEquals("무엇을 도와드릴까요?", text(4, R.id.chat_tv_message));
        assertEquals(nick, text(4, R.id.chat_tv_name));
        assertEquals(R.drawable.ic_male, shadowOf(((ImageView) chat.getChildAt(4).findViewById(R.id.chat_iv_profile)).getDrawable()).getCreatedFromResId());
        client.disconnect();
    }

    @Test
    public void photoIsUploadedSentAndOpensInTheViewer() throws Exception {
        open(User.STATE_ADMISSION, "M");
        main.findViewById(R.id.im_plus).performClick();
        ImagePickerActivity picker = Stub.follow(ImagePickerActivity.class);
        // A bundled image is picked from the album; it is uploaded and sent as an image message.
        Stub.pickFromAlbum(picker, "user_refuse.png");
        Stub.waitFor(() -> chat.getChildCount() == 4);
        ImageView image = chat.getChildAt(3).findViewById(R.id.chat_iv_image);
        // Waits for the bitmap itself to load, not just for some drawable to be set.
        Stub.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        String sent = sent();

        image.performClick();
        ImageViewActivity viewer = Stub.follow(ImageViewActivity.class);
        // The stored message is "[image:" plus the url plus "]". substring(7, length - 1) drops
        // those seven leading and one trailing characters, leaving the url the viewer receives.
        assertEquals(sent.substring(7, sent.length() - 1), viewer.getIntent().getStringExtra("imgUrl"));
        ImageView shown = viewer.findViewById(R.id.image_view_iv_image);
        Stub.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
    }

    private String sent() throws Exception {
        // The newest row of the room on the server must be an image message pointing into the chat
        // host's member folder.
        String sent = Stub.value("SELECT message FROM chat_user_messages WHERE room = ? ORDER BY idx DESC", room);
        assertTrue(sent, sent.matches("\\[image:https://chat\\.example/member/.+\\]"));
        return sent;
    }

    @Test
    public void aPhotoUploadedWhileThePageIsStoppedWaitsForTheSocketWithoutHoldingTheScreen() throws Exception {
        open(User.STATE_ADMISSION, "F");
        main.findViewById(R.id.im_plus).performClick();
        ImagePickerActivity picker = Stub.follow(ImagePickerActivity.class);
        // The screen is paused and stopped before the photo is picked, so the upload ends while
        // main is stopped. uploadTasks holds that one task as FINISHED.
        screen.pause().stop();
        Stub.pickFromAlbum(picker, "user_waiting.png");
        Stub.waitFor(() -> main.uploadTasks.size() == 1 && main.uploadTasks.get(0).getStatus() == AsyncTask.Status.FINISHED);
        // After restart and resume the pending photo message is sent, and the room reaches three
        // stored messages.
        screen.restart().resume();
        Stub.waitFor(() -> DBManager.retreiveMessages(Integer.parseInt(room), 0).size() == 3);
        sent();
    }

    @Test
    public void emoticonPanelOpensAndATapInsertsTheCodeWithItsImage() throws Exception {
        open(User.STATE_ADMISSION, "F");
        LinearLayout emo = main.findViewById(R.id.layout_emo);
        main.findViewById(R.id.im_emo_open).performClick();
        assertEquals(View.VISIBLE, emo.getVisibility());
        ((ViewGroup) emo.getChildAt(0)).getChildAt(1).performClick();
        Spanned typed = ((EditText) main.findViewById(R.id.et_message)).getText();
        assertEquals("/웃음/", typed.toString());
        assertEquals(1, typed.getSpans(0, typed.length(), ImageSpan.class).length);
        // Back closes the open emoticon panel before anything else.
        main.onBackPressed();
        assertEquals(View.GONE, emo.getVisibility());
    }
}

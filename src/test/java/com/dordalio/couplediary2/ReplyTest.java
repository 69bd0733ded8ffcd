/*
 * Tests replies in the dialog fragment opened from a day's write screen. The first test sends
 * replies with the write button and the Done key, then checks the count shown, the push to the
 * partner and deletion. The second test loads ten replies first, pages older ones in by scrolling
 * to the top, and reloads on the view-update broadcast. openReplies waits until the dialog's
 * scroll view is visible before a test touches its rows.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dordalio.couplediary2.components.ReplyMoreScrollView;
import com.dordalio.couplediary2.fragments.ReplyDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReplyTest extends AppTest {

    @Test
    public void repliesAreWrittenByButtonAndDoneKeyCountedPushedAndDeleted() throws Exception {
        nextDay(coupleScreen());
        WriteActivity write = writeScreen(0);
        View dialog = openReplies(write);
        ViewGroup rows = dialog.findViewById(R.id.llReplyContent);
        EditText etReply = dialog.findViewById(R.id.etReply);

        // Tapping write with the field empty sends nothing: 200 ms later the server still counts
        // no replies for day 0.
        dialog.findViewById(R.id.ivWrite).performClick();
        idleFor(200);
        assertTrue(post("device-a", "select_reply", "order_num", "0").contains("\"reply_count\":0"));

        etReply.setText("first");
        dialog.findViewById(R.id.ivWrite).performClick();
        waitUntil(() -> rows.getChildCount() == 1);
        // The reply label shows the count in brackets, for example "Reply (1)" after the first
        // reply.
        assertEquals(write.getString(R.string.reply) + " (1)", text(write, R.id.tvReply));
        // One earlier push to device-b is expected, so this reply's push is at index 1. Its
        // message is filled with 1.
        waitUntil(() -> server.pushesTo("device-b").size() == 2);
        assertEquals(String.format(write.getString(R.string.push_new_reply_message), 1),
                server.pushesTo("device-b").get(1).get("message"));

        etReply.setText("second");
        // The Done action sends the reply like the button does, appends it as the last row and
        // clears the field.
        etReply.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("second", ((TextView) rows.getChildAt(1).findViewById(R.id.tvContent)).getText().toString());
        assertEquals("", etReply.getText().toString());

        // Deleting row 0 ("first") leaves one row, and the server's reply_count drops to 1.
        rows.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        waitUntil(() -> rows.getChildCount() == 1);
        assertTrue(post("device-a", "select_reply", "order_num", "0").contains("\"reply_count\":1"));
    }

    @Test
    public void olderRepliesComeAtTheTopAndThePartnersUpdateReloads() throws Exception {
        nextDay(coupleScreen());
        WriteActivity write = writeScreen(0);
        // Eleven partner replies are posted for day 0 before the dialog opens.
        for (int i = 1; i <= 11; i++) post("device-b", "insert_reply", "order_num", "0", "content", "reply " + i);
        View dialog = openReplies(write);
        ViewGroup rows = dialog.findViewById(R.id.llReplyContent);
        // Only the ten newest are shown, oldest first, so "reply 11" is the last row, at index 9.
        // It is the partner's reply, so it has no delete button.
        assertEquals(10, rows.getChildCount());
        View partnersRow = rows.getChildAt(9);
        assertEquals("reply 11", ((TextView) partnersRow.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(View.GONE, partnersRow.findViewById(R.id.ivDelete).getVisibility());

        ReplyMoreScrollView scroll = dialog.findViewById(R.id.svReply);
        scroll.scrollTo(0, 0);
        // onScrollChanged is called directly after scrolling to the top, which loads the one older
        // reply above the others.
        scroll.onScrollChanged();
        waitUntil(() -> rows.getChildCount() == 11);
        assertEquals("reply 1", ((TextView) rows.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());

        post("device-b", "insert_reply", "order_num", "0", "content", "reply 12");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BaseActivity.BROADCAST_VIEW_UPDATE_ACTION));
        // The broadcast reloads the newest ten again, so the row count goes back from 11 to 10 and
        // "reply 12" is last.
        waitUntil(() -> rows.getChildCount() == 10
                && "reply 12".equals(((TextView) rows.getChildAt(9).findViewById(R.id.tvContent)).getText().toString()));
    }

    private static View openReplies(WriteActivity write) throws InterruptedException {
        write.findViewById(R.id.tvReply).performClick();
        // Runs the pending transaction so that the ReplyDialogFragment is attached before its view
        // is looked up.
        write.getSupportFragmentManager().executePendingTransactions();
        View dialog = dialogFragment(write, ReplyDialogFragment.class).getView();
        waitUntil(() -> dialog.findViewById(R.id.pvContent).findViewById(R.id.svReply).getVisibility() == View.VISIBLE);
        return dialog;
    }
}

/*
 * Tests the write screen for one day. It covers saving an answer and hiding the partner's answer
 * until the device has written its own, the heart and delete state in the main list, the history
 * of days 365 apart, reloads from the button or the view-update broadcast, rating a question, and
 * recreating the screen. setDevice switches which device the following requests come from. entry
 * and write read and fill the answer rows, and DiaryListTest uses them too.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.setDevice;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordalio.couplediary2.fragments.WriteDiaryDialogFragment;
import com.dordalio.couplediary2.fragments.WriteFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class WriteScreenTest extends AppTest {

    @Test
    public void answerIsSavedAndThePartnersShowsOnlyOnceOneHasWrittenOwn() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        // Device-b writes first, so the main list's heart turns to the left half only.
        setDevice("device-b");
        write(writeScreen(0), "B's answer");
        ListView list = main.findViewById(R.id.lvDiaryList);
        assertEquals(R.drawable.icon_heart_left, heart(list));

        setDevice("device-a");
        WriteActivity write = writeScreen(0);
        // Device-a has not answered yet, so the partner's row shows the no_show_answer text
        // instead of B's answer.
        assertEquals(write.getString(R.string.no_show_answer), entry(write, 1));
        write(write, "A's answer");
        assertEquals("A's answer", entry(write, 0));
        assertEquals("B's answer", entry(write, 1));

        waitUntil(() -> server.pushesTo("device-b").size() == 2);
        Map<String, String> push = server.pushesTo("device-b").get(1);
        // The message is filled with 1 while the day's order_num is 0, the same one-based
        // numbering that tvOrderNum shows.
        assertEquals(String.format(write.getString(R.string.push_new_diary_message), 1), push.get("message"));
        assertEquals("WriteActivity", push.get("page_name"));

        // Once both partners have answered, the day can no longer be deleted and the heart is
        // full.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivDelete).getVisibility());
        assertEquals(R.drawable.icon_heart, heart(list));
    }

    /**
     * Returns the resource ID of the heart drawable in the newest row of the list.
     */
    private static int heart(ListView list) {
        ImageView heart = list.getAdapter().getView(0, null, list).findViewById(R.id.ivHeart);
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void historyShowsTheOtherDaysOfTheSameSlotAndOpensThem() throws Exception {
        coupleScreen();
        // The loop runs 366 times (i = 0 to 365) and creates days 0 to 365.
        for (int i = 0; i <= 365; i++) post("device-a", "next_diary");
        WriteActivity write = writeScreen(365);
        // Day 365 is shown as "366". Its earlier day 365 apart, day 0, is shown as "1", and there
        // is no later one, so the next label is "".
        assertEquals("366", text(write, R.id.tvOrderNum));
        assertEquals("1", text(write, R.id.tvOrderNumPrev));
        assertEquals("", text(write, R.id.tvOrderNumNext));

        ((View) write.findViewById(R.id.tvOrderNumPrev).getParent()).performClick();
        assertEquals("1", text(write, R.id.tvOrderNum));
        assertEquals("366", text(write, R.id.tvOrderNumNext));
    }

    @Test
    public void reloadAndThePartnersUpdateShowTheirAnswerInOneDiaryView() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        WriteActivity write = writeScreen(0);

        post("device-b", "write_diary", "order_num", "0", "content", "B's answer", "question_idx", "1");
        write.findViewById(R.id.ivReload).performClick();
        // The partner's answer arrives on reload but stays hidden behind no_show_answer, because
        // this device has not written.
        waitUntil(() -> write.getString(R.string.no_show_answer).equals(entry(write, 1)));

        post("device-b", "next_diary");
        // The current fragment is kept so that the test can check it gets replaced after the
        // broadcast.
        Fragment shown = write.getSupportFragmentManager().findFragmentById(R.id.flDiary);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BaseActivity.BROADCAST_VIEW_UPDATE_ACTION));
        ListView list = main.findViewById(R.id.lvDiaryList);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        waitUntil(() -> write.getSupportFragmentManager().findFragmentById(R.id.flDiary) != shown
                && write.getString(R.string.no_show_answer).equals(entry(write, 1)));
        long diaryViews = write.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WriteFragment).count();
        // Reloading replaces the diary fragment rather than adding one, so exactly one
        // WriteFragment remains.
        assertEquals(1, diaryViews);
    }

    @Test
    public void ratingTheQuestionCountsAndThanks() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        // The question_idx is read from the main list before the write screen opens, for the
        // question_good call below.
        int questionIdx = DiaryListTest.item(main.findViewById(R.id.lvDiaryList), 0).question_idx;
        WriteActivity write = writeScreen(0);

        write.findViewById(R.id.tvRate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> write.getString(R.string.thank_you_feedback).equals(lastToast()));
        // The rating is expected to have counted already, so this extra question_good call returns
        // "2".
        assertEquals("2", post("device-a", "question_good", "target_idx", String.valueOf(questionIdx)));
    }

    @Test
    public void aRecreatedWriteScreenOpensOnlyItsOwnDay() throws Exception {
        coupleScreen();
        post("device-a", "next_diary");
        post("device-a", "next_diary");
        // Days 0 and 1 exist, and the screen opens on day 1.
        ActivityController<WriteActivity> write = writeScreenController(1);

        write.recreate();
        settle();
        // The list is newest first, so index 1 is day 0. A shown value of 0 proves that recreating
        // did not open day 0.
        JSONObject dayZero = new JSONObject(post("device-a", "select_diary", "page", "0")).getJSONArray("list").getJSONObject(1);
        assertEquals(0, dayZero.getInt("order_num"));
        assertEquals(0, dayZero.getInt("shown"));
    }

    /** The text of the entry at that index; empty while the entries are loading. */
    static String entry(WriteActivity write, int index) {
        ViewGroup entries = write.findViewById(R.id.llContent);
        // Returns "" if the entry container or the requested row is not there yet. Callers can
        // poll it with waitUntil without getting a NullPointerException.
        View entry = entries == null ? null : entries.getChildAt(index);
        return entry == null ? "" : ((EditText) entry.findViewById(R.id.etContent)).getText().toString();
    }

    static void write(WriteActivity write, String answer) throws InterruptedException {
        ViewGroup entries = write.findViewById(R.id.llContent);
        entries.getChildAt(0).findViewById(R.id.ivWrite).performClick();
        View dialog = dialogFragment(write, WriteDiaryDialogFragment.class).getView();
        // The text is entered only after the dialog has loaded the nickname, because the dialog is
        // ready only at that point.
        waitUntil(() -> ((android.widget.TextView) dialog.findViewById(R.id.tvNickname)).getText().length() > 0);
        ((EditText) dialog.findViewById(R.id.etContent)).setText(answer);
        dialog.findViewById(R.id.ivWrite).performClick();
        // Returns once the dialog fragment has closed, which is the point at which the answer has
        // been sent.
        waitUntil(() -> dialogFragment(write, WriteDiaryDialogFragment.class) == null);
    }
}

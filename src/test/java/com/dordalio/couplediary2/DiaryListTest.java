/*
 * Tests the diary day list on the main screen: its order, paging, deletion and what happens when a
 * day is tapped. The server's clock is moved to create days dated yesterday. Repeated nextDay
 * calls build longer lists. Partner posts sent straight to the server create the states the screen
 * has to refuse. Tapping a fresh day goes through EffectActivity's fading question before the
 * write screen opens.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.follow;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordalio.couplediary2.fragments.EffectFragment;
import com.dordalio.couplediary2.models.datas.DiaryItemData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.Duration;

public class DiaryListTest extends AppTest {

    @Test
    public void dayListComesNewestFirstAndAYesterdaysDayBringsTheNextOneByItself() throws Exception {
        // The server clock runs one day behind while the first two days are made, so both days are
        // dated yesterday.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(-1)));
        MainActivity main = coupleScreen();
        nextDay(main);
        nextDay(main);
        // After the clock is restored, reloading should add day 2 without a tap. The list then
        // holds orders 2, 1, 0, newest first.
        server.setClock(Clock.systemUTC());

        main.findViewById(R.id.ivReload).performClick();
        ListView list = main.findViewById(R.id.lvDiaryList);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(2, item(list, 0).order_num);
        assertEquals(0, item(list, 2).order_num);
    }

    @Test
    public void dayListPagesOnScroll() throws Exception {
        MainActivity main = coupleScreen();
        // Ten nextDay calls plus the tap on rlNextQuestion make orders 0 to 10, which is eleven
        // days in all.
        for (int i = 0; i < 10; i++) nextDay(main);
        main.findViewById(R.id.rlNextQuestion).performClick();
        ListView list = main.findViewById(R.id.lvDiaryList);
        // The first page is expected to hold ten rows, orders 10 down to 1, so day 0 stays off the
        // list until the user scrolls.
        waitUntil(() -> list.getAdapter().getCount() >= 10 && item(list, 0).order_num == 10);

        // Selecting row 9, the last loaded row, triggers loading the next page, which adds only
        // day 0 at position 10.
        list.setSelection(9);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals(0, item(list, 10).order_num);
    }

    @Test
    public void onlyADayNobodyWroteInIsDeletedAfterTheConfirmDialog() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        nextDay(main);
        ListView list = main.findViewById(R.id.lvDiaryList);
        // Row 0 is order 1, the newest day. Its hidden heart shows that nobody has written in it
        // yet.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, newest.findViewById(R.id.ivHeart).getVisibility());

        // The partner writes in day 1 after the row was built. The row's delete button is still
        // shown, so the refusal has to come from the server.
        post("device-b", "write_diary", "order_num", "1", "content", "written meanwhile", "question_idx", "1");
        delete(newest);
        waitUntil(() -> main.getString(R.string.fail_remove).equals(lastToast()));
        // After the refused delete both days remain. Row 1 (day 0), which is still empty, is
        // deleted next, so only day 1 is left.
        assertEquals(2, list.getAdapter().getCount());

        delete(list.getAdapter().getView(1, null, list));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, item(list, 0).order_num);
    }

    /**
     * Taps the row's delete icon and confirms with the positive button of the latest AlertDialog.
     * This only works if the confirm dialog is the most recently shown dialog.
     */
    private static void delete(View row) {
        row.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tappingANewDayFadesItsQuestionInThenGoesOnToTheWriteScreen() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        ListView list = main.findViewById(R.id.lvDiaryList);
        DiaryItemData day = item(list, 0);
        // The no-content icon marks a day that has not been opened yet. Only such a day goes
        // through the effect screen.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivNoContent).getVisibility());

        list.performItemClick(null, 0, 0);
        EffectActivity effect = follow(main);
        TextView question = effect.findViewById(R.id.tvQuestion);
        assertEquals(day.question, question.getText().toString());
        // One second into the fade the question's alpha must lie strictly between 0 and 1, and the
        // day is already marked as shown.
        idleFor(1000);
        assertTrue(question.getAlpha() > 0 && question.getAlpha() < 1);
        assertTrue(day.isShown());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (10, 10) is enough to move on: it starts WriteActivity and
        // finishes the effect screen.
        effect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(WriteActivity.class.getName(), shadowOf(effect).getNextStartedActivity().getComponent().getClassName());
        assertTrue(effect.isFinishing());

        // Day 0 is now shown, so a second tap opens WriteActivity directly. The following
        // assertNull proves that no EffectActivity was queued as well.
        list.performItemClick(null, 0, 0);
        assertEquals(WriteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theEffectScreenFadesItsOneQuestionAnewWhenItComesBack() throws Exception {
        MainActivity main = coupleScreen();
        nextDay(main);
        ((ListView) main.findViewById(R.id.lvDiaryList)).performItemClick(null, 0, 0);
        ActivityController<EffectActivity> effect = Robolectric.buildActivity(EffectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TextView question = effect.get().findViewById(R.id.tvQuestion);
        // The alpha after one second is recorded as the reference value for the fade.
        idleFor(1000);
        float afterASecond = question.getAlpha();

        // Pause and resume restart the fade from the beginning, so one more second gives the same
        // alpha again (within 0.0001).
        effect.pause().resume();
        idleFor(1000);
        assertEquals(afterASecond, question.getAlpha(), 0.0001f);

        // After recreate, the fragment manager must hold exactly one EffectFragment, not a
        // restored one plus a new one.
        effect.recreate();
        assertEquals(1, effect.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EffectFragment).count());
    }

    /**
     * Casts the adapter item at that position to DiaryItemData. WriteScreenTest also uses it to
     * read the newest day's question_idx.
     */
    static DiaryItemData item(ListView list, int position) {
        return (DiaryItemData) list.getAdapter().getItem(position);
    }
}

/*
 * Tests the questions screen opened from a day's write screen. openQuestions makes a day, opens
 * its write screen and starts QuestionsActivity from the intent that screen sends. It keeps both
 * in fields so that waitForQuestion can return the result and check the day's new question.
 * Because of those fields, openQuestions must run before waitForQuestion. The tests cover
 * switching between lists, the good count, language choice, and writing, editing, deleting and
 * picking questions.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordalio.couplediary2.models.datas.QuestionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class QuestionsTest extends AppTest {

    /**
     * Set by openQuestions and read by waitForQuestion to pass the result back to the screen that
     * asked for it.
     */
    private WriteActivity write;
    private Intent questionsIntent;

    @Test
    public void listsGoRoundByPrevAndNextInTheChosenLanguageAndGoodCounts() throws Exception {
        QuestionsActivity questions = openQuestions();
        ListView list = questions.findViewById(R.id.lvQuestions);
        // The list titles cycle popularity, lately, best_questions, my_questions, then back to
        // popularity. Next moves forward through that order and Prev moves backward.
        assertEquals(questions.getString(R.string.popularity), text(questions, R.id.tvTitle));
        questions.findViewById(R.id.ivNext).performClick();
        assertEquals(questions.getString(R.string.lately), text(questions, R.id.tvTitle));
        settle();
        questions.findViewById(R.id.ivNext).performClick();
        assertEquals(questions.getString(R.string.best_questions), text(questions, R.id.tvTitle));
        settle();
        questions.findViewById(R.id.ivNext).performClick();
        assertEquals(questions.getString(R.string.my_questions), text(questions, R.id.tvTitle));
        settle();
        // This device has not written any questions yet, so its own list is empty.
        assertEquals(0, list.getAdapter().getCount());
        questions.findViewById(R.id.ivNext).performClick();
        assertEquals(questions.getString(R.string.popularity), text(questions, R.id.tvTitle));
        questions.findViewById(R.id.ivPrev).performClick();
        assertEquals(questions.getString(R.string.my_questions), text(questions, R.id.tvTitle));
        // Two Prev taps from popularity go to my_questions and then best_questions, which is
        // expected to hold three questions.
        questions.findViewById(R.id.ivPrev).performClick();
        settle();
        assertEquals(3, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is not this device's question, so its edit button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.ivEdit).getVisibility());
        row.findViewById(R.id.ivGood).performClick();
        waitUntil(() -> "1".equals(((TextView) row.findViewById(R.id.tvGood)).getText().toString()));

        questions.findViewById(R.id.tvLanguage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitUntil(() -> list.getAdapter().getCount() == 1 && "ko".equals(((QuestionData) list.getAdapter().getItem(0)).language));
    }

    @Test
    public void aNewPrivateQuestionBecomesTheDaysQuestion() throws Exception {
        QuestionsActivity questions = openQuestions();
        questions.findViewById(R.id.ivWrite).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etQuestion)).setText("What was our best day?");
        ((CheckBox) dialog.findViewById(R.id.cbPublic)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForQuestion(questions, "What was our best day?");
        // The check reads the server's raw answer as text and searches for the "\"type\":1" field.
        assertTrue(post("device-a", "select_questions", "list_type", "my").contains("\"type\":1"));
        assertTrue(post("device-b", "select_questions", "list_type", "lately").indexOf("best day") < 0);
    }

    @Test
    public void ownQuestionIsEditedAndDeletedAndAPickedOneBecomesTheDaysQuestion() throws Exception {
        // A public English question is posted straight to the server first, so the my_questions
        // list has exactly one entry.
        post("device-a", "write_question", "content", "Mine?", "type", "0", "language", "en");
        QuestionsActivity questions = openQuestions();
        ListView list = questions.findViewById(R.id.lvQuestions);
        // Prev from popularity goes straight to my_questions.
        questions.findViewById(R.id.ivPrev).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.ivEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText content = dialog.findViewById(R.id.etQuestion);
        assertEquals("Mine?", content.getText().toString());
        content.setText("Mine, edited?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Mine, edited?".equals(((QuestionData) list.getAdapter().getItem(0)).content));
        settle();

        list.getAdapter().getView(0, null, list).findViewById(R.id.ivEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);

        // Next from my_questions wraps round to popularity. Its third row is picked as the day's
        // question.
        questions.findViewById(R.id.ivNext).performClick();
        settle();
        assertEquals(3, list.getAdapter().getCount());
        String picked = ((QuestionData) list.getAdapter().getItem(2)).content;
        list.performItemClick(null, 2, 2);
        waitForQuestion(questions, picked);
    }

    private QuestionsActivity openQuestions() throws Exception {
        // The write screen is opened for day 0, the day nextDay just created.
        nextDay(coupleScreen());
        write = writeScreen(0);
        write.findViewById(R.id.ivQuestionsChange).performClick();
        questionsIntent = shadowOf(write).getNextStartedActivity();
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, questionsIntent).setup().get();
        ListView list = questions.findViewById(R.id.lvQuestions);
        settle();
        return questions;
    }

    /** The questions screen closes with its result, and the write screen reloads with the day's new question. */
    private void waitForQuestion(QuestionsActivity questions, String question) throws InterruptedException {
        // Waits for the questions screen to finish, then passes its result code back with the
        // intent that opened it.
        waitUntil(questions::isFinishing);
        shadowOf(write).receiveResult(questionsIntent, shadowOf(questions).getResultCode(), null);
        waitUntil(() -> question.equals(text(write, R.id.tvQuestion)));
    }
}

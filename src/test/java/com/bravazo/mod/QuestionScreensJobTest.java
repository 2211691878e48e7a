/*
 * Drives the question screen end to end against the test server. One test sends a reply, closes
 * the conversation through CloseQuestionsActivity and reopens it. The other checks that a refused
 * reply gives the send button back and shows an error. Both start from the one question assigned
 * to the signed-in account, found by bobsQuestion, and open NewQuestionChatActivity through
 * openQuestionScreen, which copies the question's fields into intent extras and waits for the
 * transcript. Each opening builds a fresh activity, so checks made after a reopening read what the
 * server stored, not what an earlier screen held.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.Question;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J22: NewQuestionChatActivity and CloseQuestionsActivity started with their extras. */
public class QuestionScreensJobTest extends AppTestBase {

    @Test
    public void transcriptReplyCloseAndReopen() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        Question question = bobsQuestion(main);

        // The first transcript holds only the question's own text, so the reply sent below is the
        // one addition a later opening can show.
        NewQuestionChatActivity screen = openQuestionScreen(question);
        assertEquals(List.of("Do you ship to Iceland?"), QuestionChatJobTest.contents((ListView) screen.findViewById(R.id.chatList)));
        final TextView reply = (TextView) screen.findViewById(R.id.messageTxt);
        reply.setText("Ships leave on Mondays.");
        screen.findViewById(R.id.chatBtn).performClick();
        // An emptied message field is taken as the sign that the reply went through; checking any
        // earlier would race the background request.
        waitFor("reply answered", () -> reply.getText().length() == 0);

        // Polled below until it holds the URL of the close request.
        final List<String> answered = QuestionChatJobTest.answeredRequests();
        Intent close = new Intent(main, CloseQuestionsActivity.class)
                .putExtra("appId", question.getAppId())
                .putExtra("conversationId", question.getConversationId())
                .putExtra("userId", DatabaseHelper.getLoggedUser(main).getAccountId())
                .putExtra("communityShortname", "demo");
        // CloseQuestionsActivity is already finishing once setup returns, so its effect is checked
        // by waiting for a "/post/close?" request rather than through the activity.
        assertTrue(Robolectric.buildActivity(CloseQuestionsActivity.class, close).setup().get().isFinishing());
        waitFor("close answered", () -> answered.stream().anyMatch(url -> url.contains("/post/close?")));

        // Opened again, the screen holds the stored reply and, the question being closed, offers Reopen.
        screen = openQuestionScreen(question);
        assertEquals(List.of("Do you ship to Iceland?", "Ships leave on Mondays."),
                QuestionChatJobTest.contents((ListView) screen.findViewById(R.id.chatList)));
        final Button chatBtn = (Button) screen.findViewById(R.id.chatBtn);
        // Once the question is closed, the button's label changes to Reopen, and clicking it
        // reopens the question instead of sending.
        assertEquals(screen.getString(R.string.reopen), chatBtn.getText().toString());
        chatBtn.performClick();
        final String reopened = screen.getString(R.string.reopened_conversation);
        waitFor("reopened", () -> QuestionChatJobTest.messageShown(reopened));

        // This opening reuses the question object read from the list before the close, so the
        // button's label here reflects the reopening stored on the server.
        screen = openQuestionScreen(question);
        assertNotEquals(screen.getString(R.string.reopen), ((Button) screen.findViewById(R.id.chatBtn)).getText().toString());
    }

    @Test
    public void refusedReplyGivesTheButtonBackAndShowsTheError() throws Exception {
        MainActivity main = signIn(BOB, BOB_PWD);
        Question question = bobsQuestion(main);
        // The screen is open before the question is deleted under another account, so it still
        // shows the question while the server refuses the reply.
        final NewQuestionChatActivity screen = openQuestionScreen(question);
        // The contact app's moderator deletes the question meanwhile.
        callAs(ALICE, ALICE_PWD, "post/delete", new JSONObject().put("postId", question.getId()));

        ((TextView) screen.findViewById(R.id.messageTxt)).setText("Anyone there?");
        final Button send = (Button) screen.findViewById(R.id.chatBtn);
        send.performClick();
        // The button is disabled as soon as the click starts the send, before any answer arrives.
        assertFalse(send.isEnabled());
        waitFor("error snackbar", () -> {
            // The snackbar is not part of the activity's content, so its text is looked up in the
            // window's decor view; it is null until a snackbar appears.
            TextView bar = (TextView) screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            return bar != null && screen.getString(R.string.error_sending_message).equals(bar.getText().toString());
        });
        // The button is enabled again once the failure is shown, so the reply can be retried.
        assertTrue(send.isEnabled());
    }

    /** My questions → the one question assigned to bob. */
    private static Question bobsQuestion(MainActivity main) {
        openFromDrawer(main, 0);
        final ListView mine = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        // The wait requires exactly one row, so a second assigned question makes this time out
        // instead of returning the wrong question.
        waitFor("my questions", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        return (Question) mine.getAdapter().getItem(0);
    }

    /** The question screen with the extras of the question, transcript loaded. */
    private static NewQuestionChatActivity openQuestionScreen(Question question) {
        // Every opening uses the same extras, even after the server has closed or reopened the
        // question.
        Intent intent = new Intent()
                .putExtra("conversationId", question.getConversationId())
                .putExtra("postId", question.getId())
                .putExtra("appId", question.getAppId())
                .putExtra("author_email", question.getAuthor().getEmail())
                .putExtra("author_name", question.getAuthor().getAlias())
                .putExtra("status", question.getStatus());
        NewQuestionChatActivity screen = Robolectric.buildActivity(NewQuestionChatActivity.class, intent).setup().get();
        final ListView chatList = (ListView) screen.findViewById(R.id.chatList);
        // setup() returns before the transcript arrives, so this waits for a non-empty adapter and
        // callers always see loaded rows.
        waitFor("transcript", () -> chatList.getAdapter() != null && chatList.getAdapter().getCount() > 0);
        return screen;
    }
}

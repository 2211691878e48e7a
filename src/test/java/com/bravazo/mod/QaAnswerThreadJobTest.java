package com.bravazo.mod;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.fragments.CoreQAChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;

import java.util.List;

import org.junit.Test;

/** J7: a Community Q&A row opens CoreQAChatFragment; an answer is stored and shown. */
public class QaAnswerThreadJobTest extends AppTestBase {

    @Test
    public void answerIsStoredAndShown() {
        MainActivity main = signIn(BOB, BOB_PWD);
        ListView thread = openModeratedQuestion(main);
        assertEquals(List.of("Can webhooks be retried?"), QuestionChatJobTest.contents(thread));
        QuestionChatJobTest.waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        CoreQAChatFragment chat = (CoreQAChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        TextView answer = (TextView) chat.getView().findViewById(R.id.messageTxt);
        answer.setText("Yes, three times with backoff.");
        chat.getView().findViewById(R.id.chatBtn).performClick();
        final ListView shown = thread;
        waitFor("answer through Pusher", () -> QuestionChatJobTest.contents(shown).contains("Yes, three times with backoff."));
        assertEquals("", answer.getText().toString());

        // The server keeps it: the thread opened again loads it with the question.
        ListView again = openModeratedQuestion(main);
        assertEquals(List.of("Can webhooks be retried?", "Yes, three times with backoff."), QuestionChatJobTest.contents(again));
    }

    /** Community → the moderated tab → the newest question's thread, transcript loaded. */
    private static ListView openModeratedQuestion(final MainActivity main) {
        openFromDrawer(main, 10);
        final ListView list = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        waitFor("moderated questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).findViewById(R.id.contentPanel).performClick();
        waitFor("answer thread", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof CoreQAChatFragment);
        final ListView thread = (ListView) main.getFragmentManager().findFragmentById(R.id.root_frame).getView()
                .findViewById(R.id.chatList);
        waitFor("transcript", () -> thread.getAdapter() != null && thread.getAdapter().getCount() > 0);
        return thread;
    }
}

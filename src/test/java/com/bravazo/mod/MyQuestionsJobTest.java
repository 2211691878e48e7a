/*
 * Robolectric tests of My questions, opened from drawer position 0, with tab 0 holding active
 * questions and tab 1 closed ones. Load more and pull to refresh replace the list's adapter, so a
 * finished reload shows up as a new adapter object and is awaited by identity. The first test also
 * opens a chat from a card and from an assignment-notification intent. The second starts with
 * carol's empty lists and fills them with questions alice assigns to her.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.adapter.ActiveOpenQuestionAdapter;
import com.bravazo.mod.customviews.LoadMoreListView;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.questions.MyActiveQuestionsFragment;
import com.bravazo.mod.questions.MyClosedFragment;
import com.bravazo.mod.rest.domain.Question;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J3: the drawer's My questions, with the active and the closed tab. */
public class MyQuestionsJobTest extends AppTestBase {

    @Test
    public void listsOwnQuestionsRefreshesAndOpensTheChat() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 0);

        // tabPage returns the fragment shown in that tab of the pager.
        final Fragment active = tabPage(main, 0), closed = tabPage(main, 1);
        assertTrue(active instanceof MyActiveQuestionsFragment);
        assertTrue(closed instanceof MyClosedFragment);
        final ListView activeList = (ListView) active.getView().findViewById(R.id.openQList);
        final ListView closedList = (ListView) closed.getView().findViewById(R.id.openQList);
        waitFor("active questions", () -> activeList.getAdapter() != null && activeList.getAdapter().getCount() == 1);
        waitFor("closed questions", () -> closedList.getAdapter() != null && closedList.getAdapter().getCount() == 1);
        assertEquals("Can I change my username?", rowText(closedList, R.id.faqQuestionTxt));

        // Load more and pull to refresh fetch the list again.
        Object closedBefore = closedList.getAdapter();
        ((LoadMoreListView.OnLoadMoreListener) closed).onLoadMore();
        // No more closed questions exist, so load more yields a new adapter with the same single
        // row.
        waitFor("more closed questions", () -> closedList.getAdapter() != closedBefore && closedList.getAdapter().getCount() == 1);
        Object before = activeList.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) active).onRefresh();
        // Advances the main looper by a second so that delayed tasks posted by the refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("refreshed list", () -> activeList.getAdapter() != before && activeList.getAdapter().getCount() == 1);
        // endsWith allows text placed before the question in this view.
        assertTrue(rowText(activeList, R.id.questionTxt).endsWith("Do you ship to Iceland?"));

        // The card gives back its question; a tap on it opens the question chat in place of the tabs.
        Question question = (Question) activeList.getAdapter().getItem(0);
        View card = activeList.getAdapter().getView(0, null, activeList);
        // The card carries its question as a tag; assertSame requires the very instance the
        // adapter holds.
        assertSame(question, ActiveOpenQuestionAdapter.getTaggedQuestion(card));
        card.findViewById(R.id.contentPanel).performClick();
        waitFor("question chat", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);

        // The tap on an assignment notification opens the chat over My questions once: the drawer then shows the list.
        Intent tap = new Intent(main, MainActivity.class).setAction("assignedQuestion")
                .putExtra("conversationId", question.getConversationId()).putExtra("appId", question.getAppId())
                .putExtra("postId", question.getId()).putExtra("author_name", question.getAuthor().getAlias())
                .putExtra("author_email", question.getAuthor().getEmail());
        // The intent mirrors an assignment notification's, with action assignedQuestion and the
        // question's ids and author as extras.
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("the question's chat", () -> opened.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);
        openFromDrawer(opened, 0);
        assertTrue(tabPage(opened, 0) instanceof MyActiveQuestionsFragment);
    }

    @Test
    public void emptyListsShowTheQuestionsARefreshBrings() throws Exception {
        final MainActivity main = signIn(CAROL, CAROL_PWD);
        openFromDrawer(main, 0);
        final Fragment active = tabPage(main, 0), closed = tabPage(main, 1);
        final ListView activeList = (ListView) active.getView().findViewById(R.id.openQList);
        final ListView closedList = (ListView) closed.getView().findViewById(R.id.openQList);
        // Empty lists are hidden with GONE, not left visible and empty.
        waitFor("no questions", () -> activeList.getVisibility() == View.GONE && closedList.getVisibility() == View.GONE);

        // Alice assigns Carol two questions and closes one.
        SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        int carol = DatabaseHelper.getLoggedUser(main).getAccountId();
        // Carol's own account id comes from the stored logged user, and the first question's
        // conversation id is kept so it can be closed.
        String first = alice.call("post/new", question("Is the export broken?", carol)).getJSONObject("data").getString("conversationId");
        alice.call("post/close", new JSONObject().put("appId", 10).put("conversationId", first));
        alice.call("post/new", question("Can I pay by invoice?", carol));

        ((SwipeRefreshLayout.OnRefreshListener) active).onRefresh();
        ((SwipeRefreshLayout.OnRefreshListener) closed).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both adapters set means both refreshes have answered.
        waitFor("both lists", () -> activeList.getAdapter() != null && closedList.getAdapter() != null);
        assertEquals(View.VISIBLE, activeList.getVisibility());
        assertEquals(View.VISIBLE, closedList.getVisibility());
        // The closed tab shows the question alice closed.
        assertEquals("Is the export broken?", rowText(closedList, R.id.faqQuestionTxt));
    }

    private static JSONObject question(String text, int assignee) throws Exception {
        return new JSONObject().put("type", "Q").put("appId", 10).put("communityId", 1).put("content", text)
                .put("internal", true).put("postAsVisitor", false).put("assignAccountIds", assignee);
    }

    /**
     * Reads the given view of the first row only, built with no convert view.
     */
    private static String rowText(ListView list, int id) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

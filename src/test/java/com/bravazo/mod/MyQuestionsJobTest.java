package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.adapter.ActiveOpenQuestionAdapter;
import com.bravazo.mod.customviews.LoadMoreListView;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.questions.MyActiveQuestionsFragment;
import com.bravazo.mod.questions.MyClosedFragment;

import java.time.Duration;

import org.junit.Test;

/** J3: the drawer's My questions, with the active and the closed tab. */
public class MyQuestionsJobTest extends AppTestBase {

    @Test
    public void listsOwnQuestionsRefreshesAndOpensTheChat() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 0);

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
        waitFor("more closed questions", () -> closedList.getAdapter() != closedBefore && closedList.getAdapter().getCount() == 1);
        Object before = activeList.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) active).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("refreshed list", () -> activeList.getAdapter() != before && activeList.getAdapter().getCount() == 1);
        assertTrue(rowText(activeList, R.id.questionTxt).endsWith("Do you ship to Iceland?"));

        // The card gives back its question; a tap on it opens the question chat in place of the tabs.
        View card = activeList.getAdapter().getView(0, null, activeList);
        assertSame(activeList.getAdapter().getItem(0), ActiveOpenQuestionAdapter.getItemPosition(card));
        card.findViewById(R.id.contentPanel).performClick();
        waitFor("question chat", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);
    }

    private static String rowText(ListView list, int id) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Exercises the Community Q&A screen, reached at drawer position 10, with a moderated tab at index
 * 0 and an all-apps tab at index 1. One test lists questions and deletes one, one recovers from
 * rejected loads by refreshing, and one leaves the screens while their requests are held back. The
 * tests share two pieces of state: the session token kept in the "BravazoModeratorPrefs"
 * preferences and the request queue from RequestManager. A token the server refuses makes the
 * loads fail, and stopping the queue holds every request until it is started again.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.adapter.CoreQaAdapter;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.questions.AllAppsCoreQAFragment;
import com.bravazo.mod.questions.ModeratedCoreQAFragment;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J5: the drawer's Community Q&A, with the moderated and the all-apps tab, and a question's delete button. */
public class CommunityQaJobTest extends AppTestBase {

    @Test
    public void listsModeratedQuestionsAndDeletesOne() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 10);

        final ModeratedCoreQAFragment moderated = (ModeratedCoreQAFragment) tabPage(main, 0);
        assertTrue(tabPage(main, 1) instanceof AllAppsCoreQAFragment);
        final ListView list = (ListView) moderated.getView().findViewById(R.id.openQList);
        final ListView all = (ListView) tabPage(main, 1).getView().findViewById(R.id.openQList);
        // Bob moderates Developer Q&A only; the other tab holds both Q&A apps.
        waitFor("moderated questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        waitFor("all Q&A questions", () -> all.getAdapter() != null && all.getAdapter().getCount() == 6);

        // Only questions of moderated apps offer the actions: Product Q&A's newest does not.
        View other = all.getAdapter().getView(3, null, all);
        assertEquals("Which file formats can I import?", ((TextView) other.findViewById(R.id.questionTxt)).getText().toString().trim());
        assertEquals(View.GONE, other.findViewById(R.id.actionLayout).getVisibility());

        View newest = list.getAdapter().getView(0, null, list);
        // The adapter tags each row view with its question; assertSame checks identity, so the
        // delete button acts on that exact item.
        assertSame(list.getAdapter().getItem(0), CoreQaAdapter.getTaggedQuestion(newest));
        assertEquals("Can webhooks be retried?", ((TextView) newest.findViewById(R.id.questionTxt)).getText().toString().trim());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.actionLayout).getVisibility());
        newest.findViewById(R.id.deleteBtn).performClick();
        // A showing dialog is taken as the sign that the delete has been answered.
        waitFor("deleted", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The server no longer holds it: a refresh lists the other two.
        final Object before = list.getAdapter();
        moderated.onRefresh();
        // Advances the Robolectric clock so the refresh's delayed main-looper tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("refreshed list", () -> list.getAdapter() != before && list.getAdapter().getCount() == 2);
    }

    @Test
    public void aRefusedLoadThenARefreshShowsTheLists() {
        MainActivity main = signIn(BOB, BOB_PWD);
        SharedPreferences prefs = main.getSharedPreferences("BravazoModeratorPrefs", 0);
        String token = prefs.getString("token", null);
        // The old token is kept for restoring. commit writes at once, so the loads that follow
        // send the refused value.
        prefs.edit().putString("token", "revoked").commit();
        openFromDrawer(main, 10);
        for (int tab = 0; tab < 2; tab++) {
            final View page = tabPage(main, tab).getView();
            // Each tab shows its no-data panel once its load has been refused.
            waitFor("error panel", () -> page.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        }

        // With the token restored, each tab is refreshed by hand rather than by a swipe.
        prefs.edit().putString("token", token).commit();
        for (int tab = 0; tab < 2; tab++) {
            final View page = tabPage(main, tab).getView();
            final ListView list = (ListView) page.findViewById(R.id.openQList);
            ((SwipeRefreshLayout.OnRefreshListener) tabPage(main, tab)).onRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor("refreshed list", () -> list.getAdapter() != null);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.noDataLayout).getVisibility());
        }
    }

    @Test
    public void questionScreensLeftBeforeTheirListsArrive() {
        MainActivity main = signIn(BOB, BOB_PWD);
        // A refused token means every list request gets an error answer; the test only counts
        // answers.
        main.getSharedPreferences("BravazoModeratorPrefs", 0).edit().putString("token", "revoked").commit();
        // The list it returns is checked later for stream URLs, so it is taken before any request
        // is held.
        final List<String> answered = QuestionChatJobTest.answeredRequests();
        // The lists' requests wait while the user goes on through Community, My questions, All questions to the FAQ.
        RequestManager.getRequestQueue().stop();
        openFromDrawer(main, 10);
        openFromDrawer(main, 0);
        openFromDrawer(main, 1);
        openFromDrawer(main, 9);
        // The question tabs went with their screen.
        assertNull(main.getFragmentManager().findFragmentById(R.id.root_frame));

        RequestManager.getRequestQueue().start();
        // The held stream requests of every opened list must still be answered, even though the
        // fragments that sent them are gone.
        waitFor("the six lists answered", () -> answered.stream().filter(url -> url.contains("/v2/stream")).count() == 6);
    }
}

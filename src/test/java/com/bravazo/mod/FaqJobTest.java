/*
 * Robolectric tests drive the FAQ screen opened from the drawer and check it against the server.
 * Each test signs in, waits for the RecyclerView adapter to reach an expected count, and then
 * filters through the toolbar SearchView or creates FAQs through the MaterialDialog. New FAQs come
 * back to the list through the server's new_faq event, so every count after a change is awaited
 * rather than asserted at once. FaqStreamFragment keeps static faqs and adapter fields, which the
 * last test clears to get fresh-start behaviour. Rows are read through the bound and question
 * helpers rather than through on-screen children.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.bravazo.mod.fragments.FaqStreamFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.RequestManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J14: the drawer's FAQ screen lists and searches the FAQs; a new FAQ is stored and comes back through new_faq. */
public class FaqJobTest extends AppTestBase {

    @Test
    public void faqsAreListedSearchedAndANewOneRefreshesTheList() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Drawer position 9 must yield a FaqStreamFragment; any other fragment there fails the
        // cast before a single assertion runs.
        FaqStreamFragment faq = (FaqStreamFragment) openFromDrawer(main, 9);
        final RecyclerView list = (RecyclerView) faq.getView().findViewById(R.id.faqRecyclerView);
        // The list loads asynchronously, and the server starts with two FAQs for this community. A
        // null adapter is checked first because the adapter is only set once the first answer
        // arrives.
        waitFor("the FAQs", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled later than the fragment's view, so the search item has to
        // exist before its action view is read.
        waitFor("the FAQ menu", () -> menu.findItem(R.id.action_search) != null);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Passing false sets the text without submitting it; the filter still runs, and the
        // uppercase query matching a question with "phone" in it shows that matching ignores case.
        search.setQuery("PHONE", false);
        // Asserted without waiting, so the adapter's filtering must finish synchronously inside
        // setQuery.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Which plans include phone support?", question(list, 0));
        // Bound again, the row shows its own two tags, not also those of the rows bound before.
        assertEquals(2, ((ViewGroup) bound(list, 0).findViewById(R.id.tagsChipView)).getChildCount());

        // Create: both fields are needed; then the FAQ is published.
        menu.performIdentifierAction(R.id.action_create_faq, 0);
        // The latest dialog is the one the create action has just shown. Its custom view holds the
        // two fields.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText question = (EditText) dialog.getCustomView().findViewById(R.id.questionTxt);
        EditText answer = (EditText) dialog.getCustomView().findViewById(R.id.answerTxt);
        // With both fields empty, the positive button sets an error on the question field and
        // leaves the dialog open instead of sending anything.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(question.getError());
        assertTrue(dialog.isShowing());

        question.setText("Can I export my chats?");
        answer.setText("Yes, from the settings page.");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Valid input closes the dialog. The row is not added locally: the count only reaches 3
        // once the new_faq event has refreshed the list.
        assertTrue(!dialog.isShowing());
        waitFor("the list refreshed by new_faq", () -> list.getAdapter().getItemCount() == 3);
        // The new FAQ is bound at position 2, after the two existing ones.
        assertEquals("Can I export my chats?", question(list, 2));
    }

    /**
     * Covers a page-level FAQ: statusBtn switches the dialog to the page-level form, and the URL
     * typed into urlTxt must be stored with the FAQ on the server.
     */
    @Test
    public void aPageLevelFaqKeepsItsUrl() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        FaqStreamFragment faq = (FaqStreamFragment) openFromDrawer(main, 9);
        final RecyclerView list = (RecyclerView) faq.getView().findViewById(R.id.faqRecyclerView);
        waitFor("the FAQs", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor("the FAQ menu", () -> menu.findItem(R.id.action_create_faq) != null);

        menu.performIdentifierAction(R.id.action_create_faq, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.questionTxt)).setText("Where are the plans?");
        ((EditText) dialog.getCustomView().findViewById(R.id.answerTxt)).setText("On the pricing page.");
        // statusBtn is clicked before urlTxt is filled, following the order the screen is used in.
        dialog.getCustomView().findViewById(R.id.statusBtn).performClick();
        ((EditText) dialog.getCustomView().findViewById(R.id.urlTxt)).setText("https://demo.test/pricing");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the list refreshed by new_faq", () -> list.getAdapter().getItemCount() == 3);

        // The server's faq/stream answer is read directly, and its first entry is the FAQ just
        // created.
        JSONObject newest = callAs(BOB, BOB_PWD, "faq/stream", new JSONObject().put("communityId", 1).put("shortName", "demo"))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("Where are the plans?", newest.getString("question"));
        assertEquals("https://demo.test/pricing", newest.getString("url"));
    }

    /** Scrolled to its end, the list asks once for the rest of the server's FAQs and shows them all. */
    @Test
    public void theRestLoadsOnceAtTheEnd() throws Exception {
        // 88 new FAQs plus the 2 already there make 90. The first page holds 80, so exactly one
        // more request should bring the remaining 10.
        SecondAccount bob = new SecondAccount(BOB, BOB_PWD);
        for (int i = 1; i <= 88; i++) {
            bob.call("faq/new", new JSONObject().put("communityId", bob.communityId).put("question", "Question " + i).put("answer", "Answer"));
        }
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Request events can arrive off the test thread, so a copy-on-write list lets them be
        // appended while waitFor reads it.
        final List<String> asked = new CopyOnWriteArrayList<>();
        RequestManager.getRequestQueue().addRequestEventListener((request, event) -> {
            // Only queued stream requests carrying a query string are recorded; other traffic on
            // the shared queue is ignored.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/faq/stream?")) asked.add(request.getUrl());
        });
        FaqStreamFragment faq = (FaqStreamFragment) openFromDrawer(main, 9);
        final RecyclerView list = (RecyclerView) faq.getView().findViewById(R.id.faqRecyclerView);
        waitFor("the first 80", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 80);

        // At the end, and a little back, before the answer comes.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        waitFor("all 90", () -> list.getAdapter().getItemCount() == 90);
        // Two requests means the first page plus one load-more request, with no duplicate from the
        // second scroll.
        assertEquals(2, asked.size());
        // Position 89 is the last of 90 rows and holds the last FAQ created.
        assertEquals("Question 88", question(list, 89));
        // One drag helper on the list, that of the adapter shown.
        assertEquals(1, list.getItemDecorationCount());
    }

    /** A search typed before the first answer waits for it; after an empty answer, the first FAQ published shows. */
    @Test
    public void searchBeforeTheListAndAFirstFaqAfterNone() throws Exception {
        // Clears the static cache by reflection; otherwise FAQs cached by an earlier test would
        // show at once, and the search would not have to wait for the first answer.
        setStatic(FaqStreamFragment.class, "faqs", null); // as on a fresh start
        setStatic(FaqStreamFragment.class, "adapter", null);
        SecondAccount bob = new SecondAccount(BOB, BOB_PWD);
        // Reads every FAQ on the server and sends faq/update with only its id. After this the
        // stream answer is expected to be empty, as the wait for noDataPanel below relies on.
        JSONArray faqs = bob.call("faq/stream", new JSONObject().put("communityId", bob.communityId)).getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < faqs.length(); i++) {
            bob.call("faq/update", new JSONObject().put("faqId", faqs.getJSONObject(i).getInt("id")));
        }
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Waits until the live-event connection is up, so the later new_faq event is not missed.
        QuestionChatJobTest.waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        // Stopping the queue holds the first stream request back while the search text is entered.
        // Starting it again releases the request, so the search is typed before any answer exists.
        RequestManager.getRequestQueue().stop();
        FaqStreamFragment faq = (FaqStreamFragment) openFromDrawer(main, 9);
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor("the FAQ menu", () -> menu.findItem(R.id.action_search) != null);
        menu.performIdentifierAction(R.id.action_search, 0);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery("reset", false);
        RequestManager.getRequestQueue().start();

        final View noData = faq.getView().findViewById(R.id.noDataPanel);
        final RecyclerView list = (RecyclerView) faq.getView().findViewById(R.id.faqRecyclerView);
        // An empty answer shows the no-data panel instead of the list.
        waitFor("the empty answer", () -> noData.getVisibility() == View.VISIBLE);
        // The FAQ is published by another session, so only the new_faq event can bring it to this
        // screen.
        bob.call("faq/new", new JSONObject().put("communityId", bob.communityId).put("question", "Is there a trial?").put("answer", "Yes."));
        // The adapter may still be null after the empty answer, hence the null check before
        // counting.
        waitFor("the first FAQ", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, noData.getVisibility());
    }

    /**
     * Reads the question text of any position by binding a fresh row, independent of what is laid
     * out on screen.
     */
    private static String question(RecyclerView list, int position) {
        return ((TextView) bound(list, position).findViewById(R.id.faqQuestionTxt)).getText().toString();
    }

    /**
     * Creates a new view holder of the position's view type and binds it by hand. This works for
     * off-screen positions too, and each call gives a freshly bound row.
     */
    private static View bound(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(row, position);
        return row.itemView;
    }
}

/*
 * Tests the All questions screen, which is drawer row type 1. Its first tab page must be an
 * OpenFragment and its second a ClosedFragment, and their lists (both with the id openQList) fill
 * to 20 and 2 rows, newest first. The first test then drives the menu: Add must start
 * CreateQuestionActivity for app 10. Mute and Unmute go through a MaterialDialog whose choice is
 * written to the BravazoModeratorPrefs preferences and then removed from them. The second test
 * stores a bad token so that both tabs show the error panel, then puts the real token back and
 * checks that a refresh brings each list back.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.questions.ClosedFragment;
import com.bravazo.mod.questions.OpenFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J4: the drawer's All questions, with the open and the closed tab, and its add and mute menu items. */
public class AllQuestionsJobTest extends AppTestBase {

    @Test
    public void listsOpenAndClosedQuestionsAddsAndMutes() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 1);

        assertTrue(tabPage(main, 0) instanceof OpenFragment);
        assertTrue(tabPage(main, 1) instanceof ClosedFragment);
        final ListView open = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        final ListView closed = (ListView) tabPage(main, 1).getView().findViewById(R.id.openQList);
        // Both waits poll until an adapter exists, because the lists are filled from server
        // answers that are handled on the main looper.
        waitFor("open questions", () -> open.getAdapter() != null && open.getAdapter().getCount() == 20);
        waitFor("closed questions", () -> closed.getAdapter() != null && closed.getAdapter().getCount() == 2);
        // Newest first.
        TextView newest = (TextView) open.getAdapter().getView(0, null, open).findViewById(R.id.questionTxt);
        assertTrue(newest.getText().toString().endsWith("How much does the premium plan cost?"));

        // "Add" opens the create screen for the contact app.
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateQuestionActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(10, add.getIntExtra("appId", 0));

        // Mute: the choice is stored for the contact app.
        shadowOf(main).clickMenuItem(R.id.action_mute_messenger);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // performItemClick selects the first option as a tap would. The positive button then
        // applies that choice.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.getSharedPreferences("BravazoModeratorPrefs", 0).getBoolean("PUBBLEMOD10", false));

        // While muted the dialog offers Unmute, which drops the stored choice.
        shadowOf(main).clickMenuItem(R.id.action_mute_messenger);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        options = dialog.getListView();
        // Opening the same item again must offer Unmute at position 0, which shows that the dialog
        // reads the stored flag when it is built.
        assertEquals("Unmute", options.getAdapter().getItem(0).toString());
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(main.getSharedPreferences("BravazoModeratorPrefs", 0).contains("PUBBLEMOD10"));
    }

    @Test
    public void aRefusedStreamShowsTheErrorPanelUntilARefreshLoads() {
        MainActivity main = signIn(BOB, BOB_PWD);
        SharedPreferences prefs = main.getSharedPreferences("BravazoModeratorPrefs", 0);
        String token = prefs.getString("token", null);
        // commit writes at once, so the bad token is already stored when the drawer opens and the
        // tabs make their first requests.
        prefs.edit().putString("token", "revoked").commit();
        openFromDrawer(main, 1);

        // Each of the two tabs must reach the same state: the panel visible with the error
        // subtitle, and the list gone.
        for (int tab = 0; tab < 2; tab++) {
            final View page = tabPage(main, tab).getView();
            waitFor("error panel", () -> page.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.no_data_subtitle_error),
                    ((TextView) page.findViewById(R.id.loadingSubtitleTxt)).getText().toString());
            assertEquals(View.GONE, page.findViewById(R.id.openQList).getVisibility());
        }

        // Accepted again, a pull to refresh shows each list in place of the panel, and no spinner.
        prefs.edit().putString("token", token).commit();
        for (int tab = 0; tab < 2; tab++) {
            final View page = tabPage(main, tab).getView();
            final ListView list = (ListView) page.findViewById(R.id.openQList);
            ((SwipeRefreshLayout.OnRefreshListener) tabPage(main, tab)).onRefresh();
            // Calling onRefresh directly does what a pull gesture would. Moving the main looper on
            // by one second lets delayed posts run before the adapter is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor("refreshed list", () -> list.getAdapter() != null);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.noDataLayout).getVisibility());
            // The spinner must also end hidden, so a refresh that loaded leaves no spinner behind.
            assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
        }
    }
}

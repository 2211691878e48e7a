/*
 * Checks that switching community in ChooseCommunitiesActivity changes the default community
 * stored for the logged user, and with it the drawer that a freshly started MainActivity builds.
 * It also checks that only drawing the spinner's drop-down rows leaves the choice alone. Both
 * tests first sign ALICE in and confirm the preselected community on the login screen, so the
 * chooser always opens for a logged-in user whose default is the first community. The private
 * dashboard helper holds each MainActivity until its drawer has loaded, before any rows are read.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J17: another community chosen in ChooseCommunitiesActivity becomes the one the dashboard shows. */
public class ChooseCommunityJobTest extends AppTestBase {

    @Test
    public void theDashboardFollowsTheChosenCommunity() {
        // Alice belongs to two communities; the sign-in chooser takes the first, demo.
        final LoginActivity login = submitLogin(ALICE, ALICE_PWD).get();
        // The panel turns visible only once the login answer has listed the user's communities, so
        // clicking earlier would find nothing to confirm.
        waitFor("community panel", () -> login.findViewById(R.id.communityPanel).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.selectedCommunityBtn).performClick();
        // The login activity finishing marks the hand-off to the MainActivity that it starts.
        waitFor("main", login::isFinishing);
        MainActivity demo = dashboard(startedBy(login, MainActivity.class).get());
        assertTrue(DashboardJobTest.drawerRows(demo).containsAll(List.of("general", "staff", "bob", "carol")));

        final ChooseCommunitiesActivity chooser = Robolectric.buildActivity(ChooseCommunitiesActivity.class).setup().get();
        Spinner spinner = (Spinner) chooser.findViewById(R.id.spinner);
        // One entry per community of ALICE, so index 1 is the second community.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        // Runs pending main-looper work so that the new selection reaches the activity before the
        // choose button reads it.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.chooseBtn).performClick();
        assertTrue(chooser.isFinishing());

        // Reads back from the local database what the chooser saved on its click.
        User user = DatabaseHelper.getLoggedUser(chooser);
        assertEquals("second", user.getDefaultCommunityShortName());
        assertEquals(2, user.getDefaultCommunityId());
        // The chooser starts its own MainActivity, which must load the second community's data.
        MainActivity second = dashboard(startedBy(chooser, MainActivity.class).get());
        // The second community has an open contact app without questions, and no channels or other members.
        List<String> rows = DashboardJobTest.drawerRows(second);
        // Header rows are left out by drawerRows, so index 1 is All questions and its count in
        // brackets is zero.
        assertEquals("All questions(0)", rows.get(1));
        assertEquals("FAQ", rows.get(3));
        assertFalse(rows.toString(), rows.contains("general") || rows.contains("bob"));
        // Live events now come from the second community.
        QuestionChatJobTest.waitForLiveEvents(user);
    }

    @Test
    public void drawingTheDropDownChoosesNothing() {
        final LoginActivity login = submitLogin(ALICE, ALICE_PWD).get();
        waitFor("community panel", () -> login.findViewById(R.id.communityPanel).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.selectedCommunityBtn).performClick();
        waitFor("main", login::isFinishing);

        // The drop-down draws each row; the user taps demo, already chosen, so no selection comes.
        ChooseCommunitiesActivity chooser = Robolectric.buildActivity(ChooseCommunitiesActivity.class).setup().get();
        Spinner spinner = (Spinner) chooser.findViewById(R.id.spinner);
        shadowOf(Looper.getMainLooper()).idle();
        // A null convertView makes the adapter inflate and bind every drop-down row, as the opened
        // popup would.
        for (int i = 0; i < spinner.getCount(); i++) spinner.getAdapter().getDropDownView(i, null, spinner);
        chooser.findViewById(R.id.chooseBtn).performClick();
        assertTrue(chooser.isFinishing());
        // No selection arrived, so the stored default is unchanged.
        assertEquals("demo", DatabaseHelper.getLoggedUser(chooser).getDefaultCommunityShortName());
    }

    /**
     * A visible refresh button means the load failed, and a fixed set of drawer entries comes
     * before any channels, so the wait needs both a hidden button and more than four items.
     */
    private static MainActivity dashboard(final MainActivity main) {
        waitFor("dashboard", () -> main.findViewById(R.id.refreshBtn).getVisibility() != View.VISIBLE
                && ((ListView) main.findViewById(R.id.drawerListView)).getCount() > 4);
        return main;
    }
}

/*
 * Checks that notification settings edited in NotificationSettingsFragment are written to the
 * logged-in user row and read back when the screen opens again. open reaches the fragment through
 * the profile sheet and waits for its three list rows and the toolbar's Save item. The test
 * toggles Monday and Wednesday, the all-day switch and the first two list rows, saves through the
 * toolbar menu, and compares the stored User with the copy read before editing. A second pass
 * turns the rows back and saves again, and opening another drawer screen must remove both the
 * fragment and Save.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.bravazo.mod.fragments.NotificationSettingsFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.User;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** J16: the profile sheet's notification settings are saved to the user row and shown again. */
public class NotificationSettingsJobTest extends AppTestBase {

    @Test
    public void daysAllDaySoundAndVibrateAreSavedAndShownAgain() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Read before any change, so each later assertion expects the negation of this value and
        // the test holds for either starting state.
        User before = DatabaseHelper.getLoggedUser(main);
        View settings = open(main);
        // Paused and resumed, as when the screen goes off and on, the screen keeps its Save action.
        mainScreen.pause().resume();
        // After the pause and resume the Save item must be in the toolbar menu again, or
        // performIdentifierAction below would find nothing to run.
        waitFor("Save again", () -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save) != null);
        settings.findViewById(R.id.mDay).performClick();
        settings.findViewById(R.id.wDay).performClick();
        Switch allDay = (Switch) settings.findViewById(R.id.notificationSwitch);
        // Flipped relative to its current state rather than set, to match the negation check
        // below.
        allDay.setChecked(!allDay.isChecked());
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        // The first two of the three rows are toggled; the assertions below expect sound and
        // vibrate both flipped.
        prefs.getChildAt(0).findViewById(R.id.switcher).performClick();
        prefs.getChildAt(1).findViewById(R.id.switcher).performClick();
        // Tracking an event ends its timing; Mixpanel counts whole seconds.
        BravazoApplication.mixpanel.timeEvent("Pressed save in notifications");
        // The wait exceeds one second so a running timer would read nonzero; because Mixpanel
        // counts whole seconds, a shorter wait could read 0 even if the timer had not been
        // stopped.
        Thread.sleep(1100);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // A reading of 0 after Save means the save tracked the event and so ended its timer; the
        // delta of 0 demands an exact match.
        assertEquals(0, BravazoApplication.mixpanel.eventElapsedTime("Pressed save in notifications"), 0);

        User saved = DatabaseHelper.getLoggedUser(main);
        // Days are stored comma separated and compared as sets, so order does not matter: "W,M"
        // passes as well as "M,W".
        assertEquals(new HashSet<>(Arrays.asList("M", "W")), new HashSet<>(Arrays.asList(saved.getNotificationDays().split(","))));
        assertEquals(!before.isNotificationAllDayAllowed(), saved.isNotificationAllDayAllowed());
        assertEquals(!before.isNotificationSound(), saved.isNotificationSound());
        assertEquals(!before.isNotificationVibrate(), saved.isNotificationVibrate());
        // The alias must come through the save unchanged.
        assertEquals("bob", saved.getAlias());

        // Opened again, the screen shows what was saved.
        settings = open(main);
        // The day buttons' selected state reflects the stored days; Friday was never picked, so it
        // must stay unselected.
        assertTrue(settings.findViewById(R.id.mDay).isSelected());
        assertTrue(settings.findViewById(R.id.wDay).isSelected());
        assertTrue(!settings.findViewById(R.id.fDay).isSelected());
        assertEquals(saved.isNotificationAllDayAllowed(), ((Switch) settings.findViewById(R.id.notificationSwitch)).isChecked());
        // The check boxes show the saved state: a tap turns each back, as saved next.
        prefs = (ListView) settings.findViewById(android.R.id.list);
        // Tapping again flips each row back, so after the next save the stored values must equal
        // those read before the test.
        prefs.getChildAt(0).findViewById(R.id.switcher).performClick();
        prefs.getChildAt(1).findViewById(R.id.switcher).performClick();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Each getLoggedUser call reads the user row again, so these see the second save.
        assertEquals(before.isNotificationSound(), DatabaseHelper.getLoggedUser(main).isNotificationSound());
        assertEquals(before.isNotificationVibrate(), DatabaseHelper.getLoggedUser(main).isNotificationVibrate());

        // Another screen from the drawer takes the settings away, with their Save action.
        openFromDrawer(main, 9);
        // After drawer entry 9 opens, the frame container holds no fragment from the support
        // manager.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save));
    }

    /**
     * Opens the settings through profile sheet entry 1 and returns the fragment's root view once
     * its list has three rows and Save is in the toolbar.
     */
    private static View open(final MainActivity main) {
        profileSheet(main, 1);
        final Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(shown instanceof NotificationSettingsFragment);
        // Both must hold, because the test clicks the list rows and saves through the toolbar
        // item.
        waitFor("the settings rows", () -> ((ListView) shown.getView().findViewById(android.R.id.list)).getChildCount() == 3
                && ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save) != null);
        return shown.getView();
    }
}

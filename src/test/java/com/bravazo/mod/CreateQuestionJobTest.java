/*
 * Drives CreateQuestionActivity from the add menu item of the All questions screen. It checks that
 * internal and visitor questions reach the server and show in the list, that a visitor question
 * needs a name plus either a valid email or a phone number, and that tapping a moderator in the
 * assign drop-down assigns the question. Fields are filled with setText, and the outcome is judged
 * by whether the activity finishes. Because the server may store a new question after the list's
 * first load, waitForRow keeps refreshing the tab until the question's row turns up.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravazo.mod.customviews.IntlPhoneInput;

import java.time.Duration;

import org.junit.Test;

/** J9: a question created from All questions' add item, internal or for a visitor. */
public class CreateQuestionJobTest extends AppTestBase {

    @Test
    public void internalAndVisitorQuestionsAreStored() {
        MainActivity main = signIn(BOB, BOB_PWD);
        // Drawer position 1 opens All questions, whose menu holds the add item.
        openFromDrawer(main, 1);

        CreateQuestionActivity create = openCreate(main);
        ((RadioButton) create.findViewById(R.id.askInternalRadioBtn)).setChecked(true);
        // An internal question needs only its text.
        type(create, R.id.internalQuestionTxt, "Please restock the spare chargers");
        create.findViewById(R.id.createBtn).performClick();
        // Finishing on the click means the form passed its checks and the question was sent.
        assertTrue(create.isFinishing());

        create = openCreate(main);
        ((RadioButton) create.findViewById(R.id.askAsCustomerRadioBtn)).setChecked(true);
        type(create, R.id.customerQuestionTxt, "Can I pay by bank transfer?");
        type(create, R.id.nameTxt, "Zoe Visitor");
        type(create, R.id.emailTxt, "zoe@visitor.test");
        create.findViewById(R.id.createBtn).performClick();
        assertTrue(create.isFinishing());

        // Both are open questions of the contact app: the list shows them once the server holds them.
        View visitor = waitForRow(tabPage(main, 0), "Can I pay by bank transfer?");
        assertEquals("Zoe Visitor", ((TextView) visitor.findViewById(R.id.qAuthorTxt)).getText().toString().trim());
        View internal = waitForRow(tabPage(main, 0), "Please restock the spare chargers");
        // The questionType marker is shown on the internal question's row.
        assertEquals(View.VISIBLE, internal.findViewById(R.id.questionType).getVisibility());
    }

    @Test
    public void visitorQuestionNeedsNameAndEmailOrPhone() {
        MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 1);
        CreateQuestionActivity create = openCreate(main);
        ((RadioButton) create.findViewById(R.id.askAsCustomerRadioBtn)).setChecked(true);
        type(create, R.id.customerQuestionTxt, "Where is my parcel?");
        // A malformed email with no name should be refused.
        type(create, R.id.emailTxt, "not-an-email");

        create.findViewById(R.id.createBtn).performClick();
        // The activity stays open and both fields carry an error: the name is empty and the email
        // is invalid.
        assertFalse(create.isFinishing());
        EditText name = (EditText) create.findViewById(R.id.nameTxt), email = (EditText) create.findViewById(R.id.emailTxt);
        assertNotNull(name.getError());
        assertNotNull(email.getError());

        // A valid phone number stands in for the email.
        type(create, R.id.nameTxt, "Pat Parcel");
        // The phone input is a custom view whose first child is the EditText that holds the
        // number.
        IntlPhoneInput phone = (IntlPhoneInput) create.findViewById(R.id.phoneTxt);
        ((EditText) phone.getChildAt(0)).setText("+41 44 668 18 00");
        create.findViewById(R.id.createBtn).performClick();
        // With a valid phone, the earlier email error is cleared and the form is accepted.
        assertNull(email.getError());
        assertTrue(create.isFinishing());
        waitForRow(tabPage(main, 0), "Where is my parcel?");
    }

    @Test
    public void theTappedModeratorIsAssigned() {
        MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 1);
        CreateQuestionActivity create = openCreate(main);
        ((RadioButton) create.findViewById(R.id.askAsCustomerRadioBtn)).setChecked(true);
        type(create, R.id.customerQuestionTxt, "Is there a student discount?");
        type(create, R.id.nameTxt, "Sam Student");
        type(create, R.id.emailTxt, "sam@visitor.test");

        // The dropdown binds every row (moderators, then channels); the tapped one is assigned.
        AutoCompleteTextView assign = (AutoCompleteTextView) create.findViewById(R.id.assignAutocomplete);
        // The assign field's adapter holds moderators first, then channels.
        ListAdapter options = assign.getAdapter();
        View bobRow = null;
        for (int i = 0; i < options.getCount(); i++) {
            // A null convertView and a new parent make each call inflate and bind a fresh row.
            View row = options.getView(i, null, new FrameLayout(create));
            // Keeps the row whose label is bob; if none matches, bobRow stays null and the next
            // line throws.
            if ("bob".equals(((TextView) row.findViewById(R.id.textViewItem)).getText().toString())) bobRow = row;
        }
        // Clicking the bound row view runs the listener the adapter set on it, which fills the
        // field with that name.
        bobRow.findViewById(R.id.textViewItem).performClick();
        assertEquals("bob", assign.getText().toString());
        create.findViewById(R.id.createBtn).performClick();

        // Assigned to bob, so it is one of his questions.
        openFromDrawer(main, 0);
        waitForRow(tabPage(main, 0), "Is there a student discount?");
    }

    private static CreateQuestionActivity openCreate(MainActivity main) {
        // The shadow fires the add menu item as if the user had tapped it.
        shadowOf(main).clickMenuItem(R.id.action_add);
        return startedBy(main, CreateQuestionActivity.class).get();
    }

    /**
     * Sets the text directly, so no key events or input filters run.
     */
    private static void type(CreateQuestionActivity create, int id, String text) {
        ((EditText) create.findViewById(id)).setText(text);
    }

    /** Pulls the list to refresh until a row ends with the text, and returns that row. */
    private static View waitForRow(final Fragment page, final String text) {
        final ListView list = (ListView) page.getView().findViewById(R.id.openQList);
        // The lambda can only capture effectively final locals, so one-element arrays carry the
        // last scanned adapter and the found row between polls.
        final ListAdapter[] seen = {null};
        final View[] row = {null};
        waitFor(text, () -> {
            ListAdapter adapter = list.getAdapter();
            // A refresh installs a new adapter, so seeing the same one again means the refresh has
            // not been answered yet.
            if (adapter == null || adapter == seen[0]) return false;
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, list);
                // Matching by the end of the text still finds the row if it puts anything before
                // the question.
                if (((TextView) v.findViewById(R.id.questionTxt)).getText().toString().endsWith(text)) {
                    row[0] = v;
                    return true;
                }
            }
            // Marks this adapter as scanned, then asks for a refresh and lets the main looper run
            // it.
            seen[0] = adapter;
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return false;
        });
        // Set by the poll that returned true.
        return row[0];
    }
}

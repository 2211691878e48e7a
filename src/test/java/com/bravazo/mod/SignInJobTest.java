/*
 * Checks sign-in from the launcher against the test server. The cases are a stored session that
 * reopens the dashboard, a token with no stored user being dropped, the community chooser for
 * accounts with several communities, an account with no community, and the form's own errors. The
 * tests rely on AppTestBase's signIn and submitLogin, and one of them uses reflection to change an
 * account in the server's data before it signs in.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1: sign in from the launcher. */
public class SignInJobTest extends AppTestBase {

    @Test
    public void oneCommunityOpensTheDashboardAndKeepsTheSession() {
        MainActivity main = signIn(BOB, BOB_PWD);

        User user = DatabaseHelper.getLoggedUser(main);
        assertEquals("bob", user.getAlias());
        assertNotNull(GeneralUtils.getToken(main));
        assertNotNull(GeneralUtils.getDeviceId(main));

        // A stored token skips the form.
        LoginActivity again = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredTokenWithoutItsUserGoesBackToTheForm() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Stores a token with no signed-in user in the database; MainActivity must then send the
        // user to LoginActivity and remove the token.
        app.getSharedPreferences("BravazoModeratorPrefs", 0).edit().putString("token", "left-over").commit();

        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(GeneralUtils.getToken(main));
    }

    @Test
    public void severalCommunitiesShowTheChooserFirst() {
        final LoginActivity login = submitLogin(ALICE, ALICE_PWD).get();
        // This account belongs to several communities, so the chooser panel appears first, and the
        // community selected there becomes the default.
        final View panel = login.findViewById(R.id.communityPanel);
        waitFor("community panel", () -> panel.getVisibility() == View.VISIBLE);

        ((Button) login.findViewById(R.id.selectedCommunityBtn)).performClick();
        waitFor("main", login::isFinishing);
        assertEquals("demo", DatabaseHelper.getLoggedUser(login).getDefaultCommunityShortName());
    }

    @Test
    public void anAccountInNoCommunityStillSignsIn() throws Exception {
        // Carol is taken out of her only community on the server.
        Object data = field(server, "data");
        java.lang.reflect.Method byEmail = data.getClass().getDeclaredMethod("accountByEmail", String.class);
        byEmail.setAccessible(true);
        ((java.util.List<?>) field(byEmail.invoke(data, CAROL), "communities")).clear();

        final LoginActivity login = submitLogin(CAROL, CAROL_PWD).get();
        waitFor("main", login::isFinishing);
        assertEquals("carol", DatabaseHelper.getLoggedUser(login).getAlias());
        startedBy(login, MainActivity.class);
    }

    /**
     * Reads a private field declared on the owner's exact class; a field that is only inherited is
     * not found, and the call throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void formErrorsAndWrongPassword() {
        // Empty fields are caught before any request and reported in a toast.
        LoginActivity login = submitLogin("", "").get();
        assertEquals(login.getString(R.string.complete_fields), ShadowToast.getTextOfLatestToast());

        TextView email = (TextView) login.findViewById(R.id.email);
        email.setText("not-an-email");
        ((TextView) login.findViewById(R.id.pwd)).setText("whatever1");
        login.findViewById(R.id.signInBtn).performClick();
        // A malformed email is reported as an error on the email field itself.
        assertEquals(login.getString(R.string.wrong_email), email.getError().toString());

        final LoginActivity wrong = submitLogin(BOB, "wrongpass1").get();
        // A wrong password reaches the server, the failure comes back as a dialog, and the login
        // screen stays open.
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!wrong.isFinishing());
    }
}

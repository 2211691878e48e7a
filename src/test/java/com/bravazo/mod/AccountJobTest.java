/*
 * Robolectric tests that drive the Account screen for a signed-in user and check each change in
 * two places: the stored user row and what the server hands to another member's session. The first
 * test runs name, avatar and password changes in sequence, and its avatar step checks that the
 * name saved just before survives the upload. The second feeds three password changes that must be
 * refused and checks that all three show the same notice and leave the old password working.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.main.storage.DatabaseHelper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J15: the profile sheet's Account screen changes the name, the password and the avatar. */
public class AccountJobTest extends AppTestBase {

    @Test
    public void nameAndAvatarAndPasswordChangeOnTheServerAndInTheDatabase() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        profileSheet(main, 0);
        final AccountTabActivity account = startedBy(main, AccountTabActivity.class).get();

        ((TextView) account.findViewById(R.id.nameTxt)).setText("Bobby");
        ((Toolbar) account.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // The save finishes asynchronously, so the test polls the stored user instead of reading
        // it right after the tap.
        waitFor("the new name stored", () -> "Bobby".equals(DatabaseHelper.getLoggedUser(account).getAlias()));
        assertTrue(usersOnTheServer().contains("\"alias\":\"Bobby\""));

        // A 40×30 RGB image saved as JPEG in a temp file is what the pick returns; a file URI
        // carries its own path, so no content query is needed to find it.
        File picked = File.createTempFile("avatar", ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        account.findViewById(R.id.changeAvatarBtn).performClick();
        // Tapping the avatar button must start an ACTION_PICK for result; that same intent then
        // gets RESULT_OK back with the file's URI as data.
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final Button avatarBtn = (Button) account.findViewById(R.id.changeAvatarBtn);
        waitFor("the avatar upload", () -> "Updated".contentEquals(avatarBtn.getText()));
        // The server's update_account brings the stored file's name back into the user row.
        waitFor("the avatar stored", () -> DatabaseHelper.getLoggedUser(account).getAvatar().endsWith(".jpg")
                && !DatabaseHelper.getLoggedUser(account).getAvatar().equals(picked.getPath()));
        // The upload keeps the new name.
        assertTrue(usersOnTheServer().contains("\"alias\":\"Bobby\""));

        changePassword(account, BOB_PWD, "newbobpass1");
        waitFor("the changed notice", () -> notices(account.getString(R.string.changed_pwd)) == 1);
        // Signing in a second session with the new password confirms that the server accepted the
        // change.
        new SecondAccount(BOB, "newbobpass1");
    }

    @Test
    public void aPasswordUnder8CharactersOrUnchangedIsNotSent() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        profileSheet(main, 0);
        AccountTabActivity account = startedBy(main, AccountTabActivity.class).get();

        // "short1" has only 6 characters, and the next call sends the current password again as
        // the new one.
        changePassword(account, BOB_PWD, "short1");
        changePassword(account, BOB_PWD, BOB_PWD);
        changePassword(account, "bobpass", "newbobpass1");
        // Each time the same notice, and nothing reached the server: the old password still signs in.
        assertEquals(3, notices("Type a new password with at least 8 characters."));
        new SecondAccount(BOB, BOB_PWD);
    }

    /** The community's members as the server lists them to another member. */
    private static String usersOnTheServer() throws Exception {
        // Reads the member list through CAROL's separate session, so the check sees what the
        // server stored, not this device's database.
        JSONObject dashboard = new SecondAccount(CAROL, CAROL_PWD).call("dashboard",
                new JSONObject().put("shortName", "demo").put("communityId", 1));
        return dashboard.getJSONObject("data").getJSONArray("users").toString();
    }

    /** How many message dialogs have shown the text. */
    private static int notices(String text) {
        int count = 0;
        // Counts every dialog shown so far in the test, not only new ones; the second test relies
        // on this to get 3 after three attempts.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MaterialDialog && ((MaterialDialog) d).getContentView() != null
                    && text.contentEquals(((MaterialDialog) d).getContentView().getText())) count++;
        return count;
    }

    /**
     * Fills both password fields, then taps the change button; callers judge the outcome
     * afterwards from the notices or from a fresh sign-in.
     */
    private static void changePassword(AccountTabActivity account, String old, String next) {
        ((TextView) account.findViewById(R.id.oldPwdTxt)).setText(old);
        ((TextView) account.findViewById(R.id.newPwdTxt)).setText(next);
        account.findViewById(R.id.changePwdBtn).performClick();
        waitFor("idle", () -> true);
    }
}

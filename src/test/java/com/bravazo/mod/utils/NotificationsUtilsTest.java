package com.bravazo.mod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilsTest {

    @Test
    public void createChannelWithEmptyNameStaysOpenWithItsError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationsUtils.createNewChannel(activity, 1, 2, "community");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.channelTxt);

        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_channel_name), String.valueOf(name.getError()));
    }

    @Test
    public void infoNotificationTapOpensTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationsUtils.infoNotification(activity, "Muted", "Chat Moderator");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(6);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

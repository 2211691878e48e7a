/*
 * Robolectric tests of NotificationsUtils. The create-channel dialog must stay open with an error
 * when the name is empty, and the info notification must open MainActivity. Each question
 * notification must keep its own question's conversation. The question test puts a foreign
 * component on top of the task list, then reads the posted notifications and their pending intents
 * back through the NotificationManager and PendingIntent shadows.
 */
package com.bravazo.mod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.rest.domain.PusherEvent;
import com.google.gson.Gson;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilsTest {

    @Test
    public void createChannelWithEmptyNameStaysOpenWithItsError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is only shown; ShadowDialog returns the latest one, so its views and buttons
        // can be driven.
        NotificationsUtils.createNewChannel(activity, 1, 2, "community");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.channelTxt);

        // Clicks the positive button while the name field is still empty.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_channel_name), String.valueOf(name.getError()));
    }

    @Test
    public void infoNotificationTapOpensTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationsUtils.infoNotification(activity, "Muted", "Chat Moderator");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The info notification is posted under id 6.
        Notification notification = shadowOf(manager).getNotification(6);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachQuestionNotificationOpensItsOwnQuestion() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.launcher", "Top");
        // The only running task has a component outside the app on top.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        PusherEvent first = question(31), second = question(32);

        NotificationsUtils.newQuestionNotification(context, first, false, false);
        NotificationsUtils.newQuestionNotification(context, second, false, false);
        // Notifications are keyed by question id; posting 32 after 31 must not change the intent
        // stored for 31.
        assertEquals("c31", tap(context, 31).getStringExtra("conversationId"));

        NotificationsUtils.createExternalNotification(context, first, "question.chat", 0);
        NotificationsUtils.createExternalNotification(context, second, "question.chat", 0);
        // The external path is checked the same way, re-posting both under the same ids.
        assertEquals("c31", tap(context, 31).getStringExtra("conversationId"));
    }

    private static PusherEvent question(int id) {
        // Builds a question event with id n and conversation "c" plus n in app 10, with a fixed
        // author.
        return new Gson().fromJson("{\"id\":" + id + ",\"conversationId\":\"c" + id
                + "\",\"appId\":10,\"content\":\"Question\",\"author\":{\"id\":3,\"alias\":\"alice\"}}", PusherEvent.class);
    }

    private static Intent tap(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSavedIntent returns the intent wrapped in the notification's content PendingIntent.
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
    }
}

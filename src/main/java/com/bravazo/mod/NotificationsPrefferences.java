/*
 * Shows the notification settings screen built from the notification_preferences XML resource.
 */
package com.bravazo.mod;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class NotificationsPrefferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.notification_preferences);

    }
}

/*
 * Keeps small values in the private BravazoModeratorPrefs SharedPreferences file and turns epoch
 * milliseconds into short display strings with Joda-Time. Writers and readers pair up by key:
 * saveIntToPrefs with getDataFromPrefs, saveToPrefs with hasDataInPrefs and
 * getStringDataFromPrefs, setStringArrayPref with getStringArrayPref, and
 * saveNotificationCountToPrefs with getNotificationCount. Each reader expects the value type its
 * writer stored. Writes go through apply, so they show up in memory at once and reach disk later.
 * Two dialog helpers show a plain message or a question's contact details, and every formatter
 * reads times in the device's default time zone and locale.
 */
package com.bravazo.mod.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preferences helpers and assorted logic:
 * Store data in prefs (both int and String)
 * Various Dialogs
 * Format date and time
 **/

public class DateAndPrefsUtils {

    /**
     * Stores a String value under the given key, unless the key already holds a String.
     * @return 1 if stored, -1 otherwise
     **/
    public static int saveToPrefs(Context context, SharedPreferences prefs, String data, String id) {

        // -1 is returned both when the key already holds a String and when the empty catch below
        // swallows an exception. Only a completed write yields 1.
        int saveResult=-1;

        try {
            // An existing value is never overwritten: a duplicate id keeps the first value. The
            // check reads BravazoModeratorPrefs through context, while the write goes to the prefs
            // argument.
            if (!hasDataInPrefs(context, id)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(id, data);
                editor.apply();
                saveResult = 1;
            }
        } catch(Exception e) {
        }

        return saveResult;

    }

    /**
     * Stores an int value under the given key in SharedPreferences
     **/
    public static void saveIntToPrefs(Context context, String key, int data) {

        try {

            // Each call writes one int. putInt replaces whatever is stored under key, whatever its
            // type.
            SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, data);
            editor.apply();

        } catch(Exception e) {
            LogUtils.log("Error retrieving from preferences. " + e.getMessage());
        }
    }

    /**
     * @param context, ID to query SharedPreferences
     *                 Check if data exists in SharedPreferences
     **/
    public static boolean hasDataInPrefs(Context context, String ID) {
        SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

        // getString throws ClassCastException when the key holds a non-String, such as an int from
        // saveIntToPrefs. Nothing catches it here, so callers see it; saveToPrefs catches it and
        // returns -1.
        String tagExists = prefs.getString(ID, null);

        return (tagExists != null);
    }

    /**
     * @param context, ID to query SharedPreferences
     *                 Reads an int value from SharedPreferences, 0 if absent
     **/
    public static int getDataFromPrefs(Context context, String ID) {

        int dataReceived=0;

        try {
            SharedPreferences sharedpreferences = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

            // contains guards absent keys, which give 0. A String under ID makes getInt throw, and
            // the catch below logs it and also leaves 0. A stored 0 therefore looks the same as a
            // missing key or a type clash.
            if (sharedpreferences.contains(ID)) {
                dataReceived =  sharedpreferences.getInt(ID, 0);
            }

        } catch(Exception e) {
            LogUtils.log("Error retrieving from preferences. " + e.getMessage());
        }

        return dataReceived;
    }

    public static String getStringDataFromPrefs(Context context, String ID) {

        // Defaults to the empty string when context is null or the key is absent. Unlike
        // getDataFromPrefs there is no catch, so a non-String value under ID throws.
        String data = "";

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

            if (prefs != null && prefs.contains(ID)) {
                data = prefs.getString(ID, null);
            }
        }

        return data;
    }

    public static void showDialogWithPlainMessage(Context context, String title, String msg) {

        new MaterialDialog.Builder(context)
                .title(title)
                .content(msg)
                .positiveText(android.R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    public static void showQuestionDialog(Context context, String title, String content, String name, String phone, String email, String landingPage, String ip) {

        // custom dialog with the question's contact details
        final Dialog dialog = new Dialog(context);
        // The views below are looked up only after setContentView has inflated this layout.
        dialog.setContentView(R.layout.question_custom_info_layout);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.titleTxt);
        // Only the title goes through Html.fromHtml as a whole, so markup in it is rendered. Each
        // null argument falls back to its own string resource.
        titleTxt.setText(Html.fromHtml(title == null ? context.getResources().getString(R.string.no_data_title) : title));

        TextView nameTxt = (TextView) dialog.findViewById(R.id.nameTxt);
        nameTxt.setText(Html.fromHtml("<b>Name: </b>") + (name == null ? context.getResources().getString(R.string.no_name) : name));

        TextView emailTxt = (TextView) dialog.findViewById(R.id.emailTxt);
        emailTxt.setText(Html.fromHtml("<b>Email: </b>") + (email == null ? context.getResources().getString(R.string.no_email) : email));

        TextView pageTxt = (TextView) dialog.findViewById(R.id.pageTxt);
        pageTxt.setLinkTextColor(context.getResources().getColor(R.color.bravazo_blue));
        pageTxt.setText(Html.fromHtml("<b>Page: </b>") + (landingPage == null ? context.getResources().getString(R.string.no_landing_page) : landingPage));
        // Linkify scans the text already set, so it has to run after setText. ALL turns web, email
        // and phone patterns in the page line into links.
        Linkify.addLinks(pageTxt, Linkify.ALL);

        TextView phoneTxt = (TextView) dialog.findViewById(R.id.phoneTxt);
        phoneTxt.setText(Html.fromHtml("<b>Phone: </b>") + (phone == null ? context.getResources().getString(R.string.no_phone) : phone));

        TextView ipTxt = (TextView) dialog.findViewById(R.id.ipTxt);
        ipTxt.setText(Html.fromHtml("<b>IP: </b>") + (ip == null ? context.getResources().getString(R.string.no_ip) : ip));

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // dialog is final so this anonymous listener can capture it and dismiss it on OK.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public static String getTime(long milis) {
        DateTime yourDate = new DateTime(milis);
        // Two-digit hours from 00 to 23 and minutes, in the default time zone, with no date.
        return (yourDate.toString("HH:mm"));
    }

    public static String getTime() {

        DateTime today = DateTime.now();

        // Current wall-clock time down to milliseconds, such as "09:41:07.250".
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss.SSS"); // 24hr format

        return fmt.print(today);
    }

    public static String getDate(long milis) {
        DateTime yourDate = new DateTime(milis);
        // Day-of-month number followed by the locale's short month name, with no year or time.
        return (yourDate.dayOfMonth().getAsShortText() + " " + yourDate.monthOfYear().getAsShortText());
    }

    public static String getTimeWithMaybeDate(long milis) {
        DateTime yourDate = new DateTime(milis);
        DateTime today = DateTime.now();

        // Compares calendar dates in the default zone rather than a 24-hour window. A message from
        // 23:50 on the previous day gets the date suffix even when only minutes have passed.
        if (!yourDate.toLocalDate().equals(today.toLocalDate())) {
            return yourDate.toString("HH:mm") + " - " + yourDate.dayOfMonth().getAsShortText() + " " + yourDate.monthOfYear().getAsShortText();
        } else {
            return yourDate.toString("HH:mm");
        }
    }

    public static String getDateTime(long milis) {

        DateTime yourDate = new DateTime(milis);

        // The month is printed as short text, so these strings do not sort in time order.
        return yourDate.toString("yyyy-MMM-dd HH:mm");
    }

    public static String getOnlyDate(long milis) {

        DateTime yourDate = new DateTime(milis);

        // Same pattern as getDateTime without the time of day.
        return yourDate.toString("yyyy-MMM-dd");
    }

    public static boolean markQuestionAsUnread(long lastUpdate){
        DateTime yourDate = new DateTime(lastUpdate);

        DateTime today = DateTime.now();
        Period p = new Period(yourDate, today);

        // True only for very recent updates. 30 s → true; 59 s → false, because seconds must stay
        // below 59; 1 m 30 s → true; 2 m → false.
        if(p.getDays()==0 &&p.getHours() ==0 && p.getMinutes() <=1 && p.getSeconds() <59){
            return true;
        }else{
            return false;
        }

        }
    public static String questionLastUpdateDateFormat(long lastUpdate) {

        String userMessage="";

        DateTime yourDate = new DateTime(lastUpdate);

        DateTime today = DateTime.now();
        // dayTime makes days the largest unit, so a 40-day gap reads as 40 days rather than a
        // month and some days.
        Period p = new Period(yourDate, today, PeriodType.dayTime());

        // Whole days, then hours, minutes and seconds (no weeks or months). Examples: 3 h → "3
        // h ago"; 1 h 20 m → "last hour"; 3 m → "just now"; 10 m → "10m ago"; 2 days or more →
        // date; 20 h or 1 day 2 h → "20 h" or "26 h".
        if(p.getDays() > 1 || (p.getDays() == 0 && p.getHours() <=18)){
            //NO. days passed - describe how long ago
            if (p.getDays()==0) {
                // In this branch hours run from 0 to 18, so this case covers 2 to 18 hours.
                if (p.getHours()<24 && p.getHours()>1) {
                    //Yes. hour(s) passed
                    userMessage = p.getHours() +" h ago";

                } else {
                    //Yes (1) hour passed - check minutes

                    if (p.getHours() ==1) {
                        userMessage="last hour";
                    }else{
                        //NO. hour(s) passed - check minutes
                        if (p.getHours()==0) {
                            // Up to 5 whole minutes counts as recent: 5 m 30 s → "just now", while
                            // 6 m → "6m ago".
                            if(p.getMinutes()<=5) {
                                if(p.getSeconds()<59) {
                                    userMessage = "just now";
                                }else{
                                    // Reached only when seconds equal 59 with 5 minutes or fewer,
                                    // e.g. 2 m 59 s → "59s ago".
                                    userMessage = p.getSeconds() +"s ago";
                                }
                            }else{
                                userMessage = p.getMinutes() + "m ago";
                            }
                        }
                    }
                }

            } else if (p.getDays() >1) {
                //more than one day passed. Show date
                userMessage = getDate(lastUpdate);

            }
        } else {
            //one day or more than 18 hours passed
            if(p.toStandardHours().getHours()==0) {
                //hours ==0, minutes passed
                userMessage=p.getMinutes() +" m";
            }else{
                // Days fold into total hours here. This branch covers one day with any hours, or
                // 19 to 23 hours, so 19 to 47 hours in all.
                userMessage=p.toStandardHours().getHours()+" h";
            }
        }

        // A timestamp more than an hour in the future gives negative hours, matches none of the
        // inner cases and returns the empty string it started with.
        return userMessage;

    }

    public static void setStringArrayPref(Context context,String key, ArrayList<String> values) {
        SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as one JSON array string, e.g. ["a","b"].
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        // An empty list stores null, which SharedPreferences treats as removing the key.
        // getStringArrayPref then finds nothing and returns an empty list.
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        }
        else {
            editor.putString(key, null);
        }
        editor.apply();
    }

    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        String json = prefs.getString(key, null);
        ArrayList<String> urls = new ArrayList<String>();
        if (json != null) {
            try {
                // Malformed JSON fails in this constructor before any element is added, so the
                // catch leaves the list empty.
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    String url = a.optString(i);
                    urls.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return urls;
    }


    /**
     * Stores the notification count for the key, incrementing the given value if the key already exists
     **/
    public static void saveNotificationCountToPrefs(Context context, String key, int data) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The increment is applied to data, not to the stored count. With data 4, a present
            // key stores 5 and an absent key stores 4.
            if (prefs.contains(key)) {
                editor.putInt(key, data+1);
            } else {
                editor.putInt(key, data);
            }

            editor.apply();

        } catch(Exception e) {
            LogUtils.log("Error retrieving from preferences. " + e.getMessage());
        }

        getNotificationCount(context, key);

    }

    public static int getNotificationCount(Context context, String ID) {

        int dataReceived=0;

        try {
            SharedPreferences sharedpreferences = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

            if (sharedpreferences.contains(ID)) {
                dataReceived =  sharedpreferences.getInt(ID, 0);
            } else {
                // An absent key reports 1, not 0. A stored count is returned as is. A String under
                // ID makes getInt throw, which is logged and gives 0.
                dataReceived++;
            }

        } catch(Exception e) {
            LogUtils.log("Error retrieving from preferences. " + e.getMessage());
        }

        return dataReceived;
    }

}

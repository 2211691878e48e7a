/*
 * Gathers static helpers for the moderator app. They read the token, device id, first-run flag and
 * mute flags from the BravazoModeratorPrefs SharedPreferences file, clear two preference stores on
 * logout, and turn :name: tokens into HTML character references. Others build avatar URLs and run
 * small searches and set differences over ids, assignees and moderators. View helpers set Lato
 * typefaces, run entrance animations, halve bitmaps and attach an @-mention tokenizer to a
 * MultiAutoCompleteTextView, while two permission helpers wrap the support library's check and
 * request calls. The only shared state is the pair of public emoji arrays, which insertEmoji reads
 * by matching index.
 */
package com.bravazo.mod.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.rest.Typefaces;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Moderator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * General tools, storage and operation methods:
 * 1. Methods to read stored tokens and device IDs, and to generate a device ID
 * 2. Saving mute options
 * Checking array data and string data
 **/

public class GeneralUtils {

    /**
     * insertEmoji pairs each name with the entity at the same index in emojiHexArray (53 each).
     * Inserting or removing in either array shifts every later pair.
     */
    public static String[] emojiArray = {"smile","tongue-out","big-smile","joy","sleeping","confused","smiling-imp"
            ,"innocent","zipper-mouth","frowning","hushed","wink","relaxed","yum","rolling-eyes"
            ,"heart-eyes","sunglasses","money-face","scream","worried","sob","angry-imp"
            ,"weary","sweat","thinking","grimacing","sick","star","running","beer","pistol"
            ,"bomb","see-no-evil","hear-no-evil","speak-no-evil","thumbsup","thumbsdown"
            ,"ok-hand","the-horns","raised-hands","clap","wave","pray","secret","coffee"
            ,"lucky","calendar","idea","celebrating","flower","broken-heart","heart","sun"};

    /**
     * Entries are HTML numeric character references. insertEmoji copies them into the text
     * literally, so they turn into symbols only where the result is rendered as HTML.
     */
    public static String[] emojiHexArray = {"&#128512;", "&#128556;", "&#128516;", "&#128514;","&#128564;","&#128533;"
            ,"&#128520;","&#128519;","&#128556;","&#128530;","&#128558;","&#128521;","&#128522;"
            ,"&#128523;","&#128580;","&#128525;","&#128526;","&#128527;","&#128561;","&#128531;"
            ,"&#128557;","&#128545;","&#128553;","&#128546;","&#128521;","&#128556;","&#128563;","&#11088;","&#127939;","&#127866;"
            ,"&#128299;","&#128163;","&#128584;","&#128585;","&#128586;","&#128077;"
            ,"&#128078;","&#128076;","&#9996;","&#128588;","&#128079;","&#128075;","&#128591;","&#128373;","&#x2615;"
            ,"&#127808;","&#128197;","&#128161;","&#127878;","&#127799;","&#128148;","&#128147;","&#127774;"};

    /**
     * Toggles the mute flag stored for the given app id: removes it if present, otherwise stores true.
     **/
    public static void saveMuteOptions(Context context, int appId, boolean muted) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Map<String, ?> allEntries = prefs.getAll();

            // A matching entry queues removal of the app's key in the editor.
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().equals("PUBBLEMOD" + String.valueOf(appId))) {
                    editor.remove("PUBBLEMOD" + String.valueOf(appId));
                }
            }
            // prefs still reflects the state before this call, because the queued removal only
            // takes effect at apply. So a present key is removed and not re-added, and an absent
            // key is set to true.
            if (!prefs.contains("PUBBLEMOD" + String.valueOf(appId))) {
                editor.putBoolean("PUBBLEMOD" + String.valueOf(appId), true);
            }
            editor.apply();

        } catch (Exception e) {
            LogUtils.log("Error saving data in preferences." + e.getMessage());
        }
    }

    /**
     * Check if first run of the app
     **/
    public static boolean isFirstRun(Context context) {

        boolean firstRun = true;

        SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

        // firstRun stays true when the key is absent or holds null. Any stored String marks the
        // first run as done. A non-String value makes getString throw.
        if (prefs.contains("first_run")) {
            String firstRunDone = prefs.getString("first_run", null);
            firstRun = (firstRunDone == null);
        }

        return firstRun;
    }

    /**
     * @return stored token or null if none is stored
     **/
    public static String getToken(Context context) {

        String token = null;

        // A null context returns null rather than throwing. getDeviceId below has no such check.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

            if (prefs.contains("token")) {
                token = prefs.getString("token", null);
            }
        }

        return token;
    }

    /**
     * @return device id
     **/
    public static String getDeviceId(Context context) {

        String deviceId = null;

        SharedPreferences prefs = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

        if (prefs.contains("deviceId")) {
            deviceId = prefs.getString("deviceId", null);
        }

        return deviceId;
    }

    /**
     * @return generate device id
     **/
    public static String generateDeviceId() {
        // Returns a fresh random 36-character UUID string on each call. Nothing is stored here, so
        // getDeviceId finds it only once it is saved under deviceId.
        return UUID.randomUUID().toString();
    }

    /**
     * Clears both preference stores
     * @return 1 on success, -1 on error
     **/
    public static int logout(SharedPreferences preferences, SharedPreferences activePrefs) {
        int logoutSuccess;
        try {
            SharedPreferences.Editor logoutEditor = preferences.edit();
            // commit writes synchronously, so both stores are cleared on disk before 1 is
            // returned. If the first clear throws, the second store is left untouched and -1 is
            // returned.
            logoutEditor.clear().commit();

            SharedPreferences.Editor activeEditor = activePrefs.edit();
            activeEditor.clear().commit();

            logoutSuccess=1;
        } catch (Exception e) {
            LogUtils.log("Logout error: " + e.getMessage());

            logoutSuccess=-1;
        }
        return logoutSuccess;
    }

    public static boolean hasDataInArray(int[] questionPool, int questionId) {

        boolean dataInArray=false;

        // Linear scan that stops at the first match. An empty array gives false, and a null array
        // throws NullPointerException.
        for (int currentId: questionPool) {
            if (currentId == questionId) {
                dataInArray = true;
                break;
            }
        }

        return dataInArray;
    }

    public static boolean hasAssigneeInArray(Assignee[] assignees, int assigneeId) {

        boolean dataInArray=false;

        // Compares ids only. A null element reached during the scan throws NullPointerException.
        for (Assignee currentAssignee: assignees) {
            if (currentAssignee.getId() == assigneeId) {
                dataInArray = true;
                break;
            }
        }

        return dataInArray;
    }

    public static void showDialogWithPlainMessage(Context context, String title, String msg) {

        new MaterialDialog.Builder(context)
                .title(title)
                .content(msg)
                .positiveText(android.R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    public static String insertEmoji(String text) {
        for (int i=0; i<emojiArray.length; i++) {
            // The bare name must be found past index 0 before the colon-wrapped token is replaced.
            // Text whose first occurrence of the name begins the string is left unchanged.
            // Example: "hi :wink:" has "wink" at 4, so ":wink:" is replaced.
            if (text.indexOf(emojiArray[i].trim()) > 0) {
                text = text.replace(":" + emojiArray[i].trim() + ":", emojiHexArray[i]);
            }
        }
        return text;
    }

    public static void overrideFonts(final Context context, final View v, boolean thin) {
        try {
            // EditText extends TextView, so an EditText passes both checks and gets the same
            // typeface twice. Other views are left alone, and children of a ViewGroup are not
            // visited.
            if (v instanceof EditText) {
                if (thin)
                    ((EditText)v).setTypeface(Typefaces.get(context, "Lato-Light"));
                else
                    ((EditText)v).setTypeface(Typefaces.get(context, "Lato-Regular"));
            }
            if (v instanceof TextView) {
                if (thin)
                    ((TextView)v).setTypeface(Typefaces.get(context, "Lato-Light"));
                else
                    ((TextView)v).setTypeface(Typefaces.get(context, "Lato-Regular"));
            }

        } catch (Exception e) {
            LogUtils.log("Error overriding fonts. " + e.getMessage());
        }
    }

    /**
     * Returns a string representation of the contents of the specified array.
     * The string representation consists of a list of the array's elements,
     * enclosed in square brackets ("[]"). Adjacent elements are separated
     * by the characters ", " (a comma followed by a space). Elements are
     * converted to strings as if by String.valueOf(Object).
     */
    public static String toString(Object[] a) {
        if (a == null)
            return "null";
        // Null and empty arrays return early, so the loop can read a[0]. The loop has no end test
        // and leaves through the return at the last index: {1, null} → "[1, null]".
        int iMax = a.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(String.valueOf(a[i]));
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }

    /**
     * @Needs shortname in form userid_userid
     **/
    public static String extractUserId(String shortName, int loggedInUserId) {
        // For "12_34" with loggedInUserId 12 this returns "34". If every part equals the logged-in
        // id it returns null, and a non-numeric part throws NumberFormatException.
        String [] tempShortNameIds = shortName.split("_");
        String tempStringId=null;

        for (String temp : tempShortNameIds) {
            if (loggedInUserId != Integer.parseInt(temp)) {
                tempStringId = temp;
                break;
            }
        }
        return tempStringId;
    }

    /**
     * Appends the specified element to the end of the specified array.
     */
    public static int[] append(int[] s, int i) {
        int N = s.length;
        // Allocates a new array one element longer, leaving s unchanged, so callers must keep the
        // returned array: [1, 2] with 3 gives [1, 2, 3].
        int[] temp = Arrays.copyOf(s, N+1);
        temp[N] = i;
        return temp;
    }

    /**
     * Check if the top task belongs to this app and the screen is not locked
     **/
    public static boolean isBravazoRunning(Context context) {
        boolean isActivityFound = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, and get(0) assumes the list is non-empty.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equalsIgnoreCase(context.getPackageName())) {
            isActivityFound = true;
        }

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean isPhoneLocked = myKM.inKeyguardRestrictedInputMode();

        // A locked keyguard forces false even when this app's activity is on top.
        if (isPhoneLocked) {
            isActivityFound=false;
        }

        return isActivityFound;
    }

    private static List<Moderator> elementsNotIn(List<Moderator> a, List<Moderator> b){
        // Works on a copy of b, so neither input changes. Each element of a removes at most one
        // equal element, judged by Moderator.equals: b = [x, x, y] and a = [x] → [x, y].
        List<Moderator> result = new LinkedList<Moderator>(b);
        for(Moderator element : a) {
            if(result.contains(element)) {
                result.remove(element);
            }
        }
        return result;
    }

    public static List<String> divider(List<Moderator> listA, List<Moderator> listB) {

        List<String> rtnList = new LinkedList<String>();

        // diff holds the moderators in listB that are not in listA, in listB's order. Only their
        // aliases are returned.
        List<Moderator> diff = elementsNotIn(listA, listB);

        for (Moderator mod : diff) {
            rtnList.add(mod.getAlias());
        }

        return rtnList;
    }

    public static int[] removeElement(int[] newArray, int whatToRemove) {

        // Commons Lang removes only the first occurrence and returns a new array: [5, 7, 5]
        // without 5 → [7, 5].
        return ArrayUtils.removeElement(newArray, whatToRemove);

        }

    public static void animateAllChildren(ViewGroup viewToAnimate) {

        int noOfChild = viewToAnimate.getChildCount();

        // The parent starts transparent and 300 px up, then slides down and fades in over 1000 ms.
        viewToAnimate.setAlpha(0);
        viewToAnimate.setTranslationY(-300); // set the translation Y of the parent
        viewToAnimate.animate()
                .setDuration(1000)
                .translationY(0)
                .alpha(1);

        for (int i = 0; i < noOfChild; i++) {
            final View view = viewToAnimate.getChildAt(i);
            // Each child starts its own 300 px slide after 900 ms, near the end of the parent's
            // animation. Children have no alpha animation and fade in with the parent.
            view.setTranslationY(-300);
            view.animate()
                    .setStartDelay(900)
                    .setDuration(1000)
                    .translationY(0);
        }
    }

    public static Bitmap resizeBitmap(Bitmap bm) {

        if (bm != null) {

            Matrix m = new Matrix();
            // Maps the full bitmap onto a rectangle of half its width and height. The aspect ratio
            // is unchanged, so CENTER scales both axes by 0.5: 200×100 → 100×50. A null bitmap is
            // returned as is.
            m.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, bm.getWidth()/2, bm.getHeight()/2), Matrix.ScaleToFit.CENTER);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);

        }

        return bm;
    }

    public static String getUserAvatar(Moderator moderator) {

        String imageUrl=null;

        if (moderator != null && moderator.getAvatar() != null) {
            // An empty avatar string yields null, like a missing one. Otherwise this delegates
            // with no size, which gives the ?84 suffix.
            if (moderator.getAvatar().length()>0) {
                imageUrl = getUserAvatar(moderator.getAvatar(), null);
            }
        }

        return imageUrl;
    }

    public static String getUserAvatar(String avatarUrl, String size) {

        String imageUrl=null;
        StringBuilder strImgUrl = new StringBuilder();

        if (avatarUrl != null && avatarUrl.length()>0) {
            // Relative paths are trimmed and prefixed with Constants.MEDIA_URL and a slash, so
            // "a.png" with size null → MEDIA_URL + "/a.png?84". A value that already contains
            // MEDIA_URL is used untrimmed.
            if (!avatarUrl.contains(Constants.MEDIA_URL)) {
                strImgUrl.append(Constants.MEDIA_URL + "/" + avatarUrl.trim());
                strImgUrl.append(size != null ? "?"+size : "?84");
                imageUrl = strImgUrl.toString();
            }else{
                imageUrl=avatarUrl + (size != null ? "?"+size : "?84");
            }
        }

        return imageUrl;
    }

    public static void addTokeniser(MultiAutoCompleteTextView chatTxt) {
        chatTxt.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();

                // After trailing spaces are skipped, one space is appended to the completed text
                // so typing can continue.
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // Spanned input keeps its styling: the spans are copied onto a new
                    // SpannableString one character longer.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0,
                                text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }

            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;

                // Walks back from the cursor to the nearest '@', crossing spaces. "hi @jo" with
                // cursor 6 → 4. With no '@' before the cursor it returns the cursor itself, so no
                // token is active.
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }

                    if (i < 1 || text.charAt(i - 1) != '@') {
                        return cursor;
                    }

                return i;

            }

            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                // The token ends at the first space at or after the cursor, or at the end of the
                // text.
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }
        });
    }

    /**
     * Requests the permission if it is not granted and no rationale should be shown
     *
     **/
    public static void requestPermission(Activity thisActivity, String Permission, int code) {

            // Nothing is requested if the permission is already granted or a rationale should be
            // shown. A request's result arrives in the activity's onRequestPermissionsResult with
            // code.
            if (ContextCompat.checkSelfPermission(thisActivity,
                    Permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted

                if (!ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                        Permission)) {
                    ActivityCompat.requestPermissions(thisActivity,
                            new String[]{Permission},
                            code);
                }
            }
    }

    /**
     * @checks permission if there is one
     *
     **/
    public static boolean checkPermission(Activity context, String Permission) {

        boolean hasPermission=false;

            if (ContextCompat.checkSelfPermission(context,
                    Permission)
                    == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;

            }

        return hasPermission;
    }

}

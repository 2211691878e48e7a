/*
 * Reports user actions and errors to Mixpanel through the shared BravazoApplication.mixpanel
 * instance. Each method builds a JSONObject of properties and tracks one named event with it, and
 * all but registerLogin and createNewFaq then call identify with the decimal string of the user
 * id, e.g. 42 becomes "42". registerLogin instead identifies through the people API and sets
 * profile fields before tracking. A JSONException while building the properties is logged under
 * the PUBBLEMOD tag and the event is not sent, so callers do not get that exception.
 */
package com.bravazo.mod.utils;

import android.content.Context;
import android.util.Log;

import com.bravazo.mod.BravazoApplication;
import com.bravazo.mod.rest.domain.User;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics utils
 */
public class AnalyticsUtils {

    /**
     * Picks one of two event names from notificationsOn; both carry the same UserId and
     * CommunityShortname properties.
     */
    public static void changedNotificationSettings(int userId, String communityShortname, boolean notificationsOn) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            // JSONObject.put with a null value removes the key, so a null community short name is
            // simply left out of the properties rather than sent as null.
            props.put("CommunityShortname", communityShortname);
            if (notificationsOn) {
                BravazoApplication.mixpanel.track("Turned on notifications", props);
            } else BravazoApplication.mixpanel.track("Turned off notifications", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));

        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Records the chosen state as a boolean property under its own event, apart from the on and
     * off events above.
     */
    public static void userPressedSaveInNotifications(int userId, String communityShortname, boolean notificationState) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            props.put("Notifications are on/off", notificationState);
            BravazoApplication.mixpanel.track("Pressed save in notifications", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * input is sent exactly as passed; a null input leaves the Input key out.
     */
    public static void searchedInLeftMenu(int userId, String communityShortname, String input) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            props.put("Input", input);
            BravazoApplication.mixpanel.track("Searched in left menu", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Sends only the user and community under the event name "BravazoService throws error".
     */
    public static void bravazoServiceIsNotRunning(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("BravazoService throws error", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * user must be non-null: it is dereferenced inside the try, and the catch only takes
     * JSONException, so a null user throws to the caller.
     */
    public static void registerLogin(User user) {
        try {
            JSONObject props = new JSONObject();
            // accountId, not id, is sent as the UserId, matching the identity used for the people
            // profile below.
            props.put("UserId", user.getAccountId());
            props.put("CommunityShortname", user.getDefaultCommunityShortName());
            props.put("CommunityId", user.getDefaultCommunityId());
            // The people identity is set before the profile fields, and each null field is sent as
            // an empty string rather than left out, so a missing email becomes "".
            BravazoApplication.mixpanel.getPeople().identify(String.valueOf(user.getAccountId()));
            BravazoApplication.mixpanel.getPeople().set("Email", user.getEmail() != null ? user.getEmail() : "");
            BravazoApplication.mixpanel.getPeople().set("Avatar", user.getAvatar() != null ? user.getAvatar() : "");
            BravazoApplication.mixpanel.getPeople().set("Alias", user.getAlias() != null ? user.getAlias() : "");
            BravazoApplication.mixpanel.getPeople().set("Ip", user.getIp() != null ? user.getIp() : "");
            // Login is tracked after the profile updates, and unlike most methods here no
            // mixpanel.identify call follows.
            BravazoApplication.mixpanel.track("Login", props);
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Unlike the others, this catch takes any Exception, so failures in track or identify are also
     * logged instead of thrown.
     */
    public static void registerLogout(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Logout", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (Exception e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Adds AppId to the usual user and community properties.
     */
    public static void answersQuestions(int userId, int appId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("AppId", appId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Answer question", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * conversationId is sent as a string property; reopenChat sends the same four properties under
     * another event name.
     */
    public static void closesQuestions(String conversationId, int userId, int appId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("ConversationId", conversationId);
            props.put("UserId", userId);
            props.put("AppId", appId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Closed question", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    public static void reopenChat(String conversationId, int userId, int appId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("ConversationId", conversationId);
            props.put("UserId", userId);
            props.put("AppId", appId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Reopen question", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * The three Time-stamped events differ from each other only in their event names.
     */
    public static void dmChat(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            // DateTime.now() gives the device's current time in the default time zone at the
            // moment the properties are built.
            props.put("Time", DateTime.now());
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("DM chat", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Same properties as dmChat and uploadFileInChannel; only the event name tells DM and channel
     * uploads apart.
     */
    public static void uploadFileInDM(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("Time", DateTime.now());
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Upload file in DM chat", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    public static void uploadFileInChannel(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("Time", DateTime.now());
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Upload file in channel chat", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Adds ConversationId and AppId to the upload properties used for DM and channel uploads.
     */
    public static void uploadFileInQuestion(String conversationId, int userId, int appId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("ConversationId", conversationId);
            props.put("Time", DateTime.now());
            props.put("UserId", userId);
            props.put("AppId", appId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Upload file in question chat", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Sends the time, user and community under "Create new channel"; no channel details are
     * included.
     */
    public static void createNewChannel(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("Time", DateTime.now());
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Create new channel", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Same property set as answersQuestions, under the "CoreQA chat" event name.
     */
    public static void coreQAChat(int userId, int appId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("AppId", appId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("CoreQA chat", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Only user and community are sent; the deleted question is not identified.
     */
    public static void deleteCoreQaQuestion(int userId, String communityShortname) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("CommunityShortname", communityShortname);
            BravazoApplication.mixpanel.track("Delete CoreQA question", props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * communityId arrives as a String here, unlike createNewFaq which takes an int, and goes out
     * under "Community Id" with a space.
     */
    public static void createQuestion(int userId, String communityId, boolean internal) {
        try {
            JSONObject props = new JSONObject();
            props.put("UserId", userId);
            props.put("Internal Question", internal);
            props.put("Community Id", communityId);
            BravazoApplication.mixpanel.track("Create new question from app." , props);
            BravazoApplication.mixpanel.identify(String.valueOf(userId));
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * A null loggedUser sends nothing; accountId, not id, is used as the UserId.
     */
    public static void errorSendingMessageInQuestionConversation(final User loggedUser, String errorMessage) {
        if (loggedUser != null) {
            try {
                JSONObject props = new JSONObject();
                props.put("UserId", loggedUser.getAccountId());
                props.put("Error message", errorMessage);
                props.put("Community Name", loggedUser.getDefaultCommunityShortName());
                BravazoApplication.mixpanel.track("Error sending message in question conversation.", props);
                BravazoApplication.mixpanel.identify(String.valueOf(loggedUser.getAccountId()));
            } catch (JSONException e) {
                Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
            }
        }
    }

    /**
     * The null check sits inside the try, and Token only reports whether GeneralUtils.getToken
     * returned non-null, as the string "true" or "false", not the token itself.
     */
    public static void errorLoadingDashboard(Context context, final User loggedUser, String errorMessage) {
        try {
            if (loggedUser != null) {
                JSONObject props = new JSONObject();
                props.put("UserId", loggedUser.getAccountId());
                props.put("Error message", errorMessage);
                props.put("Token", GeneralUtils.getToken(context) != null ? "true" : "false");
                props.put("Community Name", loggedUser.getDefaultCommunityShortName());
                BravazoApplication.mixpanel.track("Error loading dashboard data.", props);
                BravazoApplication.mixpanel.identify(String.valueOf(loggedUser.getAccountId()));
            }

        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

    /**
     * Tracks under the same event name as errorLoadingDashboard, so the two are told apart only by
     * the absent Token property.
     */
    public static void descriptiveServerError(final User loggedUser, String errorMessage) {
        if (loggedUser != null) {
            try {
                JSONObject props = new JSONObject();
                props.put("UserId", loggedUser.getAccountId());
                props.put("Error message", errorMessage);
                props.put("Community Name", loggedUser.getDefaultCommunityShortName());
                BravazoApplication.mixpanel.track("Error loading dashboard data.", props);
                BravazoApplication.mixpanel.identify(String.valueOf(loggedUser.getAccountId()));
            } catch (JSONException e) {
                Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
            }
        }
    }

    /**
     * The only method here that calls no identify, so the event goes out under whatever identity
     * Mixpanel already holds, with the question text in full.
     */
    public static void createNewFaq(String question, int communityId) {
        try {
            JSONObject props = new JSONObject();
            props.put("Question", question);
            props.put("CommunityId", communityId);
            BravazoApplication.mixpanel.track("Create new FAQ", props);
        } catch (JSONException e) {
            Log.e("PUBBLEMOD", "Unable to add properties to JSONObject", e);
        }
    }

}

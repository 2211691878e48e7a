/*
 * Holds configuration values shared across the app. A base server URL is read from a system
 * property when the class loads, and the Pusher host, port, encryption flag, auth and media URLs
 * and every REST endpoint are derived from it. The rest are plain constants: JSON field names,
 * list and menu ids, post type codes, view state codes, preference file names, notification codes,
 * event strings and request codes used by callers such as the request classes in this package.
 */
package com.bravazo.mod.rest;

public class Constants {

    /**
     * The one server of the app: REST, Pusher, Pusher auth and media. Set by the system property
     * "bravazo.url" (e.g. http://127.0.0.1:8080) before this class is loaded.
     */
    public static final String URL_INIT = System.getProperty("bravazo.url", "https://www.chatdesk.example");
    /**
     * Parsed once during class initialisation; a value that URI.create rejects throws
     * IllegalArgumentException, which makes loading the class fail.
     */
    private static final java.net.URI URL_INIT_URI = java.net.URI.create(URL_INIT);
    public static final String PUSHER_HOST = URL_INIT_URI.getHost();
    /**
     * Only an https scheme, in any letter case, turns on encryption; http or any other scheme
     * leaves it false.
     */
    public static final boolean PUSHER_ENCRYPTED = "https".equalsIgnoreCase(URL_INIT_URI.getScheme());
    public static final int PUSHER_PORT = URL_INIT_URI.getPort() > 0 ? URL_INIT_URI.getPort() : (PUSHER_ENCRYPTED ? 443 : 80);
    /**
     * Paths are appended to the base URL as given, so a trailing slash in the property produces a
     * double slash in every derived URL.
     */
    public static final String PUSHER_AUTH = URL_INIT + "/pusher/auth/mobile";
    public static final String MEDIA_URL = URL_INIT + "/media";

    public static final String TAG = "PUBBLEMOD";

    //Json
    public static final String DEVICEID = "deviceId";
    /**
     * Used both as JSON keys in request payloads and as preference keys, for example when reading
     * the stored device id.
     */
    public static final String TOKEN = "token";

    //services endooints
    public static final String LOGIN = URL_INIT + "/api/v2/signin";
    public static final String LOGOUT = URL_INIT + "/api/v2/logout";
    public static final String MAIN_DASHBOARD = URL_INIT + "/api/v2/dashboard";
    public static final String COMMUNITY_QA = URL_INIT + "/api/v2/stream/me";
    public static final String COMMUNITY_QA_REPLY = URL_INIT + "/api/v2/post/reply";
    public static final String SHOW_ME_STREAM  =  URL_INIT + "/api/v2/stream/me";
    public static final String SHOW_STREAM  =  URL_INIT + "/api/v2/stream";
    public static final String Q_CONVERSATION  = URL_INIT + "/api/v2/stream/conversation";
    public static final String SET_AS_READ  = URL_INIT + "/api/v2/app/status/read";
    //support chat
    public static final String REPLYING_IN_CHAT = URL_INIT + "/api/v2/post/replying";
    public static final String REPLY_TO_CHAT = URL_INIT + "/api/v2/post/new";

    public static final String UPLOAD_DM_IMAGE = URL_INIT + "/api/v2/post/direct/new";
    public static final String SEND_DIRECT_MESSAGE = URL_INIT + "/api/v2/post/direct/new";
    public static final String CHANGE_PWD = URL_INIT + "/api/v2/account/password/edit";
    public static final String CHANGE_USER_PROFILE = URL_INIT + "/api/v2/account/profile/edit";
    public static final String ARCHIVE_CHANNEL = URL_INIT + "/api/v2/app/deactivate";
    /**
     * Pairs with ARCHIVE_CHANNEL: archiving calls deactivate and reopening calls activate.
     */
    public static final String OPEN_CHANNEL = URL_INIT + "/api/v2/app/activate";
    public static final String CLOSE_Q_CONVERSATION = URL_INIT + "/api/v2/post/close";
    public static final String REOPEN_CONVERSATION = URL_INIT + "/api/v2/post/open";

    public static final String SUBSCRIBE_MODERATOR_TO_CHANNEL = URL_INIT + "/api/v2/app/subscribe";
    public static final String UNSUBSCRIBE_MODERATOR_TO_CHANNEL = URL_INIT + "/api/v2/app/unsubscribe";
    public static final String ASSIGN_MODERATOR =  URL_INIT + "/api/v2/post/assign";

    public static final String CREATE_GROUP = URL_INIT + "/api/v2/app/group/add";

    public static final String DELETE_QUESTION = URL_INIT + "/api/v2/post/delete";

    public static final String CREATE_QUESTION = URL_INIT + "/api/v2/post/new";

    //FAQs endpoints
    public static final String FAQ_STREAM = URL_INIT + "/api/v2/faq/stream";
    public static final String FAQ_ADD = URL_INIT + "/api/v2/faq/new";
    public static final String FAQ_UPDATE = URL_INIT + "/api/v2/faq/update";

    //Dashboard and menus labels and configs
    public final static int  LISTVIEW_MYQUESTIONS = 0;
    public final static int  LISTVIEW_ALLQUESTIONS = 1;
    public final static int  LISTVIEW_APPS = 2;
    public final static int  LISTVIEW_DM = 3;
    public final static int  LISTVIEW_ACTIVE_CHATS = 4;
    public final static int LISTVIEW_QUESTION = 8;

    public final static String QUESTIONS = "QUESTIONS";
    public final static String APPS = "APPS";
    public final static String DIRECT_MESSAGES = "DIRECT MESSAGES";

    //QA Types
    public final static String DM = "DM";
    public final static String GROUP_DISCRIMINATOR = "GR";
    public final static String QUESTION = "Q";
    public final static String COMMENT = "C";
    public final static String ANSWER = "A";

    //View states
    public final static int OPEN_Q = 20;
    public final static int INPROGRESS_Q = 40;
    public final static int CLOSED_Q = 30;
    public final static int UNAPPROVED = 10;

    //Store data via is preferences
    public static final String PREFS_NAME = "BravazoModeratorPrefs";
    /**
     * A separate file from PREFS_NAME, because ActiveSharedItems parses every entry in this file
     * as a chat, so any other value stored here would be read as one.
     */
    public static final String ACTIVE_PREFS_NAME = "BravazoActiveModeratorPrefs";
    public static final String GROUP_KEY_EMAILS = "questions";

    public static final String AFTER_LOGIN = "after_login";
    public static final String FIRST_RUN = "first_run";

    //FCM NOTIFICATIONS
    public final static int NOTIFICATION = 0;
    public final static int LISTVIEW_FAQ = 9;
    public final static int LISTVIEW_COREQA = 10;
    public final static int CHANNEL_NOTIFICATION = 3;
    public final static int DM_NOTIFICATION = 4;
    public final static int  QUESTION_CHAT_NOTIFICATION = 6;
    public final static int MORE_CHANNELS = 5;
    public final static int MORE_DM = 7;
    public static final String SCOPE_URL="url";
    public static final String INTERNAL_SCOPE = "internal";
    public static final String SCOPE_COMMUNITY = "community";
    public static final String TYPE_SYSTEM = "S";
    public static final String TYPE_FAQ = "F";

    public static final String QUESTION_CHAT = "question.chat";
    public static final String QUESTION_CHAT_ENDED = "question.chat.ended";
    public static final String QUESTION_REOPENED_CHAT = "question.chat.reopened";
    public static final String NOTIIFCATION_SUBSCRIPTION = "N";

    /**
     * Compared as text with the value from RequestHelper.parseResponse: ChannelOperations ignores
     * case, and CreateGroup compares exactly.
     */
    public static final String STATUS_200 = "200";

    //events types
    public static final String CLOSED_CONVERSATION = "Closed this conversation";
    public static final String REOPENED_QUESTION = "Opened this conversation";
    public static final String JOINED_CHANNEL = "Joined the channel";
    public static final String LEFT_CHANNEL = "Left the channel";
    public static final String ARCHIVED_CHANNEL = "Archived the channel";
    public static final String REOPENED_CHANNEL = "Reopened the channel";

    public static final String VERB_MOD_ASSIGNED = "mod.subscribed";
    public static final String VERB_NEW_MOD_ASSIGNED = "mod.update.subscribed";

    //image upload
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_CODE_DOC = 2;

    //Models
    public static final int ACTIVE_Q = 50;
}

/*
 * Creates, edits and deletes FAQ entries for one community on the server, and offers a dialog for
 * composing a new one. Each network method reads the device id and token and packs them with its
 * own fields and a millisecond timestamp into JSON. It signs that JSON into a JWT keyed on the
 * shared key plus the device id, then sends a GET through the shared Volley queue.
 * createNewCommunityFaq() collects question, answer, scope, privacy and an optional URL from the
 * dialog, and hands a Faq to addNewFaq(). Creation failures raise an in-app notification, while
 * update and delete failures are at most logged.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.Faq;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all operations related to faqs
 */
public class FaqOperations {

    /**
     * Used for preferences, resources, dialogs and notifications, both at call time and inside
     * response callbacks.
     */
    protected Activity activity;
    private int communityId;
    private List<Faq> faqs;
    /**
     * Set from the privacy button on each publish; as a field, it keeps its last value if the
     * button shows neither "Public" nor "Private".
     */
    private boolean internalFaq = false;

    /**
     * This communityId goes into every new FAQ sent by addNewFaq and into the Faq built by the
     * dialog.
     */
    public FaqOperations(Activity activity, int communityId) {
        this.activity = activity;
        this.communityId = communityId;
    }

    /**
     * Response handling only tells null from non-null: any non-null body counts as success and
     * records an analytics event, without reading a status code.
     */
    public void addNewFaq(final Faq faqData) {
        String url = Constants.FAQ_ADD;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);
        try {
            JSONObject mData = new JSONObject();
            mData.put("deviceId", deviceId);
            mData.put("token", token);
            mData.put("timestamp", new Date().getTime());
            mData.put("communityId", communityId);
            mData.put("question", faqData.getQuestion());
            mData.put("answer", faqData.getAnswer());
            mData.put("scope", faqData.getScope());
            mData.put("url", faqData.getUrl());
            // The boolean is sent as 1 or 0, not as JSON true or false.
            mData.put("internal", (faqData.isInternal() ? 1 : 0));
            mData.put("tags", faqData.getTags());


            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, mData.toString().trim());

            // The device id goes both into the signing key and in clear in the query string beside
            // the JWT.
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response == null) {
                        NotificationsUtils.createInnerAppNotification(activity, "Error creating a new FAQ");
                    } else {
                        // The analytics event is skipped when the question is null, but the
                        // request has still gone out.
                        if (faqData.getQuestion() != null) {
                            AnalyticsUtils.createNewFaq(faqData.getQuestion(), communityId);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and JSON build failures show the same creation-error
                    // notification.
                    NotificationsUtils.createInnerAppNotification(activity, "Error creating new FAQ");
                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            NotificationsUtils.createInnerAppNotification(activity, "Error creating new FAQ");
        }
    }

    /**
     * Only the question and answer can change here; scope, URL, privacy and tags are not sent.
     */
    public void updateFaq(int faqId, String question, String answer) {
        String url = Constants.FAQ_UPDATE;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);
        try {
            JSONObject mData = new JSONObject();
            mData.put("question", question);
            mData.put("answer", answer);
            mData.put("faqId", faqId);
            mData.put("deviceId", deviceId);
            mData.put("token", token);
            mData.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, mData.toString().trim());

            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            // The parsed result is discarded and only a JSONException from parsing
                            // is logged; network errors below produce no feedback.
                            RequestHelper.parseResponse(response);
                        } catch (JSONException e) {
                            LogUtils.log("Error updating faq item." + e.getMessage());
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            LogUtils.log("Error: "+e.getMessage());
        }
    }

    /**
     * Sends only the faq id with the device id, token and timestamp. Replies are handled as in
     * updateFaq, with failures at most logged.
     */
    public void deleteFaq(int faqId) {
        String url = Constants.FAQ_UPDATE;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);
        try {
            JSONObject mData = new JSONObject();
            mData.put("faqId", faqId);
            mData.put("deviceId", deviceId);
            mData.put("token", token);
            mData.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, mData.toString().trim());

            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            RequestHelper.parseResponse(response);
                        } catch (JSONException e) {
                            LogUtils.log("Error deleting faq item." + e.getMessage());
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            LogUtils.log("Error: "+e.getMessage());
        }
    }

    /**
     * Builds and shows the compose dialog. Nothing is sent until Publish is pressed with both
     * question and answer filled; then addNewFaq runs once and the dialog closes.
     */
    public void createNewCommunityFaq() {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.create_faq, true)
                .positiveText(R.string.publish_faq)
                .negativeText(android.R.string.cancel)
                .theme(Theme.LIGHT)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();
        // Views are looked up in the custom layout before show(), so these ids must exist in
        // create_faq, or later calls on them fail with a NullPointerException.
        final EditText questionTxt = (EditText) dialog.getCustomView().findViewById(R.id.questionTxt);
        final EditText answerTxt = (EditText) dialog.getCustomView().findViewById(R.id.answerTxt);
        final EditText urlTxt = (EditText) dialog.getCustomView().findViewById(R.id.urlTxt);
        answerTxt.setFocusable(true);

        final Button statusBtn = (Button) dialog.findViewById(R.id.statusBtn);
        final TextView statusDescriptionTxt = (TextView) dialog.findViewById(R.id.statusDescriptionTxt);
        // Toggles the scope between "page level" and "community". The button text itself is what
        // gets sent as scope, and the URL field is shown only for page level.
        statusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check compares the exact text, so any other starting label falls into the
                // else branch and becomes page level on the first tap.
                if (statusBtn.getText().equals("page level")) {
                    statusBtn.setText("community");
                    statusDescriptionTxt.setHint(activity.getResources().getString(R.string.faq_community));
                    urlTxt.setVisibility(View.GONE);
                } else {
                    statusBtn.setText("page level");
                    statusDescriptionTxt.setEnabled(true);
                    urlTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        final Button privacyBtn = (Button) dialog.findViewById(R.id.privacyBtn);
        final TextView privacyDescriptionTxt = (TextView) dialog.findViewById(R.id.privacyDescriptionTxt);
        // Toggles privacy between "Public" and "Private", changing the colour and hint; the text
        // is read again on publish to set internalFaq.
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (privacyBtn.getText().equals("Public")) {
                    privacyBtn.setText("Private");
                    privacyBtn.setBackgroundColor(activity.getResources().getColor(R.color.amber_500));
                    privacyDescriptionTxt.setHint(activity.getResources().getString(R.string.faq_private));
                } else {
                    privacyBtn.setText("Public");
                    privacyBtn.setBackgroundColor(activity.getResources().getColor(android.R.color.darker_gray));
                    privacyDescriptionTxt.setHint(activity.getResources().getString(R.string.faq_public));
                }
            }
        });

        // The answer stays disabled until the question field reports any change, including a
        // deletion; once enabled, it is not disabled again here.
        answerTxt.setEnabled(false);
        GeneralUtils.overrideFonts(activity, questionTxt, false);
        GeneralUtils.overrideFonts(activity, answerTxt, false);
        questionTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every edit, so the first typed or pasted character enables the answer
                // field.
                answerTxt.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editText) {

            }
        });
        answerTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editText) {

            }
        });
        View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        final View negativeAction = dialog.getActionButton(DialogAction.NEGATIVE);
        dialog.show();
        negativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Publish checks raw lengths, so a field of only spaces passes here yet is stored empty
        // after trimming. On failure, both fields show the same error and the dialog stays open.
        positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (answerTxt.getText().toString().length() > 0 &&
                        questionTxt.getText().toString().length() > 0) {
                    // Example: a button reading "Private" gives internalFaq true, and "Public"
                    // gives false.
                    if (privacyBtn.getText().toString().trim().equals("Public")) {
                        internalFaq = false;
                    } else if (privacyBtn.getText().toString().trim().equals("Private")) {
                        internalFaq = true;
                    }
                    Faq faq = new Faq(questionTxt.getText().toString().trim(),
                            answerTxt.getText().toString().trim(), statusBtn.getText().toString().trim(),
                            communityId, internalFaq);
                    // Tags are cleared for every FAQ made in this dialog.
                    faq.setTags(null);
                    // The URL field is shown only for page level.
                    if (urlTxt.getVisibility() == View.VISIBLE) {
                        faq.setUrl(urlTxt.getText().toString().trim());
                    }
                    // The Faq carries the trimmed text and the scope label, so addNewFaq posts
                    // what the buttons showed.
                    addNewFaq(faq);
                    dialog.dismiss();
                } else {
                    answerTxt.setError(activity.getString(R.string.recheck_faq_data));
                    questionTxt.setError(activity.getString(R.string.recheck_faq_data));
                }
            }
        });
    }
}

package com.bravazo.mod.rest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Class to handle the sending of an image to a given conversation
 */
public class SendDmImageAsyncTask extends AsyncTask<Integer, Void, Boolean> {

    /* The context that will start the asynctask */
    public Activity context;
    /**
     * Every public field must be set before execute(), because doInBackground reads them on the
     * worker thread.
     */
    public String url;
    /* The post content */
    public String content;
    /* The app id */
    public int appId;
    /* The list of attached bitmaps */
    public List<Bitmap> attachedBitmaps;
    /* The community id */
    public int communityId;
    /* The app shortname */
    public String shortName;
    /* To show the progress bar */
    public ProgressBar progressBar;

    /* Internal data members */
    private ProgressDialog progressDialog;
    /**
     * null means the upload failed. It is written in doInBackground and read in onPostExecute.
     */
    private String result;

    /* Flags */
    public boolean unsaved;
    public String conversationId;
    public int visible;

    public int accountId;
    public String communityShortName;

    private int progressStatus = 0;

    /**
     * AsyncTask instances are created on the UI thread, so this handler posts to the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Runs off the UI thread. It always returns true, so the outcome is carried by result instead.
     */
    @Override
    protected Boolean doInBackground(Integer... params) {

        try {

            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(context, "deviceId");
            String token = GeneralUtils.getToken(context);

            //JSONObject to hold the different parameters
            JSONObject postDataParams = new JSONObject();

            try {
                postDataParams.put("token", token);
                postDataParams.put("deviceId", deviceId);
                postDataParams.put("communityId", communityId);

                //Don't send the appId if the post is unsaved yet
                if (!unsaved) {
                    postDataParams.put("appId", appId);
                }
                postDataParams.put("appShortName", shortName);
                postDataParams.put("conversationId", conversationId);

                postDataParams.put("type", "C");
                postDataParams.put("content", content);

                postDataParams.put("timestamp", new Date().getTime());

                // Posts progress updates from 1 to 100. hideProgressBar stops the loop early by
                // setting the counter to 100.
                new Thread(new Runnable() {
                    public void run() {

                        while (progressStatus < 100) {
                            progressStatus += 1;
                            // Update the progress bar
                            handler.post(new Runnable() {
                                public void run() {
                                    progressBar.getProgressDrawable().setColorFilter(
                                            Color.GREEN, PorterDuff.Mode.MULTIPLY);
                                    progressBar.setVisibility(View.VISIBLE);

                                    progressBar.setProgress(progressStatus);
                                }
                            });
                        }
                    }
                }).start();


            } catch (Exception e) {
                // A failure while building the parameters is only logged. The upload below still
                // runs with whatever keys were already put.
                LogUtils.log("Error on upload image." + e.getCause());
            }

            //Parse the response returned
            result = RequestHelper.executeImagePOSTRequest(context, url, postDataParams, deviceId, attachedBitmaps);

            //Hide the progress bar if the upload failed
            if (result == null) {

                hideProgressBar();
            }
        } catch (Exception e) {
            LogUtils.log("Error uploading image: " + e.getMessage());

            hideProgressBar();
        }

        return true;
    }


    /**
     * Hide progress bar of the image upload
     */
    private void hideProgressBar() {
        handler.post(new Runnable() {
            public void run() {
                // Setting the counter to 100 ends the counting loop at its next check, so no
                // further updates make the bar visible again.
                progressStatus = 100;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * After the code is executed
     *
     * @param aBoolean Return parameters
     */
    protected void onPostExecute(Boolean aBoolean) {
        // The failure path has already hidden the bar in doInBackground, so only the toast is
        // shown here.
        if (result != null) {
            new Thread(new Runnable() {
                public void run() {

                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }
            }).start();
            // Recorded only when the upload returned a result.
            AnalyticsUtils.uploadFileInDM(accountId,communityShortName);
        } else {
            Toast.makeText(context, "Error uploading image", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Before the code is executed
     */
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onCancelled() {
    }
}

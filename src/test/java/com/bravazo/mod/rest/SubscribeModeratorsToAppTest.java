/*
 * Checks that inviting one account sends that bare id to the server and, once a success is
 * delivered, adds it to the channel's stored subscribers. The Volley queue is stopped so the
 * request stays queued. cancelAll, with a filter that returns false, only collects the queued
 * requests. The protected deliverResponse is then called by reflection to play the server's
 * answer.
 */
package com.bravazo.mod.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.App;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscribeModeratorsToAppTest {

    @Test
    public void invitingOneAccountSubscribesExactlyThatAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Channel 7 starts with subscriber 5 only.
        DatabaseHelper.saveApp(new Gson().fromJson("{\"id\":7,\"name\":\"ops\",\"subscribers\":[5],\"moderators\":[5]}", App.class));
        // The request is kept in the stopped queue and answered here.
        RequestQueue queue = RequestManager.getRequestQueue();
        queue.stop();

        // InviteToChannelActivity passes the bare id of the invited account.
        new SubscribeModeratorsToApp(activity, 7, "123", "APPS", 5).assign();

        final List<Request<?>> sent = new ArrayList<>();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                sent.add(request);
                return false;
            }
        });
        Uri url = Uri.parse(sent.get(0).getUrl());
        // The parameters are a JWT in mobileData, keyed by the shared key plus the request's own
        // deviceId.
        JSONObject payload = new JSONObject(JWTHelper.parseJWT(JWTHelper.sharedKey + url.getQueryParameter("deviceId"),
                url.getQueryParameter("mobileData")));
        assertEquals("123", payload.getString("accountIds"));

        Method deliver = JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        // Invoking the delivery directly runs the response listener on the test thread.
        deliver.invoke(sent.get(0), new JSONObject("{\"code\":200,\"status\":\"ok\"}"));

        // The success appends 123 after the existing 5.
        assertArrayEquals(new int[]{5, 123}, DatabaseHelper.findAppById(activity, 7).getSubscribers());
    }
}

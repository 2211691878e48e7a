/*
 * Stands for a second user beside the app under test. The constructor signs in through get and
 * keeps the session token, the account id and the first community's id. call adds that token to
 * any payload, and get signs every payload as a JWT keyed by the shared key plus this instance's
 * device id. connect must follow the constructor: it authorizes Pusher with the same signed
 * values, joins the community's presence channel and records events from the account channel,
 * which received then searches. disconnect works whether or not connect has run.
 */
package com.bravazo.mod;

import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.rest.Constants;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.util.HttpAuthorizer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Another account on the same server while the app under test runs: signed in over the REST API,
 * acting through it, and connected with its own Pusher client built as the app builds its own
 * (HttpAuthorizer with deviceId, token and mobileData). Events on its account channel are kept.
 */
public class SecondAccount {

    public final int id;
    public final int communityId;
    /**
     * A new device id for each instance; it is part of the signing key, so every request from this
     * account must carry this same id.
     */
    private final String deviceId = UUID.randomUUID().toString();
    private final String token;
    private Pusher pusher;
    /** "event data" of each event received on the account channel. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public SecondAccount(String email, String password) throws Exception {
        JSONObject payload = new JSONObject().put("email", email).put("password", password);
        JSONObject answer = get("signin", payload);
        // The data field of the sign-in answer is a JWT signed with the same per-device key, and
        // parsing it yields the session JSON with the token, account and communities.
        JSONObject session = new JSONObject(JWTHelper.parseJWT(JWTHelper.sharedKey + deviceId, answer.getString("data")));
        token = session.getString("token");
        id = session.getJSONObject("account").getInt("id");
        // Only the first community is kept; an account with no community makes getJSONObject(0)
        // throw here.
        communityId = session.getJSONArray("communities").getJSONObject(0).getInt("id");
    }

    /** A signed GET of /api/v2/path as this account; the answer's envelope. */
    public JSONObject call(String path, JSONObject payload) throws Exception {
        return get(path, payload.put("token", token));
    }

    private JSONObject get(String path, JSONObject payload) throws Exception {
        // The caller's payload is changed in place, and the new timestamp on each call makes the
        // signed string differ even for identical payloads.
        payload.put("deviceId", deviceId).put("timestamp", System.currentTimeMillis());
        String jwt = JWTHelper.generateJWTString(JWTHelper.sharedKey + deviceId, payload.toString());
        boolean signin = path.equals("signin");
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_INIT + "/api/v2/" + path
                + (signin ? "" : "?deviceId=" + deviceId + "&mobileData=" + jwt)).openConnection();
        if (signin) {
            // As the app signs in: the signed password goes in a POST body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(new JSONObject().put("deviceId", deviceId).put("mobileData", jwt).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 answer is still read, from the error stream, so callers get the server's error
        // envelope instead of an IOException.
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        try {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** Connects, joins the community's presence channel and listens on the account channel. */
    public void connect() throws Exception {
        // The authorization payload holds only the device id, token and timestamp, signed in the
        // same way as a REST call.
        JSONObject auth = new JSONObject().put("deviceId", deviceId).put("token", token).put("timestamp", System.currentTimeMillis());
        String jwt = JWTHelper.generateJWTString(JWTHelper.sharedKey + deviceId, auth.toString());
        HttpAuthorizer authorizer = new HttpAuthorizer(Constants.PUSHER_AUTH + "?deviceId=" + deviceId + "&mobileData=" + jwt);
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("token", token);
        params.put("mobileData", jwt);
        // The same values go both into the auth URL and into the authorizer's query parameters.
        authorizer.setQueryStringParameters(params);
        pusher = new Pusher(JWTHelper.pusherKey, new PusherOptions().setEncrypted(Constants.PUSHER_ENCRYPTED)
                .setHost(Constants.PUSHER_HOST).setWsPort(Constants.PUSHER_PORT).setAuthorizer(authorizer));
        pusher.connect();
        // A one-element array lets the listener, which is called on the Pusher client's thread,
        // set a flag that the loop below polls.
        final boolean[] present = {false};
        pusher.subscribePresence("presence-community_" + communityId, new PresenceChannelEventListener() {
            @Override
            public void onUsersInformationReceived(String channel, Set<User> users) {
                present[0] = true;
            }

            @Override
            public void userSubscribed(String channel, User user) {
            }

            @Override
            public void userUnsubscribed(String channel, User user) {
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
            }

            @Override
            public void onSubscriptionSucceeded(String channel) {
            }

            @Override
            public void onEvent(String channel, String event, String data) {
            }
        });
        // The channel name is built from the community id and the account id, and only the post,
        // update and mention events are bound.
        pusher.subscribe("community_account_" + communityId + "_" + id, new ChannelEventListener() {
            @Override
            public void onSubscriptionSucceeded(String channel) {
            }

            @Override
            public void onEvent(String channel, String event, String data) {
                // Each event is stored as its name, a space and its raw data, which is the text
                // that received searches.
                events.add(event + " " + data);
            }
        }, "post", "update", "mention");
        // Waits up to 10 seconds, in 20 ms steps, for the presence member list, the sign that
        // connecting and authorizing both succeeded.
        long end = System.currentTimeMillis() + 10000;
        while (!present[0] && System.currentTimeMillis() < end) Thread.sleep(20);
        if (!present[0]) throw new AssertionError("second account not present");
    }

    public void disconnect() {
        // Skips the disconnect call when the client is already disconnected; clearing the field
        // lets connect run again.
        if (pusher != null && pusher.getConnection().getState() != ConnectionState.DISCONNECTED) pusher.disconnect();
        pusher = null;
    }

    /** Whether an event whose "event data" text holds all the given parts has arrived. */
    public boolean received(String... parts) {
        for (String e : events) {
            boolean all = true;
            // Every part must occur in the same event text, so received("post", "42") matches one
            // event containing both, but not two events that each contain one part. With no parts
            // given, any recorded event matches.
            for (String p : parts) all &= e.contains(p);
            if (all) return true;
        }
        return false;
    }
}

// Stand-in for the hosted Pusher service (not available here): the Pusher WebSocket protocol 5 that the app's
// pusher-java-client speaks at ws://H:P/app/<key> — connection, public and presence channels with signed
// subscriptions, member events, ping/pong — and delivery of the events the REST stand-in publishes (SERVER.md §4).
// StubServer hands WebSocket upgrades on its port to this server, which listens on an internal loopback port.
package com.bravazo.stubs;

import com.bravazo.mod.network.JWTHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Works as a Pusher server for a single app key and keeps channel membership in memory; unlike the
 * hosted service it has no HTTP trigger API of its own, so events reach sockets only when code in
 * the same process calls publish.
 */
class StubPusher extends WebSocketServer {

    /** Server-only secret that signs presence subscriptions; new for every server. */
    private final String secret;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger socketCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    /** channel -> socket -> presence channel_data ({} on other channels) */
    private final Map<String, Map<WebSocket, JsonObject>> channels = new HashMap<>();

    StubPusher() {
        super(new InetSocketAddress("127.0.0.1", 0));
        byte[] b = new byte[16];
        random.nextBytes(b);
        secret = hex(b);
        setDaemon(true);
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("Pusher stand-in did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor().split("\\?")[0];
        if (!path.equals("/app/" + JWTHelper.pusherKey)) {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Unknown app key");
            err.addProperty("code", 4001);
            send(ws, "pusher:error", null, err);
            ws.close(4001, "Unknown app key");
            return;
        }
        String socketId = socketCount.incrementAndGet() + "." + (100000 + random.nextInt(900000));
        ws.setAttachment(socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        send(ws, "pusher:connection_established", null, data);
    }

    /**
     * Only ping, subscribe and unsubscribe frames get any handling here; client-* events, which
     * hosted Pusher relays to the other subscribers of private and presence channels when client
     * events are enabled for the app, are dropped without an answer.
     */
    @Override
    public void onMessage(WebSocket ws, String text) {
        JsonObject frame;
        JsonObject data = new JsonObject();
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
            JsonElement d = frame.get("data");
            if (d != null && d.isJsonObject()) data = d.getAsJsonObject();
            else if (d != null && d.isJsonPrimitive()) data = JsonParser.parseString(d.getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String event = frame.has("event") ? frame.get("event").getAsString() : "";
        String channel = data.has("channel") ? data.get("channel").getAsString() : "";
        if (event.equals("pusher:ping")) send(ws, "pusher:pong", null, new JsonObject());
        else if (event.equals("pusher:subscribe")) subscribe(ws, channel, data);
        else if (event.equals("pusher:unsubscribe")) unsubscribe(ws, channel);
    }

    @Override
    public synchronized void onClose(WebSocket ws, int code, String reason, boolean remote) {
        for (String channel : new ArrayList<>(channels.keySet())) unsubscribe(ws, channel);
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
    }

    private synchronized void subscribe(WebSocket ws, String channel, JsonObject data) {
        boolean presence = channel.startsWith("presence-");
        JsonObject member = new JsonObject();
        if (presence || channel.startsWith("private-")) {
            String channelData = presence && data.has("channel_data") ? data.get("channel_data").getAsString() : null;
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            try {
                if (!auth.equals(signature(ws.<String>getAttachment(), channel, channelData))) throw new IllegalArgumentException();
                if (presence) member = JsonParser.parseString(channelData).getAsJsonObject();
                if (presence) member.addProperty("user_id", member.get("user_id").getAsString());
            } catch (RuntimeException e) {
                JsonObject err = new JsonObject();
                err.addProperty("message", "Invalid signature for " + channel);
                err.addProperty("code", 4009);
                send(ws, "pusher:error", null, err);
                return;
            }
        }
        Map<WebSocket, JsonObject> subs = channels.computeIfAbsent(channel, k -> new LinkedHashMap<>());
        boolean firstSocket = presence && !members(channel).containsKey(member.get("user_id").getAsString());
        subs.put(ws, member);
        JsonObject ok = new JsonObject();
        if (presence) {
            JsonObject hash = new JsonObject();
            JsonArray ids = new JsonArray();
            for (Map.Entry<String, JsonObject> m : members(channel).entrySet()) {
                ids.add(m.getKey());
                hash.add(m.getKey(), m.getValue());
            }
            JsonObject p = new JsonObject();
            p.add("ids", ids);
            p.add("hash", hash);
            p.addProperty("count", ids.size());
            ok.add("presence", p);
        }
        send(ws, "pusher_internal:subscription_succeeded", channel, ok);
        if (firstSocket) {
            JsonObject added = new JsonObject();
            added.add("user_id", member.get("user_id"));
            added.add("user_info", member.has("user_info") ? member.get("user_info") : new JsonObject());
            for (WebSocket other : subs.keySet()) if (other != ws) send(other, "pusher_internal:member_added", channel, added);
        }
    }

    private synchronized void unsubscribe(WebSocket ws, String channel) {
        Map<WebSocket, JsonObject> subs = channels.get(channel);
        JsonObject member = subs == null ? null : subs.remove(ws);
        if (member == null) return;
        if (subs.isEmpty()) channels.remove(channel);
        if (member.has("user_id") && !members(channel).containsKey(member.get("user_id").getAsString())) {
            JsonObject removed = new JsonObject();
            removed.add("user_id", member.get("user_id"));
            for (WebSocket other : subs.keySet()) send(other, "pusher_internal:member_removed", channel, removed);
        }
    }

    /** user_id -> user_info of a presence channel's members (several sockets of one user = one member). */
    private Map<String, JsonObject> members(String channel) {
        Map<String, JsonObject> members = new LinkedHashMap<>();
        Map<WebSocket, JsonObject> subs = channels.get(channel);
        if (subs != null) for (JsonObject m : subs.values())
            if (m.has("user_id"))
                members.put(m.get("user_id").getAsString(), m.has("user_info") ? m.getAsJsonObject("user_info") : new JsonObject());
        return members;
    }

    synchronized boolean isOnline(int communityId, int accountId) {
        return members("presence-community_" + communityId).containsKey(String.valueOf(accountId));
    }

    /**
     * Sends to every socket subscribed to the channel; the hosted trigger API can take a socket_id
     * and leave that socket out, which this method has no way to do.
     */
    synchronized void publish(String channel, String event, JsonObject data) {
        Map<WebSocket, JsonObject> subs = channels.get(channel);
        if (subs != null) for (WebSocket ws : subs.keySet()) send(ws, event, channel, data);
    }

    /** The auth endpoint's answer for a presence channel: {auth, channel_data} (SERVER.md §4.3). */
    JsonObject authorize(String socketId, String channel, int userId, String alias) {
        JsonObject info = new JsonObject();
        info.addProperty("user_id", userId);
        info.addProperty("alias", alias);
        JsonObject channelData = new JsonObject();
        channelData.addProperty("user_id", String.valueOf(userId));
        channelData.add("user_info", info);
        JsonObject o = new JsonObject();
        o.addProperty("auth", signature(socketId, channel, channelData.toString()));
        o.addProperty("channel_data", channelData.toString());
        return o;
    }

    private String signature(String socketId, String channel, String channelData) {
        String text = socketId + ":" + channel + (channelData != null ? ":" + channelData : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return JWTHelper.pusherKey + ":" + hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket ws, String event, String channel, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (channel != null) frame.addProperty("channel", channel);
        frame.addProperty("data", data.toString());
        try {
            ws.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // the socket is closing; onClose removes it
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}

// Stand-in for the hosted REST API and its Pusher auth endpoint (not available here): checks each request's signed
// mobileData (JWTHelper's scheme), applies it to the in-memory state of StubData, answers in the envelope of
// SERVER.md §1-§2 and lists the Pusher events of §2b/§4.4, which StubServer publishes after the answer (§4.3 for auth).
package com.bravazo.stubs;

import com.bravazo.mod.network.JWTHelper;
import com.bravazo.stubs.StubData.Account;
import com.bravazo.stubs.StubData.App;
import com.bravazo.stubs.StubData.Community;
import com.bravazo.stubs.StubData.Faq;
import com.bravazo.stubs.StubData.Post;
import com.bravazo.stubs.StubData.Visitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class StubApi {

    /** Paths whose errors are sent with HTTP 200 and the code in the body (SERVER.md §1.5 B). */
    private static final Set<String> BODY_ERRORS =
            Set.of("app/group/add", "app/activate", "app/deactivate", "post/open", "post/assign");

    /** Paths whose payload holds passwords: signed in a POST body, never in the URL's query. */
    private static final Set<String> BODY_SIGNED = Set.of("signin", "account/password/edit");

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Event {
        final String channel, name;
        final JsonObject data;

        Event(String channel, String name, JsonObject data) {
            this.channel = channel;
            this.name = name;
            this.data = data;
        }
    }

    static final class Answer {
        int http = 200;
        JsonObject body;
        final List<Event> events = new ArrayList<>();

        static Answer error(int code, String message) {
            Answer a = new Answer();
            a.http = code;
            a.body = envelope(code, "error");
            a.body.addProperty("message", message);
            return a;
        }
    }

    private final StubData d;
    private final StubPusher pusher;

    // the request being served (serve and auth are synchronized)
    private JsonObject p;
    private Account me;
    private String token, deviceId, base, ip;
    private List<byte[]> images;
    private Answer out;

    StubApi(StubData d, StubPusher pusher) {
        this.d = d;
        this.pusher = pusher;
    }

    synchronized Answer serve(String path, Map<String, String> query, Map<String, String> posted, List<byte[]> images,
                              String base, String ip) {
        out = new Answer();
        this.images = images;
        this.base = base;
        this.ip = ip;
        try {
            p = verify(BODY_SIGNED.contains(path) ? posted : query);
            me = path.equals("signin") ? null : caller();
            out.body = route(path);
            return out;
        } catch (Fail f) {
            Answer a = Answer.error(f.code, f.getMessage());
            if (BODY_ERRORS.contains(path)) a.http = 200;
            return a;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Answer.error(500, "Stub server fault: " + e);
        }
    }

    /** POST /pusher/auth/mobile: only presence-community_c, only for members of c. */
    synchronized Answer auth(Map<String, String> query, Map<String, String> form) {
        try {
            p = verify(query);
            Account a = caller();
            String channel = form.getOrDefault("channel_name", "");
            Matcher m = Pattern.compile("presence-community_(\\d{1,9})").matcher(channel);
            if (!m.matches() || !a.communities.contains(Integer.parseInt(m.group(1))))
                throw new Fail(403, "Not allowed to join " + channel);
            Answer ok = new Answer();
            ok.body = pusher.authorize(form.getOrDefault("socket_id", ""), channel, a.id, a.alias);
            return ok;
        } catch (Fail f) {
            return Answer.error(f.code, f.getMessage());
        }
    }

    private JsonObject route(String path) {
        switch (path) {
            case "signin": return signin();
            case "logout": d.sessions.remove(token); return ok(null);
            case "dashboard": return dashboard();
            case "stream": return stream();
            case "stream/me": return streamMe();
            case "stream/conversation": return conversation();
            case "app/status/read": return statusRead();
            case "post/replying": return replying();
            case "post/new": return postNew();
            case "post/reply": return reply(question(need("conversationId")), true);
            case "post/direct/new": return directNew();
            case "account/password/edit": return passwordEdit();
            case "account/profile/edit": return profileEdit();
            case "app/deactivate": return archive(false);
            case "app/activate": return archive(true);
            case "post/close": return close();
            case "post/open": return open();
            case "app/subscribe": return subscribe();
            case "app/unsubscribe": return unsubscribe();
            case "post/assign": return assign();
            case "app/group/add": return groupAdd();
            case "post/delete": return delete();
            case "faq/stream": return faqStream();
            case "faq/new": return faqNew();
            case "faq/update": return faqUpdate();
            default: throw new Fail(404, "Unknown path " + path);
        }
    }

    // ---- signing (SERVER.md §1.1, §1.4) ------------------------------------------------------------------------

    private JsonObject verify(Map<String, String> query) {
        deviceId = query.get("deviceId");
        String jwt = query.get("mobileData");
        if (deviceId == null || jwt == null) throw new Fail(401, "deviceId and mobileData are required");
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3 || !b64(hmac(JWTHelper.sharedKey + deviceId, parts[0] + "." + parts[1])).equals(parts[2]))
            throw new Fail(401, "Bad signature");
        JsonObject payload;
        try {
            payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(401, "The payload is not JSON");
        }
        JsonElement dev = payload.get("deviceId");
        if (dev == null || !dev.isJsonPrimitive() || !dev.getAsString().equals(deviceId))
            throw new Fail(401, "The payload's deviceId differs");
        return payload;
    }

    private Account caller() {
        token = str("token");
        Integer id = token == null ? null : d.sessions.get(token);
        if (id == null) throw new Fail(401, "Unknown token");
        return d.accounts.get(id);
    }

    static String sign(String key, String payload) {
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.getBytes(StandardCharsets.UTF_8));
        return head + "." + b64(hmac(key, head));
    }

    private static byte[] hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- payload values ----------------------------------------------------------------------------------------

    private String str(String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private String need(String key) {
        String v = str(key);
        if (v == null) throw new Fail(400, key + " is required");
        return v;
    }

    /** An id given as int or decimal string; null when absent or empty. */
    private Integer optInt(String key) {
        String v = str(key);
        if (v == null || v.trim().isEmpty()) return null;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " is not a number: " + v);
        }
    }

    private int needInt(String key) {
        Integer v = optInt(key);
        if (v == null) throw new Fail(400, key + " is required");
        return v;
    }

    private boolean bool(String key, boolean fallback) {
        String v = str(key);
        return v == null ? fallback : v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** The numbers in "3,7", "[1, 2]" or a JSON array. */
    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\d{1,9}").matcher(text == null ? "" : text);
        while (m.find()) ids.add(Integer.valueOf(m.group()));
        return ids;
    }

    private Set<String> postTypes() {
        String v = str("postTypes");
        if (v == null) return null;
        Set<String> types = new HashSet<>();
        for (String t : v.split(",")) types.add(t.trim());
        return types;
    }

    /** "statuses" ("20,40" or an int), else "status"; null = any. */
    private Set<Integer> statuses() {
        String v = str("statuses") != null ? str("statuses") : str("status");
        return v == null ? null : new HashSet<>(ids(v));
    }

    // ---- look-ups ----------------------------------------------------------------------------------------------

    /** The communityId of the payload (shortName if absent, else the caller's first); 403 for non-members. */
    private Community community() {
        Integer id = optInt("communityId");
        Community c = id != null ? d.communities.get(id) : null;
        if (id == null) {
            for (Community x : d.communities.values()) if (x.shortName.equals(str("shortName"))) c = x;
            if (c == null && !me.communities.isEmpty()) c = d.communities.get(me.communities.get(0));
        }
        if (c == null) throw new Fail(404, "Unknown community");
        if (!me.communities.contains(c.id)) throw new Fail(403, "Not a member of " + c.name);
        return c;
    }

    private App app(int id, String... discriminators) {
        App a = d.apps.get(id);
        if (a == null || !List.of(discriminators).contains(a.discriminator)) throw new Fail(404, "Unknown app " + id);
        if (!me.communities.contains(a.communityId)) throw new Fail(403, "Not a member of the app's community");
        return a;
    }

    private Post question(String conversationId) {
        Post q = d.question(conversationId);
        if (q == null) throw new Fail(404, "Unknown conversation " + conversationId);
        if (!me.communities.contains(d.apps.get(q.appId).communityId)) throw new Fail(403, "Not a member of the community");
        return q;
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(d.posts.values());
        Collections.reverse(list);
        return list;
    }

    private JsonArray page(List<Post> list, int pageNumber, int pageSize) {
        JsonArray arr = new JsonArray();
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        for (int i = from; i < Math.min(list.size(), from + pageSize); i++) arr.add(d.post(list.get(i), me.id));
        return arr;
    }

    private Post newPost(App a, String conversationId, String type, String content, int authorId) {
        Post r = new Post();
        r.id = d.newId();
        r.appId = a.id;
        r.conversationId = conversationId;
        r.type = type;
        r.content = content == null ? "" : content;
        r.authorId = authorId;
        r.dateCreated = r.lastUpdated = d.now();
        for (byte[] image : images) {
            String name = d.newId() + ".jpg";
            d.media.put(name, image);
            r.photos.add(base + "/media/" + name);
        }
        images = List.of();
        d.posts.put(r.id, r);
        return r;
    }

    // ---- answers and events ------------------------------------------------------------------------------------

    static JsonObject envelope(int code, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = envelope(200, "ok");
        if (data != null) o.add("data", data);
        return o;
    }

    private void publish(String channel, String event, JsonObject data) {
        out.events.add(new Event(channel, event, data));
    }

    private static String account(int communityId, int accountId) {
        return "community_account_" + communityId + "_" + accountId;
    }

    /** The PusherEvent of a post (SERVER.md §3); id = the question's id for question conversations. */
    private JsonObject event(Post r) {
        Post q = r.type.equals("Q") ? r : d.question(r.conversationId);
        App a = d.apps.get(r.appId);
        JsonObject o = new JsonObject();
        o.addProperty("id", q != null ? q.id : r.id);
        o.addProperty("type", r.type);
        o.addProperty("status", r.status);
        o.addProperty("appId", r.appId);
        o.addProperty("conversationId", r.conversationId);
        o.addProperty("content", r.content);
        o.add("author", d.author(r.authorId));
        o.add("attachments", StubData.attachments(r));
        o.add("assignees", d.assigneesJson(q));
        o.addProperty("count", q != null ? q.count : r.count);
        o.add("subscribers", StubData.ints(a.subscribers));
        o.addProperty("name", a.name);
        o.addProperty("verb", "");
        o.addProperty("dateCreated", r.dateCreated);
        return o;
    }

    /** "mention" to each account named "@alias" in the post, the author excepted. */
    private void mentions(Post r, int communityId) {
        for (Account x : d.members(communityId)) {
            Pattern named = Pattern.compile("(^|[^\\w@])@" + Pattern.quote(x.alias) + "(?!\\w)", Pattern.CASE_INSENSITIVE);
            if (x.id != r.authorId && named.matcher(r.content).find())
                publish(account(communityId, x.id), "mention", event(r));
        }
    }

    // ---- endpoints (SERVER.md §2) ------------------------------------------------------------------------------

    private JsonObject signin() {
        Account a = d.accountByEmail(need("email"));
        if (a == null || !a.password.equals(need("password"))) throw new Fail(401, "Wrong email or password");
        String t = UUID.randomUUID().toString().replace("-", "");
        d.sessions.put(t, a.id);
        a.ip = ip;
        JsonObject payload = new JsonObject();
        payload.addProperty("token", t);
        payload.add("account", d.account(a));
        JsonArray communities = new JsonArray();
        for (int c : a.communities) communities.add(d.community(d.communities.get(c)));
        payload.add("communities", communities);
        return ok(new JsonPrimitive(sign(JWTHelper.sharedKey + deviceId, payload.toString())));
    }

    private JsonObject dashboard() {
        Community c = community();
        JsonObject account = d.account(me);
        account.remove("id");
        int mine = 0, cn = 0, qa = 0;
        for (Post q : d.posts.values()) {
            App a = d.apps.get(q.appId);
            if (!q.type.equals("Q") || a.communityId != c.id) continue;
            if (a.discriminator.equals("CN") && (q.status == 20 || q.status == 40)) {
                cn++;
                if (d.accountAssigned(q, me.id)) mine++;
            } else if (a.discriminator.equals("QA") && q.status == 20) {
                qa++;
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("myAssignedCount", String.valueOf(mine));
        counts.addProperty("qaCount", String.valueOf(qa));
        counts.addProperty("cnCount", String.valueOf(cn));
        JsonArray users = new JsonArray(), apps = new JsonArray(), groupApps = new JsonArray(), qaApps = new JsonArray();
        JsonArray directApps = new JsonArray();
        Account bot = null;
        for (Account a : d.members(c.id)) {
            users.add(d.moderator(a, pusher.isOnline(c.id, a.id)));
            if (a.bot && a.id != me.id && bot == null) bot = a;
        }
        // element 0: the bot's DM, which the app never stores
        directApps.add(d.directApp(bot != null ? d.dm(me.id, bot.id) : null, me.id, bot != null ? bot.id : 0, false));
        for (Account a : d.members(c.id))
            if (!a.bot && a.id != me.id) directApps.add(d.directApp(d.dm(me.id, a.id), me.id, a.id, pusher.isOnline(c.id, a.id)));
        for (App a : d.apps(c.id, "CN")) apps.add(d.contactApp(a));
        for (App a : d.apps(c.id, "GR")) groupApps.add(d.app(a, me.id));
        for (App a : d.apps(c.id, "QA")) if (a.moderators.contains(me.id)) qaApps.add(d.app(a, me.id));
        JsonObject data = new JsonObject();
        data.add("account", account);
        data.add("messageCount", counts);
        data.add("users", users);
        data.add("apps", apps);
        data.add("groupApps", groupApps);
        data.add("directApps", directApps);
        data.add("qaApps", qaApps);
        return ok(data);
    }

    /** Questions of an app, or the posts of a channel or DM; an account id stands for the DM with that account. */
    private JsonObject stream() {
        int appId = needInt("appId");
        App a = d.apps.get(appId);
        if (a == null && d.accounts.containsKey(appId) && appId != me.id) a = d.dm(me.id, appId);
        else a = app(appId, "CN", "QA", "GR", "DM");
        if (a != null && (a.discriminator.equals("DM") || !a.open && a.discriminator.equals("GR"))
                && !a.subscribers.contains(me.id)) throw new Fail(403, "Not a member of " + a.name);
        Set<String> types = postTypes();
        Set<Integer> statuses = statuses();
        List<Post> list = new ArrayList<>();
        if (a != null) for (Post r : newestFirst())
            if (r.appId == a.id && (types == null || types.contains(r.type)) && (statuses == null || statuses.contains(r.status)))
                list.add(r);
        Integer pageNumber = optInt("pageNumber"), pageSize = optInt("pageSize");
        JsonObject data = new JsonObject();
        data.add("data", page(list, pageNumber != null ? pageNumber : 1, pageSize != null ? pageSize : 20));
        data.addProperty("total", list.size());
        data.addProperty("pageCount", list.size());
        data.addProperty("appId", appId);
        return ok(data);
    }

    private JsonObject streamMe() {
        Community c = community();
        List<Post> list = new ArrayList<>();
        Set<Integer> statuses = statuses();
        if (bool("includeModerated", false)) {
            Set<Integer> only = str("searchAppIds") != null ? new HashSet<>(ids(str("searchAppIds"))) : null;
            for (Post q : newestFirst()) {
                App a = d.apps.get(q.appId);
                if (q.type.equals("Q") && a.discriminator.equals("QA") && a.communityId == c.id && (only == null || only.contains(a.id))
                        && (statuses == null || statuses.contains(q.status))) list.add(q);
            }
        } else {
            int appId = app(needInt("appId"), "CN", "QA").id;
            boolean assigned = bool("includeAssigned", true), authored = bool("includeAuthored", true);
            for (Post q : newestFirst())
                if (q.type.equals("Q") && q.appId == appId
                        && (assigned && d.accountAssigned(q, me.id) || authored && q.authorId == me.id)
                        && (statuses == null || statuses.contains(q.status))) list.add(q);
        }
        Integer pageSize = optInt("pageSize");
        JsonObject data = new JsonObject();
        data.add("data", page(list, 1, pageSize != null ? pageSize : 20));
        data.addProperty("total", list.size());
        return ok(data);
    }

    private JsonObject conversation() {
        Post q = d.question(str("conversationId"));
        if (q == null) {
            Integer postId = optInt("postId");
            Post r = postId != null ? d.posts.get(postId) : null;
            if (r != null && r.type.equals("Q")) q = r;
        }
        if (q == null) throw new Fail(404, "Unknown conversation");
        q = question(q.conversationId);
        q.readBy.add(me.id);
        Set<String> types = postTypes();
        List<Post> list = new ArrayList<>();
        for (Post r : newestFirst())
            if (r.conversationId.equals(q.conversationId) && (types == null || types.contains(r.type))) list.add(r);
        Integer pageSize = optInt("pageSize");
        JsonObject o = ok(page(list, 1, pageSize != null ? pageSize : Integer.MAX_VALUE));
        o.addProperty("total", list.size());
        o.add("conversationRoot", d.post(q, me.id));
        return o;
    }

    private JsonObject statusRead() {
        int appId = needInt("appId");
        App a = d.apps.containsKey(appId) ? app(appId, "CN", "QA", "GR", "DM") : d.dm(me.id, appId);
        if (a == null && !d.accounts.containsKey(appId)) throw new Fail(404, "Unknown app " + appId);
        if (a != null) a.lastRead.put(me.id, System.currentTimeMillis());
        return ok(null);
    }

    private JsonObject replying() {
        Post q = d.question(str("conversationId"));
        String postId = str("postId");
        if (q == null && postId != null && postId.matches("\\d{1,9}") && d.posts.containsKey(Integer.valueOf(postId))
                && d.posts.get(Integer.valueOf(postId)).type.equals("Q")) q = d.posts.get(Integer.valueOf(postId));
        Integer appId = optInt("appId");
        App a = q != null ? d.apps.get(q.appId) : appId != null ? d.apps.get(appId) : null;
        if (a == null || q == null && !a.discriminator.equals("GR")) return ok(null); // a DM: no listener exists
        if (!me.communities.contains(a.communityId)) throw new Fail(403, "Not a member of the community");
        Post typing = new Post();
        typing.id = a.id;
        typing.appId = a.id;
        typing.type = "C";
        typing.conversationId = q != null ? q.conversationId : "app" + a.id;
        typing.authorId = me.id;
        typing.dateCreated = System.currentTimeMillis();
        JsonObject ev = event(typing);
        if (q == null) {
            publish("community_" + a.communityId, "replying", ev);
        } else {
            publish("conversation_" + q.conversationId, "replying", ev);
            for (int x : d.assignees(q)) if (x != me.id) publish(account(a.communityId, x), "replying", ev);
        }
        return ok(null);
    }

    private JsonObject postNew() {
        if ("Q".equals(str("type"))) return newQuestion();
        String conversationId = str("conversationId");
        if (d.question(conversationId) != null) return reply(question(conversationId), false);
        Integer appId = optInt("appId");
        if (appId == null && conversationId != null && conversationId.matches("app\\d{1,9}"))
            appId = Integer.valueOf(conversationId.substring(3));
        if (appId == null || !d.apps.containsKey(appId)) throw new Fail(404, "Unknown conversation or channel");
        App a = app(appId, "GR");
        if (!a.subscribers.contains(me.id) || !a.active) throw new Fail(403, "Not a subscriber of an active channel");
        Post r = newPost(a, "app" + a.id, "C", str("content"), me.id);
        // the sender's screen shows its post from this event too
        for (int x : a.subscribers) publish(account(a.communityId, x), "post", event(r));
        mentions(r, a.communityId);
        return ok(d.post(r, me.id));
    }

    private JsonObject newQuestion() {
        App a = app(needInt("appId"), "CN", "QA");
        String content = need("content");
        Integer assignAccount = optInt("assignAccountIds"), assignApp = optInt("assignAppIds");
        if (assignAccount != null && assignAccount > 0 && !d.accounts.containsKey(assignAccount))
            throw new Fail(404, "Unknown account " + assignAccount);
        if (assignApp != null && assignApp > 0 && !d.apps.containsKey(assignApp)) throw new Fail(404, "Unknown app " + assignApp);
        Post q = newPost(a, "", "Q", content, me.id);
        q.conversationId = String.valueOf(q.id);
        q.count = ++a.questionCount;
        if (assignAccount != null && assignAccount > 0) q.assignees.add(new int[]{assignAccount, 0});
        if (assignApp != null && assignApp > 0) q.assignees.add(new int[]{assignApp, 1});
        q.status = q.assignees.isEmpty() ? 20 : 40;
        q.provider = "mobile";
        if (bool("postAsVisitor", false)) {
            Visitor v = new Visitor();
            v.id = d.newId();
            v.name = str("name") != null ? str("name") : "";
            v.email = str("email") != null ? str("email") : "";
            v.phone = str("phone") != null ? str("phone") : "";
            d.visitors.put(v.id, v);
            q.authorId = v.id;
            q.scope = "url";
            q.phone = v.phone;
        } else {
            q.scope = "internal";
            q.privatePost = true;
        }
        if (q.status == 20)
            for (int x : d.rights(a)) if (x != q.authorId) publish(account(a.communityId, x), "post", event(q));
        for (int x : d.assignees(q)) publish(account(a.communityId, x), "update", event(q));
        return ok(d.post(q, me.id));
    }

    /** A reply in a question conversation: post/new (type C) or post/reply (type A with pending, or C). */
    private JsonObject reply(Post q, boolean postReply) {
        App a = d.apps.get(q.appId);
        String type = str("type") != null ? str("type") : "C";
        if (!List.of("C", "A").contains(type)) throw new Fail(400, "Unknown reply type " + type);
        Post r = newPost(a, q.conversationId, type, str("content"), me.id);
        if (type.equals("A") && bool("pending", false)) {
            r.status = 10;
            if (q.status != 30) q.status = 10;
        }
        q.lastUpdated = r.dateCreated;
        Set<Integer> to = new LinkedHashSet<>(d.assignees(q));
        to.add(me.id);
        if (d.accounts.containsKey(q.authorId)) to.add(q.authorId);
        if (postReply || a.discriminator.equals("QA")) to.addAll(a.moderators);
        for (int x : to) publish(account(a.communityId, x), "post", event(r));
        mentions(r, a.communityId);
        return ok(d.post(r, me.id));
    }

    /** A DM by appId (one of the caller's DMs, or the other account's id) or by appShortName "a_b"; created if needed. */
    private JsonObject directNew() {
        Integer appId = optInt("appId");
        App dm = null;
        Integer other = null;
        if (appId != null && d.apps.containsKey(appId) && d.apps.get(appId).discriminator.equals("DM")
                && d.apps.get(appId).subscribers.contains(me.id)) dm = d.apps.get(appId);
        else if (appId != null && d.accounts.containsKey(appId) && appId != me.id) other = appId;
        List<Integer> pair = ids(str("appShortName"));
        if (dm == null && other == null && pair.size() == 2 && pair.contains(me.id) && !pair.get(0).equals(pair.get(1)))
            other = pair.get(0) == me.id ? pair.get(1) : pair.get(0);
        if (dm == null && (other == null || !d.accounts.containsKey(other)))
            throw new Fail(400, "Give the DM's appId or appShortName \"a_b\" with the caller");
        if (dm == null) dm = d.dm(me.id, other);
        if (dm == null) {
            Integer communityId = optInt("communityId");
            dm = new App();
            dm.id = d.newId();
            dm.discriminator = "DM";
            dm.communityId = communityId != null && me.communities.contains(communityId) ? communityId : me.communities.get(0);
            dm.subscribers.add(me.id);
            dm.subscribers.add(other);
            dm.shortName = StubData.joined(dm.subscribers);
            d.apps.put(dm.id, dm);
        }
        Post r = newPost(dm, "", "C", str("content"), me.id);
        JsonObject data = d.post(r, me.id);
        data.addProperty("id", dm.id);
        data.addProperty("postId", r.id);
        for (int x : dm.subscribers) publish(account(dm.communityId, x), "post", event(r));
        mentions(r, dm.communityId);
        return ok(data);
    }

    private JsonObject passwordEdit() {
        if (needInt("accountId") != me.id) throw new Fail(403, "Not the caller's account");
        String next = need("newPassword");
        if (!next.equals(need("verifyPassword")) || next.length() < 8)
            throw new Fail(400, "The new passwords differ or are under 8 characters");
        if (!me.password.equals(need("password"))) throw new Fail(403, "Wrong password");
        me.password = next;
        return ok(null);
    }

    /** GET: alias; multipart POST: avatar (the image), alias and bio. */
    private JsonObject profileEdit() {
        Integer id = optInt("accountId");
        if (id != null && id != me.id) throw new Fail(403, "Not the caller's account");
        String alias = str("alias");
        if (alias != null && !alias.trim().isEmpty()) me.alias = alias.trim();
        if (!images.isEmpty()) {
            String name = d.newId() + ".jpg";
            d.media.put(name, images.get(0));
            me.avatar = name;
            if (str("bio") != null) me.bio = str("bio");
        }
        JsonObject ev = new JsonObject();
        ev.addProperty("id", me.id);
        ev.addProperty("alias", me.alias);
        ev.addProperty("email", me.email);
        ev.addProperty("avatar", me.avatar);
        ev.addProperty("bio", me.bio);
        for (int c : me.communities) publish("community_" + c, "update_account", ev);
        return ok(null);
    }

    /** app/activate and app/deactivate of a channel, by its moderators. */
    private JsonObject archive(boolean activate) {
        App a = app(needInt("appId"), "GR");
        if (!a.moderators.contains(me.id)) throw new Fail(403, "Only the channel's moderators may do this");
        a.active = activate;
        Post n = newPost(a, "app" + a.id, "N", activate ? "Reopened the channel" : "Archived the channel", me.id);
        for (int x : a.subscribers) if (x != me.id) publish(account(a.communityId, x), "post", event(n));
        JsonObject note = event(n);
        note.remove("name");
        publish("community_" + a.communityId, "notification", note);
        return ok(null);
    }

    private JsonObject close() {
        Post q = question(need("conversationId"));
        if (q.status == 30) throw new Fail(409, "The conversation is closed already");
        q.status = 30;
        q.lastUpdated = newPost(d.apps.get(q.appId), q.conversationId, "N", "Closed this conversation", me.id).dateCreated;
        JsonObject ev = event(q);
        Set<Integer> to = new LinkedHashSet<>(d.assignees(q));
        to.add(me.id);
        for (int x : to) publish(account(d.apps.get(q.appId).communityId, x), "update", ev);
        publish("conversation_" + q.conversationId, "update", ev);
        return ok(d.post(q, me.id));
    }

    private JsonObject open() {
        Post q = question(need("conversationId"));
        if (q.status != 30) throw new Fail(409, "The conversation is not closed");
        q.status = 20;
        q.lastUpdated = newPost(d.apps.get(q.appId), q.conversationId, "N", "Opened this conversation", me.id).dateCreated;
        JsonObject ev = event(q);
        ev.addProperty("content", "Opened this conversation");
        Set<Integer> to = new LinkedHashSet<>(d.assignees(q));
        to.add(me.id);
        for (int x : to) publish(account(d.apps.get(q.appId).communityId, x), "update", ev);
        return ok(null);
    }

    /** Join (no accountIds) or invite (accountIds). */
    private JsonObject subscribe() {
        App a = app(needInt("appId"), "GR");
        String given = str("accountIds");
        List<Integer> who = given == null ? List.of(me.id) : ids(given);
        if (who.isEmpty()) throw new Fail(400, "accountIds is empty");
        for (int id : who)
            if (!d.accounts.containsKey(id) || !d.accounts.get(id).communities.contains(a.communityId))
                throw new Fail(404, "Unknown account " + id);
        boolean self = who.equals(List.of(me.id));
        if (self && !a.open && !a.moderators.contains(me.id)) throw new Fail(403, "A private channel takes invitations only");
        if (!self && !a.subscribers.contains(me.id)) throw new Fail(403, "Only subscribers may invite");
        List<Post> joined = new ArrayList<>();
        for (int id : who) if (a.subscribers.add(id)) joined.add(newPost(a, "app" + a.id, "N", "Joined the channel", id));
        for (Post n : joined) for (int x : a.subscribers) publish(account(a.communityId, x), "post", event(n));
        return ok(null);
    }

    private JsonObject unsubscribe() {
        App a = app(needInt("appId"), "GR");
        String given = str("accountIds");
        List<Integer> who = given == null ? List.of(me.id) : ids(given);
        if (who.isEmpty()) throw new Fail(400, "accountIds is empty");
        if (!who.equals(List.of(me.id)) && !a.moderators.contains(me.id))
            throw new Fail(403, "Only the channel's moderators may remove others");
        for (int id : who)
            if (a.subscribers.remove(id))
                publish(account(a.communityId, id), "post", event(newPost(a, "app" + a.id, "N", "Left the channel", id)));
        return ok(null);
    }

    private JsonObject assign() {
        Post q = question(need("conversationId"));
        if (q.status == 30) throw new Fail(409, "The conversation is closed");
        List<Integer> accounts = ids(str("accountIds")), apps = ids(str("appIds"));
        for (int id : accounts) if (!d.accounts.containsKey(id)) throw new Fail(404, "Unknown account " + id);
        for (int id : apps) if (!d.apps.containsKey(id)) throw new Fail(404, "Unknown app " + id);
        Set<Integer> before = d.assignees(q);
        for (int id : accounts) if (!d.accountAssigned(q, id)) q.assignees.add(new int[]{id, 0});
        for (int id : apps)
            if (q.assignees.stream().noneMatch(as -> as[1] == 1 && as[0] == id)) q.assignees.add(new int[]{id, 1});
        if (q.status == 20 && !q.assignees.isEmpty()) q.status = 40;
        Set<Integer> added = d.assignees(q);
        added.removeAll(before);
        JsonObject ev = event(q);
        ev.addProperty("status", 40);
        for (int x : added) publish(account(d.apps.get(q.appId).communityId, x), "update", ev);
        return ok(null);
    }

    private JsonObject groupAdd() {
        Community c = community();
        String name = need("name").trim();
        if (name.isEmpty()) throw new Fail(400, "name is empty");
        String shortName = StubData.shortName(name);
        for (App x : d.apps.values())
            if (x.communityId == c.id && (shortName.equals(x.shortName) || name.equalsIgnoreCase(x.name)))
                throw new Fail(409, "The name is taken: " + name);
        App a = new App();
        a.id = d.newId();
        a.communityId = c.id;
        a.discriminator = "GR";
        a.name = name;
        a.shortName = shortName;
        a.open = bool("open", true);
        a.subscribers.add(me.id);
        a.moderators.add(me.id);
        d.apps.put(a.id, a);
        publish("community_" + c.id, "new_app", d.app(a, me.id));
        JsonObject o = ok(null);
        o.addProperty("objectId", a.id);
        return o;
    }

    /** A post, or a question with its conversation. */
    private JsonObject delete() {
        Post r = d.posts.get(needInt("postId"));
        if (r == null) throw new Fail(404, "Unknown post");
        App a = app(r.appId, "CN", "QA", "GR", "DM");
        if (!a.moderators.contains(me.id) && r.authorId != me.id) throw new Fail(403, "Only the app's moderators or the author");
        if (r.type.equals("Q")) d.posts.values().removeIf(x -> x.conversationId.equals(r.conversationId));
        else d.posts.remove(r.id);
        return ok(null);
    }

    private JsonObject faqStream() {
        Community c = community();
        List<Faq> list = new ArrayList<>();
        for (Faq f : d.faqs.values()) if (f.communityId == c.id) list.add(f);
        if (!"idAsc".equals(str("sort"))) Collections.reverse(list);
        Integer pageNumber = optInt("pageNumber"), pageSize = optInt("pageSize");
        int size = pageSize != null ? pageSize : 20, from = Math.max(0, ((pageNumber != null ? pageNumber : 1) - 1) * size);
        JsonArray arr = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) arr.add(d.faq(list.get(i)));
        JsonObject data = new JsonObject();
        data.add("data", arr);
        data.addProperty("total", list.size());
        return ok(data);
    }

    private JsonObject faqNew() {
        Community c = community();
        Faq f = new Faq();
        f.question = need("question");
        f.answer = str("answer") != null ? str("answer") : "";
        f.id = d.newId();
        f.communityId = c.id;
        f.count = d.nextFaqCount(c.id);
        f.scope = "page level".equalsIgnoreCase(str("scope")) || "url".equals(str("scope")) ? "url" : "community";
        f.url = str("url") != null ? str("url") : "";
        f.internal = bool("internal", false);
        if (str("tags") != null) for (String t : str("tags").replaceAll("[\\[\\]\"]", "").split(","))
            if (!t.trim().isEmpty()) f.tags.add(t.trim());
        f.accountId = me.id;
        f.dateCreated = f.lastUpdated = d.now();
        d.faqs.put(f.id, f);
        publish("community_" + c.id, "new_faq", d.faq(f));
        return ok(d.faq(f));
    }

    /** Question and answer replaced, or the FAQ deleted when both are absent. */
    private JsonObject faqUpdate() {
        Faq f = d.faqs.get(needInt("faqId"));
        if (f == null) throw new Fail(404, "Unknown FAQ");
        if (!me.communities.contains(f.communityId)) throw new Fail(403, "Not a member of the FAQ's community");
        String question = str("question"), answer = str("answer");
        if (question == null && answer == null) {
            d.faqs.remove(f.id);
            JsonObject ev = new JsonObject();
            ev.addProperty("id", f.id);
            publish("community_" + f.communityId, "delete_faq", ev);
        } else {
            if (question != null) f.question = question;
            if (answer != null) f.answer = answer;
            f.lastUpdated = d.now();
            publish("community_" + f.communityId, "update_faq", d.faq(f));
        }
        return ok(null);
    }
}

// Stand-in for the hosted back end's data store (not available here): the in-memory accounts, communities, apps
// (contact app, Q&A apps, channels, DMs), posts and questions, FAQs, sessions and uploads, loaded from
// stubs/seed.json, and the JSON shapes the app reads (SERVER.md §3 and §5).
package com.bravazo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps accounts, visitors, communities, apps, posts, FAQs, sessions and uploaded media in
 * in-memory maps, with every object id drawn from one shared counter. seed() fills these maps from
 * a JSON document in a fixed order: communities, accounts, visitors, apps, posts (with question
 * replies nested), then FAQs. Each entry's "key" string is mapped to its new id, so a later
 * section can refer to objects from an earlier one. While seeding, now() steps one minute at a
 * time from fourteen days before the seed began; once seeding ends it returns the real time. The
 * look-up methods scan the maps in full, and the JSON methods turn the stored objects into the
 * shapes handed back to clients, some of them as seen by a given account.
 */
class StubData {

    static class Account {
        int id;
        String email, password, alias, bio, shortName, avatar = "", ip = "";
        boolean bot;
        final List<Integer> communities = new ArrayList<>();
    }

    static class Visitor {
        int id;
        String name, email, phone;
    }

    static class Community {
        int id;
        String name, shortName, avatar = "", bio;
    }

    /** Contact app ("CN"), Q&A app ("QA"), channel ("GR") or direct-message app ("DM"). */
    static class App {
        int id, communityId, questionCount;
        String discriminator, name = "", shortName;
        boolean open = true, active = true;
        final Set<Integer> subscribers = new LinkedHashSet<>(), moderators = new LinkedHashSet<>();
        final Map<Integer, Long> lastRead = new HashMap<>();
    }

    /** A post; a question is a post of type "Q" whose conversationId is its own id. */
    static class Post {
        int id, appId, status, count, authorId;
        String type, conversationId = "", content = "", scope = "", provider = "", phone = "", landingPage = "";
        boolean privatePost;
        long dateCreated, lastUpdated;
        final List<String> photos = new ArrayList<>();
        /** {id, 0 = account / 1 = app} */
        final List<int[]> assignees = new ArrayList<>();
        final Set<Integer> readBy = new HashSet<>();
    }

    static class Faq {
        int id, count, accountId, communityId;
        String question, answer, scope, url = "";
        boolean internal;
        final List<String> tags = new ArrayList<>();
        long dateCreated, lastUpdated;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Visitor> visitors = new HashMap<>();
    final Map<Integer, Community> communities = new LinkedHashMap<>();
    final Map<Integer, App> apps = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new TreeMap<>();
    final Map<Integer, Faq> faqs = new TreeMap<>();
    /** token -> account id */
    final Map<String, Integer> sessions = new HashMap<>();
    /** file name under /media -> bytes */
    final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private int lastId;
    private long seedClock;

    /** One counter for every object. */
    int newId() {
        return ++lastId;
    }

    /** Seeded objects get minutes in the past, in creation order; later ones the real time. */
    long now() {
        return seedClock > 0 ? (seedClock += 60_000) : System.currentTimeMillis();
    }

    // ---- look-ups -------------------------------------------------------------------------------------------

    Account accountByEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    List<Account> members(int communityId) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (a.communities.contains(communityId)) list.add(a);
        return list;
    }

    List<App> apps(int communityId, String discriminator) {
        List<App> list = new ArrayList<>();
        for (App a : apps.values())
            if (a.communityId == communityId && a.discriminator.equals(discriminator)) list.add(a);
        return list;
    }

    App dm(int x, int y) {
        for (App a : apps.values())
            if (a.discriminator.equals("DM") && a.subscribers.contains(x) && a.subscribers.contains(y)
                    && (x != y || a.subscribers.size() == 1)) return a;
        return null;
    }

    Post question(String conversationId) {
        if (conversationId == null || conversationId.isEmpty()) return null;
        for (Post p : posts.values())
            if (p.type.equals("Q") && p.conversationId.equals(conversationId)) return p;
        return null;
    }

    List<Post> conversation(Post q) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) if (p.conversationId.equals(q.conversationId)) list.add(p);
        return list;
    }

    /** The question's account assignees plus the subscribers of its app assignees. */
    Set<Integer> assignees(Post q) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int[] as : q.assignees) {
            if (as[1] == 0) ids.add(as[0]);
            else if (apps.containsKey(as[0])) ids.addAll(apps.get(as[0]).subscribers);
        }
        return ids;
    }

    boolean accountAssigned(Post q, int accountId) {
        for (int[] as : q.assignees) if (as[1] == 0 && as[0] == accountId) return true;
        return false;
    }

    /** Contact app: every member if it is open, else its subscribers; Q&A app: its moderators. */
    Set<Integer> rights(App a) {
        if (a.discriminator.equals("CN") && a.open) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (Account m : members(a.communityId)) ids.add(m.id);
            return ids;
        }
        return new LinkedHashSet<>(a.discriminator.equals("CN") ? a.subscribers : a.moderators);
    }

    static String shortName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "-");
    }

    // ---- JSON shapes (SERVER.md §3) ----------------------------------------------------------------------------

    static JsonArray ints(Collection<Integer> ids) {
        JsonArray a = new JsonArray();
        for (int id : ids) a.add(id);
        return a;
    }

    JsonObject author(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        Account a = accounts.get(id);
        Visitor v = visitors.get(id);
        o.addProperty("alias", a != null ? a.alias : v != null ? v.name : "");
        o.addProperty("email", a != null ? a.email : v != null ? v.email : "");
        o.addProperty("avatar", a != null ? a.avatar : "");
        o.addProperty("ip", a != null ? a.ip : "");
        o.addProperty("bio", a != null ? a.bio : "");
        o.addProperty("photo", v != null ? v.phone : "");
        o.addProperty("phone", v != null ? v.phone : "");
        return o;
    }

    JsonObject moderator(Account a, boolean online) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("alias", a.alias);
        o.addProperty("avatar", a.avatar);
        o.addProperty("email", a.email);
        o.addProperty("bio", a.bio);
        o.addProperty("shortName", a.shortName);
        o.addProperty("bot", a.bot);
        o.addProperty("online", online);
        return o;
    }

    JsonObject account(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("alias", a.alias);
        o.addProperty("email", a.email);
        o.addProperty("avatar", a.avatar);
        o.addProperty("ip", a.ip);
        o.addProperty("bio", a.bio);
        o.addProperty("shortName", a.shortName);
        return o;
    }

    JsonObject community(Community c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("shortName", c.shortName);
        o.addProperty("avatar", c.avatar);
        o.addProperty("bio", c.bio);
        return o;
    }

    /** A channel or Q&A app as seen by account me. */
    JsonObject app(App a, int me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("shortName", a.shortName);
        o.addProperty("discriminator", a.discriminator);
        o.addProperty("open", a.open);
        o.addProperty("active", a.active);
        o.add("subscribers", ints(a.subscribers));
        o.add("moderators", ints(a.moderators));
        o.addProperty("subscribed", a.subscribers.contains(me));
        o.addProperty("lastRead", a.lastRead.getOrDefault(me, 0L));
        o.addProperty("communityId", a.communityId);
        return o;
    }

    JsonObject contactApp(App a) {
        int all = 0;
        for (Post p : posts.values())
            if (p.type.equals("Q") && apps.get(p.appId).communityId == a.communityId) all++;
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("shortName", a.shortName);
        o.addProperty("discriminator", "CN");
        o.addProperty("open", a.open);
        o.add("subscribers", ints(a.subscribers));
        o.add("moderators", ints(a.moderators));
        o.addProperty("assignedCount", all);
        return o;
    }

    /** A saved DM (dm != null) or the unsaved one between me and other. */
    JsonObject directApp(App dm, int me, int other, boolean online) {
        JsonObject o = new JsonObject();
        o.addProperty("id", dm != null ? dm.id : 0);
        o.addProperty("shortName", dm != null ? dm.shortName : me + "_" + other);
        o.add("subscribers", dm != null ? ints(dm.subscribers) : ints(List.of(me, other)));
        o.addProperty("online", online);
        o.addProperty("lastRead", dm != null ? dm.lastRead.getOrDefault(me, 0L) : 0L);
        if (dm == null) o.addProperty("unsaved", true);
        return o;
    }

    JsonArray assigneesJson(Post q) {
        JsonArray arr = new JsonArray();
        if (q == null) return arr;
        for (int[] as : q.assignees) {
            JsonObject o = new JsonObject();
            o.addProperty("id", as[0]);
            o.addProperty("type", as[1] == 0 ? "account" : "app");
            arr.add(o);
        }
        return arr;
    }

    static JsonArray attachments(Post p) {
        JsonArray arr = new JsonArray();
        for (String src : p.photos) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "photo");
            o.addProperty("src", src);
            for (String k : new String[]{"title", "pattern", "html", "question", "answer"}) o.addProperty(k, "");
            o.addProperty("count", 0);
            arr.add(o);
        }
        return arr;
    }

    /** A post; a question with its extra keys, read as seen by account me. */
    JsonObject post(Post p, int me) {
        Post q = p.type.equals("Q") ? p : question(p.conversationId);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("appId", p.appId);
        o.addProperty("conversationId", p.conversationId);
        o.addProperty("type", p.type);
        o.addProperty("status", p.status);
        o.addProperty("content", p.content);
        o.add("author", author(p.authorId));
        o.add("assignees", assigneesJson(q));
        o.add("attachments", attachments(p));
        o.addProperty("dateCreated", p.dateCreated);
        o.addProperty("lastUpdated", p.lastUpdated);
        o.addProperty("count", q != null ? q.count : p.count);
        if (p == q) {
            o.addProperty("read", q.readBy.contains(me));
            o.addProperty("scope", q.scope);
            o.addProperty("provider", q.provider);
            o.addProperty("phone", q.phone);
            o.addProperty("privatePost", q.privatePost);
            o.addProperty("landingPage", q.landingPage);
        }
        return o;
    }

    JsonObject faq(Faq f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("count", f.count);
        o.addProperty("question", f.question);
        o.addProperty("answer", f.answer);
        o.addProperty("scope", f.scope);
        o.addProperty("url", f.url);
        o.addProperty("internal", f.internal);
        JsonArray tags = new JsonArray();
        for (String t : f.tags) tags.add(t);
        o.add("tags", tags);
        o.addProperty("accountId", f.accountId);
        o.addProperty("communityId", f.communityId);
        o.addProperty("dateCreated", f.dateCreated);
        o.addProperty("lastUpdated", f.lastUpdated);
        o.add("attachments", new JsonArray());
        return o;
    }

    // ---- seed (SERVER.md §5) -----------------------------------------------------------------------------------

    void seed(Reader reader) {
        JsonObject s = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, Integer> keys = new HashMap<>();
        seedClock = System.currentTimeMillis() - 14L * 24 * 3600 * 1000;
        for (JsonElement e : s.getAsJsonArray("communities")) {
            JsonObject o = e.getAsJsonObject();
            Community c = new Community();
            c.id = newId();
            c.name = str(o, "name", "");
            c.shortName = str(o, "shortName", shortName(c.name));
            c.bio = str(o, "bio", "");
            communities.put(c.id, c);
            keys.put(str(o, "key", ""), c.id);
        }
        for (JsonElement e : s.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = newId();
            a.email = str(o, "email", "");
            a.password = str(o, "password", "");
            a.alias = str(o, "alias", "");
            a.bio = str(o, "bio", "");
            a.shortName = str(o, "shortName", shortName(a.alias));
            a.bot = o.has("bot") && o.get("bot").getAsBoolean();
            a.communities.addAll(refs(o, "communities", keys));
            accounts.put(a.id, a);
            keys.put(str(o, "key", ""), a.id);
        }
        for (JsonElement e : s.getAsJsonArray("visitors")) {
            JsonObject o = e.getAsJsonObject();
            Visitor v = new Visitor();
            v.id = newId();
            v.name = str(o, "name", "");
            v.email = str(o, "email", "");
            v.phone = str(o, "phone", "");
            visitors.put(v.id, v);
            keys.put(str(o, "key", ""), v.id);
        }
        for (JsonElement e : s.getAsJsonArray("apps")) {
            JsonObject o = e.getAsJsonObject();
            App a = new App();
            a.id = newId();
            a.communityId = keys.get(str(o, "community", ""));
            a.discriminator = str(o, "discriminator", "GR");
            a.subscribers.addAll(refs(o, "subscribers", keys));
            a.moderators.addAll(refs(o, "moderators", keys));
            a.name = str(o, "name", "");
            a.shortName = a.discriminator.equals("DM") ? joined(a.subscribers) : str(o, "shortName", shortName(a.name));
            a.open = !o.has("open") || o.get("open").getAsBoolean();
            a.active = !o.has("active") || o.get("active").getAsBoolean();
            apps.put(a.id, a);
            keys.put(str(o, "key", ""), a.id);
        }
        for (JsonElement e : s.getAsJsonArray("posts")) seedPost(e.getAsJsonObject(), keys, null);
        for (JsonElement e : s.getAsJsonArray("faqs")) {
            JsonObject o = e.getAsJsonObject();
            Faq f = new Faq();
            f.id = newId();
            f.communityId = keys.get(str(o, "community", ""));
            f.count = nextFaqCount(f.communityId);
            f.accountId = keys.get(str(o, "author", ""));
            f.question = str(o, "question", "");
            f.answer = str(o, "answer", "");
            f.scope = str(o, "scope", "community");
            f.url = str(o, "url", "");
            f.internal = o.has("internal") && o.get("internal").getAsBoolean();
            if (o.has("tags")) for (JsonElement t : o.getAsJsonArray("tags")) f.tags.add(t.getAsString());
            f.dateCreated = f.lastUpdated = now();
            faqs.put(f.id, f);
        }
        seedClock = 0;
    }

    int nextFaqCount(int communityId) {
        int n = 0;
        for (Faq f : faqs.values()) if (f.communityId == communityId) n = Math.max(n, f.count);
        return n + 1;
    }

    static String joined(Collection<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? "_" : "").append(id);
        return b.toString();
    }

    /** A seed post, repeated "repeat" times (authors taken in turn, "%d" = the round); a question with its replies. */
    private void seedPost(JsonObject o, Map<String, Integer> keys, Post q) {
        int repeat = o.has("repeat") ? o.get("repeat").getAsInt() : 1;
        List<String> authors = new ArrayList<>();
        if (o.get("author").isJsonArray()) for (JsonElement a : o.getAsJsonArray("author")) authors.add(a.getAsString());
        else authors.add(o.get("author").getAsString());
        for (int i = 1; i <= repeat; i++) {
            Post p = new Post();
            p.id = newId();
            p.type = str(o, "type", "C");
            App app = apps.get(q != null ? q.appId : keys.get(str(o, "app", "")));
            p.appId = app.id;
            p.authorId = keys.get(authors.get((i - 1) % authors.size()));
            p.content = str(o, "content", "").replace("%d", String.valueOf(i));
            p.status = o.has("status") ? o.get("status").getAsInt() : 0;
            p.dateCreated = p.lastUpdated = now();
            if (p.type.equals("Q")) {
                Visitor v = visitors.get(p.authorId);
                p.conversationId = String.valueOf(p.id);
                p.count = ++app.questionCount;
                p.scope = v != null ? "url" : "internal";
                p.privatePost = v == null;
                p.provider = str(o, "provider", "web");
                p.phone = v != null ? v.phone : "";
                p.landingPage = str(o, "landingPage", "");
                for (int id : refs(o, "assignees", keys)) p.assignees.add(new int[]{id, 0});
            } else if (q != null) {
                p.conversationId = q.conversationId;
                q.lastUpdated = p.dateCreated;
            } else if (app.discriminator.equals("GR")) {
                p.conversationId = "app" + app.id;
            }
            posts.put(p.id, p);
            if (p.type.equals("Q") && o.has("replies"))
                for (JsonElement r : o.getAsJsonArray("replies")) seedPost(r.getAsJsonObject(), keys, p);
        }
    }

    private static List<Integer> refs(JsonObject o, String key, Map<String, Integer> keys) {
        List<Integer> ids = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) ids.add(keys.get(e.getAsString()));
        return ids;
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }
}

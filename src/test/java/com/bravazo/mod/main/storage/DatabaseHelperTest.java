/*
 * Robolectric tests for the local storage layer. Each test resets the DatabaseManager singleton,
 * fills the database through the same DatabaseHelper save calls the app uses, then reads the data
 * back through the helper's query methods. dashboard builds a server-style JSON payload in two
 * variants, and saveDashboard turns it into domain objects and saves them. The tests then check
 * the channel filters, that a second save overwrites rows, that a DM changes its id, and what
 * logout clears. signIn stores the communities before the user, and the sign-in tests rely on that
 * order.
 */
package com.bravazo.mod.main.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Community;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Account id of the signed-in moderator, matching user 7 in the dashboard; subscription flags,
     * DM pair names and every expected channel key below are worked out against it.
     */
    private static final int ME = 7;

    private Context context;

    @Before
    public void openDatabase() throws Exception {
        // The manager is a process-wide singleton; each test gets the database of its own app.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        // The field is reached by reflection, so it must be made accessible before it can be
        // written.
        instance.setAccessible(true);
        // Passing null as the target works because the field is static; clearing it makes the init
        // below build a new manager instead of reusing the previous test's.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // Must follow the reset, so the new instance is bound to this test's application context.
        DatabaseManager.init(context);
    }

    /**
     * Dashboard keys as the server sends them (SERVER.md §3); me = 7, ann = 8, the bot = 9. A
     * refresh renames ann, counts one more question, adds me to "Random" and takes ann offline.
     */
    private static JSONObject dashboard(boolean refresh) throws Exception {
        // Only these three values and the online flag of DM 201 differ between the variants, so a
        // refresh can be told apart from a fresh insert.
        String annAlias = refresh ? "ann b" : "ann";
        int assignedCount = refresh ? 13 : 12;
        String randomSubscribers = refresh ? "[8,7]" : "[8]";
        // The keys are unquoted and the strings single-quoted, which org.json's lenient parser
        // accepts. Channels: 101 is active with 7 subscribed, 102 is open and active without 7,
        // 103 is inactive with 7 as moderator, 104 is inactive with no tie to 7, and 105 is closed
        // and active with 7 subscribed.
        return new JSONObject("{"
                + "users:[{id:7,alias:'me',avatar:'',email:'me@x',bio:'',shortName:'me',bot:false,online:true},"
                + " {id:8,alias:'" + annAlias + "',avatar:'a.png',email:'ann@x',bio:'hi',shortName:'ann',bot:false,online:false},"
                + " {id:9,alias:'helper',avatar:'',email:'',bio:'',shortName:'bot',bot:true,online:true}],"
                + "groupApps:["
                + " {id:101,name:'General',shortName:'general',discriminator:'GR',open:true,active:true,subscribers:[7,8],moderators:[8],subscribed:true,lastRead:5,communityId:1},"
                + " {id:102,name:'Random',shortName:'random',discriminator:'GR',open:true,active:true,subscribers:" + randomSubscribers + ",moderators:[],subscribed:false,lastRead:0,communityId:1},"
                + " {id:103,name:'Old',shortName:'old',discriminator:'GR',open:true,active:false,subscribers:[8],moderators:[7],subscribed:false,lastRead:0,communityId:1},"
                + " {id:104,name:'Gone',shortName:'gone',discriminator:'GR',open:true,active:false,subscribers:[],moderators:[8],subscribed:false,lastRead:0,communityId:1},"
                + " {id:105,name:'Secret',shortName:'secret',discriminator:'GR',open:false,active:true,subscribers:[7],moderators:[7],subscribed:true,lastRead:0,communityId:1}],"
                + "apps:[{id:50,name:'Contact',shortName:'contact',discriminator:'CN',open:false,subscribers:[7,8],moderators:[7],assignedCount:" + assignedCount + "}],"
                + "directApps:[{id:200,shortName:'7_9',subscribers:[7,9],online:true,lastRead:0},"
                + " {id:201,shortName:'7_8',subscribers:[7,8],online:" + !refresh + ",lastRead:3},"
                + " {id:0,shortName:'7_10',subscribers:[7,10],online:false,lastRead:0,unsaved:true}]}");
    }

    /** Saves a dashboard the way BaseActivity's saveUsers, saveApps, saveContactApps and saveDirectApps do. */
    private static void saveDashboard(JSONObject obj) throws Exception {
        Gson gson = new Gson();
        // The TypeToken keeps the generic list type, so Gson builds Moderator objects rather than
        // maps.
        List<Moderator> moderators = gson.fromJson(obj.getJSONArray("users").toString(),
                new TypeToken<List<Moderator>>() { }.getType());
        for (Moderator moderator : moderators) {
            DatabaseHelper.saveModerator(moderator);
        }
        JSONArray groupApps = obj.getJSONArray("groupApps");
        for (int i = 0; i < groupApps.length(); i++) {
            App app = gson.fromJson(groupApps.getJSONObject(i).toString(), App.class);
            // The subscribed flag is recomputed from the arrays rather than taken from the JSON.
            // For 103 the JSON says false, but 7 is a moderator, so true is stored; for 104
            // neither array holds 7, so false is stored.
            app.setSubscribed(UtilsMiscellaneous.containsSubscriber(app.getSubscribers(), ME)
                    || UtilsMiscellaneous.containsSubscriber(app.getModerators(), ME));
            DatabaseHelper.saveApp(app);
        }
        // Only the first contact app is read; the payload has exactly one.
        DatabaseHelper.saveContactApp(gson.fromJson(obj.getJSONArray("apps").getJSONObject(0).toString(), ContactApp.class));
        JSONArray directApps = obj.getJSONArray("directApps");
        for (int i = 0; i < directApps.length(); i++) {
            JSONObject directAppObj = directApps.getJSONObject(i);
            DirectApp dm = gson.fromJson(directAppObj.toString(), DirectApp.class);
            // Any non-null unsaved key marks the DM unsaved; only the third entry has one.
            dm.setUnsaved(!directAppObj.isNull("unsaved"));
            // For "7_10" with ME 7, the tests below show the result is "10", the other side of the
            // pair.
            String userId = GeneralUtils.extractUserId(dm.getShortName(), ME);
            dm.setUserId(userId);
            // A DM not yet created on the server has id 0, so the other user's id becomes its key:
            // 7_10 is stored under 10.
            if (dm.getId() == 0) {
                dm.setId(Integer.parseInt(userId));
            }
            // The bot DM is picked by position, the first entry, not by user, and is skipped, so
            // two of the three entries are stored.
            dm.setBravazoBot(i == 0);
            if (!dm.getBravazoBot()) {
                DatabaseHelper.saveDirectApp(dm);
            }
        }
    }

    /**
     * SparseArray keeps its keys in ascending order, so the list comes out sorted and compares
     * directly with a single expected key.
     */
    private static List<Integer> keys(SparseArray<App> apps) {
        Integer[] keys = new Integer[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            keys[i] = apps.keyAt(i);
        }
        return Arrays.asList(keys);
    }

    /**
     * Community id 1 is the same id that the group apps and the default community use.
     */
    private static List<Community> communities() {
        Community community = new Community();
        community.setCommunityId(1);
        community.setName("Acme");
        community.setShortName("acme");
        return Arrays.asList(community);
    }

    private User signIn() {
        // As LoginUser: the communities first, then the account with notifications on.
        DatabaseHelper.saveCommunities(communities(), context);
        User user = new User();
        user.setAccountId(ME);
        user.setAlias("me");
        user.setSystemNotificationAllowed(true);
        DatabaseHelper.newUser(user);
        // The user is read back from storage; callers change this copy and pass it to upgradeUser.
        return DatabaseHelper.getLoggedUser(context);
    }

    @Test
    public void signedInUserIsChangedInPlace() {
        User user = signIn();
        // Every login saves the communities again.
        DatabaseHelper.saveCommunities(communities(), context);
        // Saving the same list twice must leave one community, not two.
        assertEquals(1, DatabaseHelper.getCommunities(context).size());

        user.setAlias("new alias");
        user.setDefaultCommunityId(1);
        user.setDefaultCommunityShortName("acme");
        user.setNotificationDays("MON,TUE");
        // Expected to overwrite the single stored user, as the user count of 1 below confirms,
        // rather than add a second row.
        assertTrue(DatabaseHelper.upgradeUser(user));

        User stored = DatabaseHelper.getLoggedUser(context);
        assertEquals(1, DatabaseManager.getInstance().getUsers().size());
        assertEquals(ME, stored.getAccountId());
        assertEquals("new alias", stored.getAlias());
        // The default community id is read through the helper's static getter rather than from the
        // stored user.
        assertEquals(1, DatabaseHelper.getCommunityId());
        assertEquals("acme", stored.getDefaultCommunityShortName());
        assertEquals("MON,TUE", stored.getNotificationDays());
        // The notification flag set in signIn survives an update that never touches it.
        assertTrue(stored.isSystemNotificationAllowed());
    }

    @Test
    public void dashboardIsSavedAndReadBackByTheDrawerAndFilters() throws Exception {
        saveDashboard(dashboard(false));

        // All three users are saved, the bot included.
        assertEquals(3, DatabaseHelper.getModerators(context).size());
        // User 9 is marked bot:true in the JSON.
        assertTrue(DatabaseHelper.isUserBot(9, context));
        // Subscribers are matched by moderator id; the bot is left out.
        assertEquals(Arrays.asList("me"), DatabaseManager.getInstance().getNonSubscribedToChannelModeratorNames(102, context));

        List<App> apps = DatabaseHelper.getApps(context);
        assertEquals(5, apps.size());
        // Each filter yields exactly one of the five channels described at dashboard.
        assertEquals(Arrays.asList(101), keys(DatabaseHelper.getChannelsUserBelongsTo(context, ME, apps)));
        assertEquals(Arrays.asList(102), keys(DatabaseHelper.getChannelsUserCanJoin(context, ME, apps)));
        assertEquals(Arrays.asList(103), keys(DatabaseHelper.getArchivedChannels(context, ME, apps)));
        assertEquals(Arrays.asList(104), keys(DatabaseHelper.getNoRightToOpenArchivedChannels(context, ME, apps)));
        assertEquals(Arrays.asList(105), keys(DatabaseHelper.getPrivateAndNonArchivedChannels(context, ME, apps)));
        // 103 is subscribed only through the moderator rule in saveDashboard; 104 has no
        // subscriber or moderator 7.
        assertTrue(DatabaseHelper.findAppById(context, 103).getSubscribed());
        assertFalse(DatabaseHelper.findAppById(context, 104).getSubscribed());

        assertEquals(50, DatabaseHelper.getContactAppId(context));
        assertEquals(12, DatabaseHelper.getContactApp(context).getAssignedCount());
        // Index 1 holds 8, so the subscriber array keeps its JSON order [7,8].
        assertEquals(8, DatabaseHelper.getContactApp(context).getSubscribers()[1]);

        // The bot's DM (first) is not stored; the unsaved one takes the other user's id.
        assertEquals(2, DatabaseHelper.getDirectApps(context).size());
        // The DM JSON has no alias field, yet the result carries the alias that was saved only
        // with user 8.
        assertEquals("ann", DatabaseHelper.getModChatDirectApp(context, "7_8", ME, 0).getAlias());
        // DM 201 is found from the other user's id 8 together with ME.
        assertEquals(201, DatabaseHelper.getDirectAppByUserId(context, 8, ME).getId());
        // The unsaved DM is reached by its temporary key 10.
        assertTrue(DatabaseHelper.getDMChannel(context, 10).getUnsaved());

        // A refresh updates the stored rows instead of adding or dropping any.
        saveDashboard(dashboard(true));
        assertEquals(3, DatabaseHelper.getModerators(context).size());
        assertEquals("ann b", DatabaseHelper.findModeratorById(context, 8).getAlias());
        assertEquals(5, DatabaseHelper.getApps(context).size());
        // After the refresh, 102 lists 7 among its subscribers, so the recomputed flag becomes
        // true.
        assertTrue(DatabaseHelper.findAppById(context, 102).getSubscribed());
        assertEquals(13, DatabaseHelper.getContactApp(context).getAssignedCount());
        assertEquals(2, DatabaseHelper.getDirectApps(context).size());
        // 201 was online in the first payload and offline in the refresh.
        assertFalse(DatabaseHelper.getDMChannel(context, 201).getOnline());
    }

    @Test
    public void newDirectAppGetsItsServerId() throws Exception {
        saveDashboard(dashboard(false));

        // Moves the unsaved DM from its temporary key 10 to the server id 300.
        DatabaseHelper.updateDirectAppId(10, 300, context);

        // The old key no longer resolves, and the DM count below stays at 2, so the row is
        // re-keyed rather than copied.
        assertNull(DatabaseHelper.getDMChannel(context, 10));
        DirectApp dm = DatabaseHelper.getDMChannel(context, 300);
        assertFalse(dm.getUnsaved());
        // The user id is kept as "10" after the key change.
        assertEquals("10", dm.getUserId());
        assertEquals(2, DatabaseHelper.getDirectApps(context).size());
    }

    @Test
    public void logoutClearsTheAccountData() throws Exception {
        signIn();
        saveDashboard(dashboard(false));

        // An Activity built without setup is enough for the logout call.
        DatabaseHelper.logoutUser(Robolectric.buildActivity(Activity.class).get());

        assertNull(DatabaseHelper.getLoggedUser(context));
        assertTrue(DatabaseHelper.getModerators(context).isEmpty());
        assertTrue(DatabaseHelper.getApps(context).isEmpty());
        assertTrue(DatabaseHelper.getDirectApps(context).isEmpty());
        assertNull(DatabaseHelper.getContactApp(context));
        // Communities survive logout, while the user, moderators, apps, DMs and contact app are
        // cleared.
        assertEquals(1, DatabaseHelper.getCommunities(context).size());
    }
}

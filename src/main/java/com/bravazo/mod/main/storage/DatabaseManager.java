/*
 * Wraps one DatabaseHelper in a process-wide singleton and exposes ORMLite DAO operations for
 * users, communities, moderators, apps, contact apps and direct apps. Callers must run init with a
 * Context before getInstance returns anything but null. Most methods catch their exceptions and
 * fall back to an empty list or map, null, false or an empty array. The find methods and findApp
 * pass SQLException on to the caller instead. Subscriber queries combine lookups: they read an
 * app's subscriber id array, resolve each id through getModerator, and mark moderators as online
 * from the "onlineIds" string-array preference.
 */
package com.bravazo.mod.main.storage;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Community;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

    /**
     * Stays null until init runs, so getInstance called earlier returns null.
     */
    private static DatabaseManager instance;

    private DatabaseHelper helper;

    /**
     * Only the first call builds the manager; later calls, even with another Context, keep the
     * existing instance and helper.
     */
    public static void init(Context ctx) {
        if (null == instance) {
            instance = new DatabaseManager(ctx);
        }
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * The helper built here is the only one, and every DAO access in this class goes through it.
     */
    private DatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * createIfNotExists inserts item only when no row has its id; otherwise it returns the stored
     * row instead of item. Any exception gives null.
     */
    public User newUser(User item) {
        User user = null;
        try {
            user = getHelper().getUserDao().createIfNotExists(item);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return user;
    }

    /**
     * Starts with an empty list, so a failed query returns an empty list rather than null.
     */
    public List<User> getUsers() {
        List<User> items = new ArrayList<>();
        try {
            items = getHelper().getUserDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return items;
    }

    /**
     * Treats the first row of the user table as the current user; null when the table is empty or
     * the query fails.
     */
    public User getUser() {
        User user = null;
        try {
            List<User> users = getHelper().getUserDao().queryForAll();
            if (null != users && !users.isEmpty()) {
                user =  users.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            LogUtils.log("Error on retrieving user: " + ex.getMessage());
        }
        return user;
    }

    /**
     * Deletes row by row from the getUsers result. A read failure inside getUsers yields an empty
     * list, so nothing is deleted, and a failing delete stops the loop silently.
     */
    public void deleteUsers() {
        try {
            List<User> items = getUsers();
            if (null != items && !items.isEmpty()) {
                for (User u : items) {
                    getHelper().getUserDao().delete(u);
                }
            }
        } catch (SQLException e) {

        }
    }

    /**
     * A failed update is logged, not rethrown, so callers cannot tell it from success.
     */
    public void updateUser(User item) {
        try {
            // Writes all columns of the row with the item's localId, so the item must be a loaded
            // row.
            getHelper().getUserDao().update(item);
        } catch (SQLException e) {
            LogUtils.log("Error updating user: " + e.getMessage());
        }
    }

    ///// ** Community ///
    public void newCommunity(Community item) {
        // createOrUpdate inserts the community when its id is new and overwrites the stored row
        // otherwise; every failure is silently dropped.
        try {
            getHelper().getCommunityDao().createOrUpdate(item);
        } catch (SQLException e) {

        } catch (Exception ex) {

        }
    }

    /**
     * Returns the empty starting list when the query fails.
     */
    public List<Community> getCommunities() {
        List<Community> items = new ArrayList<>();
        try {
            items = getHelper().getCommunityDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return items;
    }

    //**** MODERATORS **//

    public Moderator getModerator(int id) {
        // Matches on the "id" column and takes the first hit, or null if there is none or the
        // query throws.
        Moderator moderator = null;
        try {
            List<Moderator> moderators = getHelper().getModeratorDao().queryForEq("id", id);
            if (null != moderators && !moderators.isEmpty()) {
                moderator = moderators.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moderator;
    }

    public void newModerator(Moderator item) {
        try {
            // The existence check means an already stored moderator with this id is left
            // unchanged; this method never updates it. Errors from the lookup or the insert are
            // only logged.
            if (null == findModeratorById(item.getId())) {
                getHelper().getModeratorDao().createIfNotExists(item);
            }
        } catch (Exception ex) {
            LogUtils.log("Error creating user locally " + ex.getMessage());
        }
    }

    /**
     * Unlike getModerator, the SQLException reaches the caller; an empty result gives null.
     */
    public Moderator findModeratorById(int id) throws SQLException {
        List<Moderator> mods = getHelper().getModeratorDao()
                .queryForEq("id", id);

        return null != mods && !mods.isEmpty() ?
                mods.get(0) : null;
    }

    public List<Moderator> getModerators() {
        List<Moderator> items = new ArrayList<>();
        try {
            items = getHelper().getModeratorDao().queryForAll();
        } catch (SQLException e) {
            LogUtils.log("Get Moderators error: " + e.getMessage());
        } catch (Exception ex) {
            LogUtils.log("Get Moderators error: " + ex.getMessage());
        }
        return items;
    }

    /**
     * Ids come in the order queryForAll returns rows; a failure part way keeps the ids gathered so
     * far.
     */
    public List<Integer> getModeratorIds() {
        List<Integer> items = new ArrayList<>();
        try {
            List<Moderator> mods = getHelper().getModeratorDao().queryForAll();
            if (null != mods && !mods.isEmpty()) {
                for (int i = 0; i < mods.size(); i++) {
                    items.add(mods.get(i).getId());
                }
            }
        } catch (SQLException e) {
            LogUtils.log("Get Moderators error: " + e.getMessage());
        } catch (Exception ex) {
            LogUtils.log("Get Moderators error: " + ex.getMessage());
        }
        return items;
    }

    /**
     * Each app's short name is added first, then removed if any assignee has the same id. Example:
     * apps {1:"a", 2:"b"} and assignees with ids [2] give ["a"]. A null assignees array throws
     * inside the loop, which is caught and logged, and the names collected so far are returned.
     */
    public List<String> getNonAssignedChannelShortNames(
                                Assignee[] assignees) {
        List<String> nonAssignedNames = new ArrayList<>();
        try {
            List<App> appGroups = getApps();
            for (int i = 0; i < appGroups.size(); i++) {
                App group = appGroups.get(i);
                nonAssignedNames.add(group.getShortName());
                for (int j = 0; j < assignees.length; j++) {
                    if (group.getId() == assignees[j].getId()) {
                        nonAssignedNames.remove(group.getShortName());
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.log(e.getMessage());
        }

        return nonAssignedNames;
    }

    /**
     * Membership is tested with List.contains, so it depends on Moderator.equals. Bots are dropped
     * only in the second loop, and only aliases are returned.
     */
    public List<String> getNonSubscribedToChannelModeratorNames(int channelId, Context context) {
        List<String> nonSubscribedMods = new ArrayList<>();
        List<Moderator> groupSubs = getAppSubscribers(channelId, context);
        List<Moderator> allMods = getModerators();

        List<Moderator> nonSubs = new ArrayList<>();
        for (Moderator mod : allMods) {
            if (!groupSubs.contains(mod)) {
                nonSubs.add(mod);
            }
        }

        for (Moderator mod : nonSubs) {
            if (!mod.getBot()) {
                nonSubscribedMods.add(mod.getAlias());
            }
        }

        return nonSubscribedMods;
    }

    /**
     * Returns false when no moderator with this id is stored, so unknown ids count as non-bots.
     */
    public boolean isModeratorBot(int modId, Context context) {
        boolean bot = false;
        Moderator moderator = getModerator(modId);
        if (moderator != null) {
            bot = moderator.getBot();
        }

        return bot;
    }

    /**
     * Same result as getNonSubscribedToChannelModeratorNames, but bots are filtered out before the
     * subscription check.
     */
    public List<String> getNonSubscribedToAppChannelModeratorNames(int channelId, Context context) {
        List<String> nonSubscribedMods = new ArrayList<>();
        List<Moderator> groupSubs = getAppSubscribers(channelId, context);
        List<Moderator> allMods = getModerators();

        List<Moderator> nonSubs = new ArrayList<>();
        for (Moderator mod : allMods) {
            if (!mod.getBot() && !groupSubs.contains(mod)){
                nonSubs.add(mod);
            }
        }

        for (Moderator mod : nonSubs) {
            if (!mod.getBot()) {
                nonSubscribedMods.add(mod.getAlias());
            }
        }


        return nonSubscribedMods;
    }


    /**
     * Maps app id to full name. A query failure returns the empty or partly filled map.
     */
    public Map<Integer, String> getChannelMap() {
        Map<Integer, String> detailsMap = new HashMap<>();
        try {
            List<App> apps = getHelper().getAppDao().queryForAll();
            for (App temp : apps) {
                detailsMap.put(temp.getId(), temp.getName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return detailsMap;
    }

    /**
     * Maps moderator id to alias. Bots are left out, so looking up a bot's id gives null.
     */
    public Map<Integer, String> getModeratorMap() {
        Map<Integer, String> detailsMap = new HashMap<>();
        try {
            List<Moderator> moderators = getHelper().getModeratorDao().queryForAll();
            for (Moderator temp : moderators) {
                if (!temp.getBot()) {
                    detailsMap.put(temp.getId(), temp.getAlias());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return detailsMap;
    }

    /**
     * Same as getChannelMap but the values are short names instead of names.
     */
    public Map<Integer, String> getGroupsMap() {
        Map<Integer, String> detailsMap = new HashMap<>();
        try {
            List<App> apps = getHelper().getAppDao().queryForAll();
            for (App temp : apps) {
                detailsMap.put(temp.getId(), temp.getShortName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return detailsMap;
    }

    /**
     * The list is loaded before the user lookup. If no user is stored, me is null, the resulting
     * NullPointerException is caught, and every moderator is returned. Removal relies on
     * Moderator.equals matching a Moderator built from the user's account id, default community
     * short name and avatar, and takes out at most one element.
     */
    public List<Moderator> getModeratorsExceptMe() {
        List<Moderator> items = new ArrayList<>();
        try {
            items = getHelper().getModeratorDao().queryForAll();
            User me = getUser();
            items.remove(new Moderator(me.getAccountId(),
                    me.getDefaultCommunityShortName(), me.getAvatar()));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
        }
        return items;
    }

    /**
     * Same row-by-row deletion as deleteUsers; a failed delete silently ends the loop.
     */
    public void deleteModerators() {
        try {
            List<Moderator> items = getModerators();
            if (null != items && !items.isEmpty()) {
                for (Moderator u : items) {
                    getHelper().getModeratorDao().delete(u);
                }
            }
        } catch (SQLException e) {

        }
    }

    public void updateModerator(Moderator item) {
        try {
            // Writes all columns of the row with the item's id. Any exception is swallowed.
            getHelper().getModeratorDao().update(item);
        } catch (Exception ex) {

        }
    }

    //**** Groups(Apps) **//

    public App getApp(int id) {
        // queryForId looks the app up by the DAO's declared id field, whereas findAppById queries
        // the "id" column; a missing app or an SQLException gives null.
        App app = null;
        try {
            app = getHelper().getAppDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return app;
    }

    /**
     * Like newModerator, an app already stored under this id is not overwritten; use updateApp for
     * that.
     */
    public void newApp(App item) {
        try {
            if (null == findAppById(item.getId())) {
                getHelper().getAppDao().createIfNotExists(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("PUBBLEMOD", "Error creating app locally " + e.getMessage());
        } catch (Exception ex) {
            Log.e("PUBBLEMOD", "Error creating app locally " + ex.getMessage());
        }
    }

    /**
     * Plain create with no existence check, so an insert that collides with a stored row fails and
     * is only logged.
     */
    public void newContactApp(ContactApp item) {
        try {
            getHelper().getContactAppDao().create(item);
        } catch (SQLException e) {
            LogUtils.log("Error creating contact app locally " + e.getMessage());
        } catch (Exception ex) {
            LogUtils.log("Error creating contact app locally" + ex.getMessage());
        }
    }

    /**
     * Removes only the first contact app returned by getContactApp; any further rows stay.
     */
    public void deleteContactApp() {
        try {
            ContactApp app = getContactApp();
            if (null != app) {
                getHelper().getContactAppDao().delete(app);
            }
        } catch (SQLException e) {
            LogUtils.log("Error deleting contact app. " + e.getMessage());
        } catch (Exception ex) {
            LogUtils.log("Error deleting contact app." + ex.getMessage());
        }
    }

    /**
     * Same lookup as findContactApp except that every exception is swallowed and gives null.
     */
    public ContactApp getContactApp( ) {
        try {
            List<ContactApp> apps = getHelper().getContactAppDao().queryForAll();
            if (null != apps && !apps.isEmpty()) {
                return apps.get(0);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * createIfNotExists leaves a stored direct app with the same id untouched; failures are
     * logged.
     */
    public void newDirectApp(DirectApp item) {
        try {
            getHelper().getDirectAppDao().
                    createIfNotExists(item);

        } catch (Exception ex) {
            LogUtils.log("Error creating app locally " + ex.getMessage());
        }
    }

    /**
     * First app whose "id" column matches, or null; SQLException goes to the caller.
     */
    public App findAppById(int id) throws SQLException {
        List<App> apps = getHelper().getAppDao()
                .queryForEq("id", id);

        return null != apps && !apps.isEmpty() ?
                apps.get(0) : null;
    }

    /**
     * First direct app whose "id" column matches, or null when none does.
     */
    public DirectApp findDirectAppById(int id) throws SQLException {
        DirectApp foundApp = null;
        List<DirectApp> apps = getHelper().getDirectAppDao()
                .queryForEq("id", id);
        if (null != apps && !apps.isEmpty()) {
            foundApp = apps.get(0);
        }
        return foundApp;
    }

    public ContactApp findContactAppById(int id) throws SQLException {
        List<ContactApp> apps = getHelper().getContactAppDao()
                .queryForEq("id", id);

        return null != apps && !apps.isEmpty() ?
                apps.get(0) : null;
    }

    /**
     * Returns the first contact app row of any id, or null for an empty table.
     */
    public ContactApp findContactApp() throws SQLException {
        List<ContactApp> apps = getHelper().getContactAppDao()
                .queryForAll();

        return null != apps && !apps.isEmpty() ?
                apps.get(0) : null;
    }

    public List<App> getApps() {
        List<App> items = new ArrayList<>();
        try {
            items = getHelper().getAppDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
        return items;
    }

    /**
     * Same pattern as getModeratorIds; a failed query yields an empty or partial list.
     */
    public List<Integer> getAppIds() {
        List<Integer> items = new ArrayList<>();
        try {
            List<App> apps = getHelper().getAppDao().queryForAll();
            if (null != apps && !apps.isEmpty()) {
                for (int i = 0; i < apps.size(); i++) {
                    items.add(apps.get(i).getId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
        }
        return items;
    }

    /**
     * Deletes each app returned by getApps; a failing delete is logged and stops the remaining
     * deletions.
     */
    public void deleteApps() {
        try {
            List<App> items = getApps();
            if (null != items && !items.isEmpty()) {
                for (App u : items) {
                    getHelper().getAppDao().delete(u);
                }
            }
        } catch (SQLException e) {
            LogUtils.log(e.getMessage());
        }
    }

    /**
     * createOrUpdate also inserts the app when it is not yet stored, unlike the update calls used
     * for other entities.
     */
    public void updateApp(App foundApp) {
        try {
            getHelper().getAppDao().createOrUpdate(foundApp);
        } catch (SQLException e) {
            LogUtils.log("updateApp error: " + e.getMessage());
        } catch (Exception ex) {
            LogUtils.log("updateApp error: " + ex.getMessage());
        }
    }

    /**
     * update changes only an existing row; a contact app that was never stored is not created.
     */
    public void updateContactApp(ContactApp item) {
        try {
            getHelper().getContactAppDao().update(item);
        } catch (SQLException e) {
            LogUtils.log(e.getMessage());
        }
    }

    /**
     * The preference is read before the lookup. Ids with no local moderator are skipped, and
     * setOnline is only ever set to true on the loaded object, not written back. Example:
     * subscribers [5, 7] with only 5 stored and onlineIds ["5"] give one moderator, 5, marked
     * online. A missing app or an SQLException gives an empty list.
     */
    public List<Moderator> getAppSubscribers(int id, Context context) {
        List<Moderator> subscribers = new ArrayList<>();
        ArrayList<String> onlineList = DateAndPrefsUtils.getStringArrayPref(context,
                "onlineIds");
        try {
            App group = findAppById(id);
            if (null != group) {
                int[] subscriberIds = group.getSubscribers();
                for (int i = 0; i < subscriberIds.length; i++) {
                    int temp = subscriberIds[i];
                    Moderator mod = getModerator(temp);
                    if (null != mod) {
                        // online ids are stored as strings
                        if (onlineList.contains(String.valueOf(mod.getId()))) {
                            mod.setOnline(true);
                        }
                        subscribers.add(mod);
                    }
                }
            }
        } catch (SQLException e) {
        }
        return subscribers;
    }

    /**
     * Linear scan of the group's subscriber ids; a missing group yields an empty array and so
     * false.
     */
    public boolean isUserSubscribed(int id, Context context, int groupId) {
        boolean subscribed = false;
        try {
            int[] subscribers = getGroupSubscribers(groupId);
            for (int i = 0; i < subscribers.length; i++) {
                if (subscribers[i] == id) {
                    subscribed = true;
                }
            }
        } catch (Exception e) {
        }
        return subscribed;
    }

    /**
     * Returns the app's own subscriber array, or a new empty array when the app is missing or the
     * query fails.
     */
    public int[] getGroupSubscribers(int groupId) {
        try {
            App group = findAppById(groupId);
            if (null != group) {
                return group.getSubscribers();
            }
        } catch (SQLException e) {
        }
        return new int[]{};
    }

    /**
     * Unlike findAppById, an empty result makes get(0) throw IndexOutOfBoundsException instead of
     * returning null.
     */
    public App findApp(int id) throws SQLException {
        return getHelper().getAppDao().queryForEq("id", id).get(0);
    }

    //**** DirectApps **//

    public DirectApp getDirectAppByUserId(int userId, int loggedUserId) {
        // Filters only on the "userId" column and returns the first match; any exception, or no
        // match, gives null.
        Dao<DirectApp, Integer> dao =
                getHelper().getDirectAppDao();
        try {
            List<DirectApp> foundApps = dao.query(
                    dao.queryBuilder().where().eq("userId", userId).prepare());
            if (null != foundApps && !foundApps.isEmpty()) {
                return foundApps.get(0);
            }
        } catch (Exception e) {
        }
        return  null;
    }


    /**
     * When userId is positive, its query replaces any result from the shortName query. Example:
     * shortName "x" with userId 0 uses only the shortName match, and with userId 3 uses only the
     * userId match. The id taken from the first app's short name is resolved to a moderator unless
     * it equals loggedUserId, in which case null is returned.
     */
    public Moderator getModChatDirectApp(String shortName, int loggedUserId, int userId) {
        Moderator moderator = null;
        Dao<DirectApp, Integer> dao =
                getHelper().getDirectAppDao();
        List<DirectApp> foundApps = new ArrayList<>();
        try {
            if (shortName != null && !shortName.isEmpty()) {
              foundApps  = dao.query(
                        dao.queryBuilder().where().eq("shortName", shortName).prepare());
            }
            if (userId > 0) {
                foundApps = dao.query(
                            dao.queryBuilder().where().eq("userId", userId).prepare());
            }
            if (!foundApps.isEmpty() && foundApps.size() > 0) {
                String tempStringId = GeneralUtils.extractUserId(foundApps.get(0).getShortName(), loggedUserId);
                if (tempStringId != null) {
                // If extractUserId returns a non-numeric string, parseInt throws
                // NumberFormatException, which the SQLException handler below does not catch.
                if (Integer.parseInt(tempStringId) != loggedUserId){
                    int modId = Integer.parseInt(tempStringId);
                    Dao<Moderator, Integer> moderatorDao =
                            getHelper().getModeratorDao();
                    List<Moderator> foundModerators = moderatorDao.queryForEq("id", modId);
                    if (!foundModerators.isEmpty() && foundModerators.size() > 0) {
                        moderator = foundModerators.get(0);
                    }
                }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }


        return moderator;
    }

    /**
     * Returns an empty list when the query throws.
     */
    public List<DirectApp> getDirectApps() {
        List<DirectApp> items = new ArrayList<>();
        try {
            items = getHelper().getDirectAppDao().queryForAll();
        } catch (SQLException e) {
            LogUtils.log(e.getMessage());
        } catch (Exception ex) {
            LogUtils.log(ex.getMessage());
        }
        return items;
    }

    /**
     * Same row-by-row deletion as deleteUsers, with failures silently ending the loop.
     */
    public void deleteDirectApps() {
        try {
            List<DirectApp> items = getDirectApps();
            if (null != items && !items.isEmpty()) {
                for (DirectApp u : items) {
                    getHelper().getDirectAppDao().delete(u);
                }
            }
        } catch (SQLException e) {

        }
    }

    /**
     * Catches only SQLException, so runtime exceptions from update reach the caller, unlike in
     * updateDirectApp.
     */
    public void updateDirectAppById(DirectApp item) {
        try {
            // Writes all columns, the new id included, of the row with the item's localId.
            getHelper().getDirectAppDao().update(item);
        } catch (SQLException e) {

        }
    }

    public void updateDirectApp(DirectApp item) {
        try {
            // Writes all columns of the row matched by the item's localId. Failures are swallowed.
            getHelper().getDirectAppDao().update(item);
        } catch (Exception e) {

        }
    }

    /**
     * Apps whose subscriber array is null are skipped, so they are never counted as
     * non-subscribed. Example: subscribers [1, 2] and userId 3 add the app; userId 2 leaves it
     * out.
     */
    public ArrayList<App> getChannelsUserIsNotSubscribed(int userId) {
        ArrayList<App> nonSubscribedMods = new ArrayList<>();
        List<App> groups = getApps();
        if (null != groups && !groups.isEmpty()) {
            for (App group : groups) {
                if (null != group.getSubscribers()) {
                    List<Integer> intList = new ArrayList<Integer>();

                    for (int i = 0; i < group.getSubscribers().length; i++) {
                        intList.add(group.getSubscribers()[i]);
                    }
                    boolean hasValue = intList.contains(userId);
                    if (!hasValue) {
                        nonSubscribedMods.add(group);
                    }
                }
            }
        }
        return nonSubscribedMods;
    }


}

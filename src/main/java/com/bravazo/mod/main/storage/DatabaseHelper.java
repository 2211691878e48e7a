/*
 * Keeps the app's local SQLite data through ORMLite. The instance side creates seven tables on
 * first open and hands out lazily cached DAOs. The static helpers go through the DatabaseManager
 * singleton to read and change channels (App), direct apps, moderators, the logged user,
 * communities and the contact app. Most helpers catch any exception, log it through LogUtils and
 * return a fallback such as null, 0, false or an empty list, so callers must check what they get
 * back. Subscription changes follow one order: findAppById, change the subscriber array and flag,
 * then updateApp. The channel filters sort a caller-supplied list by its active, open,
 * subscription and moderator state into SparseArrays keyed by app id.
 */
package com.bravazo.mod.main.storage;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Community;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also
 * provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name handed to the SQLite open helper; changing it makes the app open a new, empty
	 * database instead of the existing file.
	 */
	private static final String DATABASE_NAME = "pubblemod.sqlite";

	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 1;

	// cached DAO objects for each table
	private Dao<Moderator, Integer> moderatorItemDao = null;
	/**
	 * Each DAO field stays null until its getter first succeeds, and is reused after that.
	 */
	private Dao<DirectApp, Integer> directAppItemDao = null;
	private Dao<Community, Integer> communityItemDao = null;
	private Dao<App, Integer> appItemDao = null;
	private Dao<User, Integer> userItemDao = null;
	private Dao<ContactApp, Integer> contactAppItemDao = null;

	private static DatabaseHelper instance;

	/**
	 * Passes a null cursor factory, so the platform default is used; onCreate or onUpgrade run
	 * when the file is first opened or its stored version is lower than DATABASE_VERSION.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// The tables are created one after another in this order; if one fails, the ones already
		// made stay and the exception stops the rest.
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Moderator.class);
			TableUtils.createTable(connectionSource, App.class);
			TableUtils.createTable(connectionSource, DirectApp.class);
			TableUtils.createTable(connectionSource, Community.class);
			TableUtils.createTable(connectionSource, ContactApp.class);
			TableUtils.createTable(connectionSource, Chat.class);


		} catch (SQLException e) {
			// Android's SQLException is unchecked and ORMLite's is the checked java.sql one; both
			// are wrapped in RuntimeException so a failed create stops the open instead of leaving
			// a half-built schema in use.
			LogUtils.log(DatabaseHelper.class.getName() + " / Cannot create database: " + e.getMessage());
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			List<String> allSql = new ArrayList<String>();
			for (String sql : allSql) {
				db.execSQL(sql);
			}
		} catch (android.database.SQLException e) {
			LogUtils.log(DatabaseHelper.class.getName() + " / Exception during onUpgrade: " + e.getMessage());
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the Database Access Object (DAO) for our User class. It will create it or just give the cached
	 * value.
	 */
	public Dao<User, Integer> getUserDao() {
		// When getDao throws, the stack trace is printed and null is returned; the field stays
		// null, so the next call tries again.
		if (userItemDao == null) {
			try {
				userItemDao = getDao(User.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return userItemDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for our Moderator class. It will create it or just give the cached
	 * value.
	 */
	public Dao<Moderator, Integer> getModeratorDao() {
		if (moderatorItemDao == null) {
			try {
				moderatorItemDao = getDao(Moderator.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return moderatorItemDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for our Community class. It will create it or just give the cached
	 * value.
	 */
	public Dao<Community, Integer> getCommunityDao() {
		if (communityItemDao == null) {
			try {
				communityItemDao = getDao(Community.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return communityItemDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for our DirectApp class. It will create it or just give the cached
	 * value.
	 */
	public Dao<DirectApp, Integer> getDirectAppDao() {
		if (directAppItemDao == null) {
			try {
				directAppItemDao = getDao(DirectApp.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return directAppItemDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for our App class. It will create it or just give the cached
	 * value.
	 */
	public Dao<App, Integer> getAppDao() {
		if (appItemDao == null) {
			try {
				appItemDao = getDao(App.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return appItemDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for our ContactApp class. It will create it or just give the cached
	 * value.
	 */
	public Dao<ContactApp, Integer> getContactAppDao() {
		if (contactAppItemDao == null) {
			try {
				contactAppItemDao = getDao(ContactApp.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return contactAppItemDao;
	}

	/**
	 * tempSubscribers is a comma-separated id list; each entry is trimmed and parsed before
	 * removal. Example: subscribers [3,5,9], tempSubscribers "5,9", loggedUserId 9 gives
	 * subscribed=false and subscribers [3]. ArrayUtils.removeElement drops only the first match,
	 * so a duplicated id leaves one copy behind.
	 */
	public static void removeUsersFromAppSubscribers(int appId, Context context, String tempSubscribers, int loggedUserId) {
		try {
			App foundApp = findAppById(context, appId);
			if (foundApp != null) {
				int[] appSubscribers = foundApp.getSubscribers();
				String[] removedIds = tempSubscribers.split(",");
				if (ArrayUtils.contains(removedIds, String.valueOf(loggedUserId))) {
					foundApp.setSubscribed(false);
				}
				for (int i = 0; i < removedIds.length; i++) {
					// A non-numeric entry throws NumberFormatException here; the catch below logs
					// it and updateApp is never reached, so nothing is stored.
					appSubscribers = ArrayUtils.removeElement(appSubscribers, Integer.parseInt(removedIds[i].trim()));
				}
				foundApp.setSubscribers(appSubscribers);
				updateApp(foundApp, context);
			}
		} catch (Exception e) {
			LogUtils.log(e.getMessage());
		}
	}

	/**
	 * A null toAddSubscribers means the logged user subscribes: their id is appended and the flag
	 * is set to true. Otherwise every parsed id from the list is appended. Unlike the removal
	 * helpers this one has no try block, so a parse error reaches the caller.
	 */
	public static void updateAppSubscribers(int appId, Context context, String toAddSubscribers, int loggedUserId) {
		App foundApp = findAppById(context, appId);
		if (foundApp != null) {
			if (toAddSubscribers == null) {
				int[] newSubscribers = GeneralUtils.append(foundApp.getSubscribers(), loggedUserId);
				foundApp.setSubscribers(newSubscribers);
				foundApp.setSubscribed(true);
			} else {
				int[] newAppSubscribers = foundApp.getSubscribers();
				String[] subscribers = toAddSubscribers.trim().split(",");
				if (ArrayUtils.contains(subscribers, loggedUserId)) {
					foundApp.setSubscribed(false);
				}
				for (int i = 0; i < subscribers.length; i++) {
					newAppSubscribers = GeneralUtils.append(newAppSubscribers, Integer.parseInt(subscribers[i].trim()));
					foundApp.setSubscribed(true);
				}
				foundApp.setSubscribers(newAppSubscribers);
			}

			updateApp(foundApp, context);
		}
	}

	/**
	 * Clears the subscribed flag first, then removes only loggedUserId from the array and stores
	 * the App again; an App that is not found is left alone.
	 */
	public static void removeUserFromAppSubscribers(int appId, Context context, int loggedUserId) {
		try {
			App foundApp = findAppById(context, appId);
			if (foundApp != null) {
				foundApp.setSubscribed(false);
				int[] subscriberIds = foundApp.getSubscribers();
				subscriberIds = GeneralUtils.removeElement(subscriberIds, loggedUserId);
				foundApp.setSubscribers(subscriberIds);
				updateApp(foundApp, context);
			}
		} catch (Exception e) {
			LogUtils.log(e.getMessage());
		}
	}

	/**
	 * A null App is ignored, and a failed update is only logged, so callers cannot tell whether
	 * the row changed.
	 */
	public static void updateApp(App app, Context context) {
		if (app != null) {
			try {
				DatabaseManager.getInstance().updateApp(app);
			} catch (Exception e) {
				LogUtils.log("Error updating app." + e.getMessage());
			}
		}
	}

	/**
	 * Looks the row up by its old id, switches it to newId and clears the unsaved flag; it saves
	 * through updateDirectAppById, while updateDirectApp below saves the same change through
	 * updateDirectApp.
	 */
	public static void updateDirectAppId(int oldId, int newId, Context context) {
		try {
			DirectApp foundApp = DatabaseManager.getInstance().findDirectAppById(oldId);
			if (foundApp != null) {
				foundApp.setId(newId);
				foundApp.setUnsaved(false);
				DatabaseManager.getInstance().updateDirectAppById(foundApp);
			}
		} catch (Exception e) {
			LogUtils.log("Error updating direct app." + e.getMessage());
		}
	}

	public static void updateDirectApp(int appId, int newId) {
		try {
			DirectApp app = DatabaseManager.getInstance().findDirectAppById(appId);
			if (app != null) {
				app.setId(newId);
				app.setUnsaved(false);
				DatabaseManager.getInstance().updateDirectApp(app);
			}
		} catch (Exception e) {
			LogUtils.log("Error updating direct app." + e.getMessage());
		}
	}

	/**
	 * Only the DirectApp passed in is changed; appId is not used to look it up, and a null dm does
	 * nothing.
	 */
	public static void updateDirectAppAvailability(Context context, int appId, boolean online, DirectApp dm) {
		if (dm != null) {
			try {
				dm.setOnline(online);
				DatabaseManager.getInstance().updateDirectApp(dm);
			} catch (Exception e) {
				LogUtils.log("Error updating direct app." + e.getMessage());
			}
		}
	}

	public static void updateActiveStatusOfChannel(int id, Context context, boolean active) {
		try {
			App foundApp = DatabaseManager.getInstance().findAppById(id);
			if (foundApp != null) {
				foundApp.setActive(active);
				updateApp(foundApp, context);
			}
		} catch (Exception e) {
			LogUtils.log("Error updating app status." + e.getMessage());
		}
	}

	/**
	 * Returns the logged user's default community id, or 0 when the lookup throws, for example
	 * when there is no stored user to read from.
	 */
	public static int getCommunityId() {
		int firstCommunityId = 0;
		try {
			User loggedUser = DatabaseManager.getInstance().getUser();
			firstCommunityId = loggedUser.getDefaultCommunityId();
		} catch (Exception e) {
			LogUtils.log("Error retrieving community id. " + e.getMessage());
		}
		return firstCommunityId;
	}

	/**
	 * Starts with an empty list so that any failure, the cast included, still returns a usable
	 * list.
	 */
	public static ArrayList<Community> getCommunities(Context context) {
		ArrayList<Community> communities = new ArrayList<Community>();
		try {
			List<Community> communityList = DatabaseManager.getInstance().getCommunities();
			communities = (ArrayList<Community>) communityList;
		} catch (Exception e) {
			LogUtils.log("Error retrieving communities." + e.getMessage());
		}
		return communities;
	}

	/**
	 * On failure the fresh, empty User made above is returned instead of null.
	 */
	public static User getLoggedUser(Context context) {
		User user = new User();
		try {
			user = DatabaseManager.getInstance().getUser();
		} catch (Exception e) {
			LogUtils.log("Error on getLoggedUser " + e.getMessage());
		}
		return user;
	}

	public static App getChatChannel(int appId) {
		App foundApp = null;
		try {
			foundApp = DatabaseManager.getInstance().findAppById(appId);
		} catch (Exception e) {
			LogUtils.log("Error getting chat channel." + e.getMessage());
		}
		return foundApp;
	}

	public static DirectApp getDMChannel(Context context, int appId) {
		DirectApp dm = null;
		try {
			dm = DatabaseManager.getInstance().findDirectAppById(appId);
		} catch (Exception e) {
			LogUtils.log("Error getting chat channel." + e.getMessage());
		}
		return dm;
	}

	public static DirectApp getDirectAppByUserId(Context context, int userId, int loggedUserId) {
		DirectApp app = null;
		try {
			app = DatabaseManager.getInstance().getDirectAppByUserId(userId, loggedUserId);
		} catch (Exception e) {
			LogUtils.log("Error getting chat channel." + e.getMessage());
		}
		return app;
	}

	public static List<DirectApp> getDirectApps(Context context) {
		List<DirectApp> apps = new ArrayList<DirectApp>();
		try {
			apps = DatabaseManager.getInstance().getDirectApps();
		} catch (Exception e) {
			LogUtils.log("Error getting direct apps." + e.getMessage());
		}
		return apps;
	}

	/**
	 * Has no try block, so any exception from DatabaseManager reaches the caller, unlike the
	 * lookups around it.
	 */
	public static Moderator getModChatDirectApp(Context context, String shortName, int loggedUserId, int userId) {
		return DatabaseManager.getInstance().getModChatDirectApp(shortName, loggedUserId, userId);
	}

	public static List<Moderator> getModerators(Context context) {
		List<Moderator> mods = new ArrayList<Moderator>();
		try {
			mods = DatabaseManager.getInstance().getModerators();
		} catch (Exception e) {
			LogUtils.log("Error getting Moderators." + e.getMessage());
		}
		return mods;
	}

	/**
	 * Any failure is swallowed without logging, and the empty list is returned.
	 */
	public static List<App> getApps(Context context) {
		List<App> apps = new ArrayList<App>();
		try {
			apps = DatabaseManager.getInstance().getApps();
		} catch (Exception e) {

		}
		return apps;
	}

	/**
	 * Returns 0 when no contact app is stored or the lookup fails.
	 */
	public static int getContactAppId(Context context) {
		int contactAppId = 0;
		try {
			ContactApp app = DatabaseManager.getInstance().findContactApp();
			if (app != null) {
				contactAppId = app.getId();
			}
		} catch (Exception e) {
			LogUtils.log("Error retrieving contact app id." + e.getMessage());

		}
		return contactAppId;
	}

	public static ContactApp getContactApp(Context context) {
		ContactApp app = null;
		try {
			app = DatabaseManager.getInstance().findContactApp();
		} catch (Exception e) {
			LogUtils.log("Error retrieving contact app." + e.getMessage());
		}
		return app;
	}

	/**
	 * Upsert keyed by the server id: insert when no moderator with that id exists, otherwise
	 * update the stored one.
	 */
	public static void saveModerator(Moderator item) {
		try {
			if (DatabaseManager.getInstance().findModeratorById(item.getId()) == null) {
				DatabaseManager.getInstance().newModerator(item);
			} else {
				DatabaseManager.getInstance().updateModerator(item);
			}
		} catch (Exception ex) {
			LogUtils.log("Error creating user locally " + ex.getMessage());
		}
	}

	/**
	 * Upsert keyed by the server id; when a row exists, its local id is copied onto the incoming
	 * object before updating. The App is looked up twice in that case.
	 */
	public static void saveApp(App item) {
		try {
			if (DatabaseManager.getInstance().findAppById(item.getId()) == null) {
				DatabaseManager.getInstance().newApp(item);
			} else {
				App foundById = DatabaseManager.getInstance().findAppById(item.getId());
				item.setLocalId(foundById.getLocalId());
				DatabaseManager.getInstance().updateApp(item);
			}
		} catch (Exception ex) {
			LogUtils.log("Error creating app locally " + ex.getMessage());
		}
	}

	/**
	 * Every community is inserted with newCommunity, with no check for an existing row; the first
	 * failure ends the loop, and the communities before it stay inserted.
	 */
	public static void saveCommunities(List<Community> existingCommunities, Context context) {
		try {
			if (existingCommunities != null) {
				if (!existingCommunities.isEmpty()) {
					for (Community community : existingCommunities) {
						DatabaseManager.getInstance().newCommunity(community);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	}

	/**
	 * Same insert-or-update rule as saveModerator, keyed by the contact app's id.
	 */
	public static void saveContactApp(ContactApp item) {
		try {
			if (DatabaseManager.getInstance().findContactAppById(item.getId()) == null) {
				DatabaseManager.getInstance().newContactApp(item);
			} else {
				DatabaseManager.getInstance().updateContactApp(item);
			}
		} catch (Exception ex) {
			LogUtils.log("Error creating contact app locally " + ex.getMessage());
		}
	}

	/**
	 * Looks the row up once and reuses it both for the null check and for the local id.
	 */
	public static void saveDirectApp(DirectApp item) {
		try {
			DirectApp foundById = DatabaseManager.getInstance().findDirectAppById(item.getId());
			if (foundById == null) {
				DatabaseManager.getInstance().newDirectApp(item);
			} else {
				// As in saveApp, the stored local id makes the update target the existing row.
				item.setLocalId(foundById.getLocalId());
				DatabaseManager.getInstance().updateDirectApp(item);
			}
		} catch (Exception ex) {
			LogUtils.log("Error creating directapp locally " + ex.getMessage());
		}
	}


	/**
	 * ids are decimal strings. A bad entry stops the loop, but the moderators found before it are
	 * still returned: ids ["4","x","7"] yields at most moderator 4. Ids with no stored moderator
	 * are skipped.
	 */
	public static List<Moderator> getOnlineModerators(Context context, List<String> ids) {
		List<Moderator> moderators = new ArrayList<Moderator>();
		try {
			for (String id: ids) {
				Moderator mod = DatabaseManager.getInstance().findModeratorById(Integer.parseInt(id));
				if (mod != null) {
					moderators.add(mod);
				}
			}
		} catch (Exception e) {
			LogUtils.log("Error retrieving contact app id." + e.getMessage());
		}
		return moderators;
	}

	/**
	 * Returns null both when no moderator has that id and when the lookup throws.
	 */
	public static Moderator findModeratorById(Context context, int id) {
		Moderator moderator = null;
		try {
			moderator = DatabaseManager.getInstance().findModeratorById(id);
		} catch (Exception e) {
			LogUtils.log("Error retrieving moderator:" + e.getMessage());
		}
		return moderator;
	}

	public static App findAppById(Context context, int id) {
		App app = null;
		try {
			app = DatabaseManager.getInstance().findAppById(id);
		} catch (Exception e) {
			LogUtils.log("Error retrieving app:" + e.getMessage());
		}
		return app;
	}

	/**
	 * Passes straight through to DatabaseManager with no exception handling.
	 */
	public static boolean isUserBot(int id, Context context) {
		return  DatabaseManager.getInstance().isModeratorBot(id, context);
	}

	/**
	 * Answers false both for an inactive channel and for one that is missing or could not be read.
	 */
	public static boolean isChannelActive(int appId, Context context) {
		try {
			App foundApp = DatabaseManager.getInstance().findAppById(appId);
			if (foundApp != null) {
				return foundApp.getActive();
			}
		} catch (Exception e) {
			LogUtils.log("Is ChannelArchived error : " + e.getMessage());
		}
		return false;
	}

	/**
	 * Only ever sets active to true; updateActiveStatusOfChannel handles both directions.
	 */
	public static void setChannelAsActive(int appId, Context context) {
		try {
			App foundApp = DatabaseManager.getInstance().findAppById(appId);
			if (foundApp != null) {
				foundApp.setActive(true);
				updateApp(foundApp, context);
			}
		} catch (Exception e) {
			LogUtils.log("setChannelAsActive error : " + e.getMessage());
		}
	}

	/**
	 * true means updateUser returned without throwing; false means the exception was logged.
	 */
	public static boolean upgradeUser(User user) {
		boolean updated = false;
		try {
			DatabaseManager.getInstance().updateUser(user);
			updated = true;
		} catch (Exception e) {
			LogUtils.log("Error updating users' local details: " + e.getMessage());
		}
		return updated;
	}

	/**
	 * days are joined with commas in the Set's own iteration order, so {"1","3"} may be stored as
	 * "1,3" or "3,1". The toast is posted to the UI thread even when loggedUser is null, so only
	 * the return value shows whether anything was saved.
	 */
	public static boolean upgradeUserNotifications(final Activity context, Set<String> days, User loggedUser) {
		boolean updated = false;
		try {
			if (loggedUser != null) {
				String daysJoined = StringUtils.join(days, ',');
				loggedUser.setNotificationDays(daysJoined);
				// The user's row is updated in place, so a failure leaves the stored user as it was.
				DatabaseManager.getInstance().updateUser(loggedUser);
				updated = true;
			}
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Successfully saved preferences.", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			LogUtils.log("Error updating users' local details: " + e.getMessage());
		}
		return updated;
	}

	public static void newUser(User user) {
		try {
			DatabaseManager.getInstance().newUser(user);
		} catch (Exception e) {
			LogUtils.log("Error creating logged user. " + e.getMessage());
		}
	}

	/**
	 * Deletes apps, direct apps, moderators, users and the contact app in that order; the first
	 * failure skips the deletes after it and is only logged.
	 */
	public static void logoutUser(Activity activity) {
		try {
			DatabaseManager.getInstance().deleteApps();
			DatabaseManager.getInstance().deleteDirectApps();
			DatabaseManager.getInstance().deleteModerators();
			DatabaseManager.getInstance().deleteUsers();
			DatabaseManager.getInstance().deleteContactApp();
		} catch (Exception e) {
			LogUtils.log("Error on user logout." + e.getMessage());
		}
	}

	/**
	 * Active open channels the user is subscribed to, keyed by app id.
	 */
	public static SparseArray<App> getChannelsUserBelongsTo(Context context, int userId, List<App> allApps) {
		SparseArray<App> apps = new SparseArray<App>();
		for (App app : allApps) {
			// The && short-circuits, so the subscription lookup runs only for channels that are
			// both active and open.
			if(app.getActive() && app.getOpen() && DatabaseManager.getInstance().isUserSubscribed(userId, context, app.getId())) {
				apps.put(app.getId(), app);
			}
		}
		return apps;
	}

	/**
	 * Used for joining channels: active open channels the user is not subscribed to.
	 */
	public static SparseArray<App> getChannelsUserCanJoin(Context context, int userId,  List<App> allApps) {
		SparseArray<App> apps = new SparseArray<App>();
		for (App app : allApps) {
			// Unlike the method above, the subscription lookup runs for every app, before the
			// active and open checks.
			boolean isSubscribed = DatabaseManager.getInstance().isUserSubscribed(userId, context, app.getId());
			if(app.getActive() && app.getOpen() && !isSubscribed) {
				apps.put(app.getId(), app);
			}
		}
		return apps;
	}

	/**
	 * Inactive open channels that the user moderates.
	 */
	public static SparseArray<App> getArchivedChannels(Context context, int userId, List<App> allApps) {
		SparseArray<App> apps = new SparseArray<App>();
		for (App app : allApps) {
			// Membership is checked against the app's own moderator list, not the database.
			boolean isMod = UtilsMiscellaneous.containsModerator(app.getModerators(), userId);
			if(!app.getActive() && app.getOpen() && isMod) {
				apps.put(app.getId(), app);
			}
		}
		return apps;
	}

	/**
	 * Active channels that are not open.
	 */
	public static SparseArray<App> getPrivateAndNonArchivedChannels(Context context, int userId, List<App> allApps) {
		// userId is not used in this filter; privacy and activity alone decide.
		SparseArray<App> apps = new SparseArray<App>();
		for (App app : allApps) {
			if(app.getActive() && !app.getOpen()) {
				apps.put(app.getId(), app);
			}
		}
		return apps;
	}

	/**
	 * Inactive open channels that the user does not moderate.
	 */
	public static SparseArray<App> getNoRightToOpenArchivedChannels(Context context, int userId, List<App> allApps) {
		// The complement of getArchivedChannels within inactive open channels: the same test with
		// the moderator check inverted, so each such channel lands in exactly one of the two.
		SparseArray<App> apps = new SparseArray<App>();
		for (App app : allApps) {
			boolean isMod = UtilsMiscellaneous.containsModerator(app.getModerators(), userId);
			if(!app.getActive() && app.getOpen() && !isMod) {
				apps.put(app.getId(), app);
			}
		}
		return apps;
	}

	/**
	 * Builds one mixed list with all moderators first and then all apps; callers must check each
	 * element's type. Both getters already fall back to empty lists, so this normally returns at
	 * least an empty list.
	 */
	public static List<Object> getAssignObjects(Context context) {
		List<Object> assignObjects = new ArrayList<Object>();
		try {
			List<Moderator> mods = getModerators(context);
			List<App> apps = getApps(context);
			if (!mods.isEmpty()) {
				assignObjects.addAll(mods);
			}
			if (!apps.isEmpty()) {
				assignObjects.addAll(apps);
			}
		} catch (Exception e) {
			LogUtils.log("Error getting assign Objects(Mods and Apps)." + e.getMessage());
		}
		return assignObjects;
	}
}

/*
 * Turns locally stored direct-message channels and the user's apps into navigation drawer items.
 * Each method reads its rows through DatabaseHelper and returns a new list in the same order.
 * Direct-message items are tagged type 3 and app items type 2.
 */
package com.bravazo.mod;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the navigation drawer items from the locally stored data.
 */
public class MainHelper {

	public static List<NavDrawerItem> showDirectMessages(User loggedUser,
			Activity activity) {
		List<DirectApp> listApps = DatabaseHelper
				.getDirectApps(activity.getApplicationContext());
		List<NavDrawerItem> navItems = new ArrayList<NavDrawerItem>();

		int appId;
		int accountId;

		Moderator mod;

		// Each entry has its own try block, so a failing entry is logged and skipped while the
		// rest are still built.
		for (int i = 0; i < listApps.size(); i++) {
			try {
				DirectApp currentApp = listApps.get(i);

				if (currentApp != null) {
					accountId = loggedUser.getAccountId();
					// The moderator is looked up by the channel's short name and the logged user's
					// account id; it supplies the alias, the avatar and, as a fallback, the id.
					mod = DatabaseHelper.getModChatDirectApp(
							activity.getApplicationContext(),
							currentApp.getShortName(), accountId, 0);
					BitmapDrawable offlineBmp = (BitmapDrawable) activity.getResources()
							.getDrawable(R.drawable.offline);
					if (currentApp.getOnline()) {
						BitmapDrawable onlineBmp = (BitmapDrawable) activity.getResources()
								.getDrawable(R.drawable.online);
					}
					// A positive stored id wins; an id of 0 or below falls back to the moderator's
					// id, so id 0 with moderator id 42 gives 42.
					if (currentApp.getId() > 0)
						appId = currentApp.getId();
					else
						appId = mod.getId();

					NavDrawerItem item = new NavDrawerItem(
							mod.getAlias(), appId, false);
					item.setOnline(currentApp.getOnline());
					item.setAvatar(mod.getAvatar());
					item.setShortName(currentApp.getShortName());
					item.setSubscribers(currentApp.getSubscribers());
					item.setLastRead(currentApp.getLastRead());
					// parseInt throws on a non-numeric user id, which drops this entry through the
					// catch below.
					item.setAuthor(new Author(Integer
							.parseInt(currentApp.getUserId())));
					item.setType(3);
					item.setUnsaved(currentApp.getUnsaved());
					item.setSubscribers(currentApp.getSubscribers());
					item.setVisibleCounter(false);
					navItems.add(item);
				}
			} catch (Exception e) {
				LogUtils.log("Error saving user locally. " + e.getMessage());
			}
		}

		return navItems;
	}

	public static List<NavDrawerItem> showUserApps(User loggedUser,
			Activity activity) {
		List<App> usersApps = DatabaseHelper.getApps(activity);
		List<NavDrawerItem> navItems = new ArrayList<NavDrawerItem>();
		// There is no try block here, so an exception from any app, such as a null short name,
		// ends the whole call.
		for (int i = 0; i < usersApps.size(); i++) {
			App app = usersApps.get(i);
			// The drawer label keeps the original name; only the title set below is lowercased.
			NavDrawerItem item = new NavDrawerItem(app.getName(), app.getId(),
					false);
			item.setSubscribers(app.getSubscribers());
			// Lowercasing uses the device locale, so results differ by locale; in Turkish, for
			// example, "I" becomes a dotless "ı".
			item.setShortName(app.getShortName().toLowerCase(
					Locale.getDefault()));
			item.setTitle(app.getName().toLowerCase(Locale.getDefault()));
			item.setSubscribed(app.getSubscribed());
			item.setActive(app.getActive());
			item.setSubscribers(app.getSubscribers());
			item.setType(2);
			navItems.add(item);
		}
		return navItems;
	}
}

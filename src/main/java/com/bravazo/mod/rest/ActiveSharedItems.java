/*
 * Keeps a list of chats as JSON strings in a private SharedPreferences file, one entry per item,
 * keyed by the string form of the item's id. getActiveChats parses every stored value back with
 * Gson. addActiveChat and deleteActiveChat write or remove a single key. activeChatExists answers
 * by reading the whole store through getActiveChats, so each call parses every entry again.
 */
package com.bravazo.mod.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActiveSharedItems {
    private SharedPreferences prefs;

    public ActiveSharedItems(Context context) {
        prefs = context.getSharedPreferences(Constants.ACTIVE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Parses the string form of every entry in the file, whatever its key, as a NavDrawerItem and
     * drops values that parse to null; an empty file gives an empty list, and the order is
     * whatever the map from getAll yields.
     */
    public List<NavDrawerItem> getActiveChats(){
        List<NavDrawerItem> activeChats = new ArrayList<>();
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()){
            Gson gson = new Gson();
            NavDrawerItem item = gson.fromJson(entry.getValue().toString(),NavDrawerItem.class);
            if (item != null){
                activeChats.add(item);
            }
        }
        return activeChats;
    }

    public void addActiveChat(NavDrawerItem obj) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (obj != null) {
                Gson gson = new Gson();
                String json = gson.toJson(obj);
                if (activeChatExists(obj)) {
                    getActiveChats().remove(obj);
                }
                // Keyed by the id's string form, so adding an item whose id is already stored
                // overwrites the earlier JSON rather than creating a second entry.
                editor.putString(String.valueOf(obj.getId()), json);
            }
            editor.apply();
        } catch (Exception e) {
            LogUtils.log("Error adding to active chat list.");
        }
    }

    public  boolean activeChatExists(NavDrawerItem item){
        List<NavDrawerItem> existingChatItems = getActiveChats();
        // Uses List.contains, so the answer depends on how NavDrawerItem defines equals; with no
        // override it compares identity, and freshly parsed items never match.
        return !existingChatItems.isEmpty() && existingChatItems.contains(item);
    }

    public void deleteActiveChat(NavDrawerItem obj){
        try {
            List<NavDrawerItem> activeChats = getActiveChats();
            if (activeChats.isEmpty() || prefs == null)
                return;
            activeChats.remove(obj);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the key built from the id is removed; a null obj throws at getId here, and the
            // catch only logs it.
            if (prefs.contains(String.valueOf(obj.getId()))){
                editor.remove(String.valueOf(obj.getId()));
            }
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            LogUtils.log("Error deleting from active chats");
        }
    }
}

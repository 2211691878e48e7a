package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents a DirectApp, the direct messages between two accounts.
 *
 */

@DatabaseTable(tableName = "directapp")
public class DirectApp {

    /**
     * ORMLite assigns localId on insert as the row key, since id changes when an unsaved app gets
     * its server id.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    @DatabaseField
    private int id;

    /**
     * The other account's id.
     */
    @DatabaseField
    private String userId;

    /**
     * "<id>_<id>", the two account ids.
     */
    @DatabaseField
    private String shortName;

    @DatabaseField
    private boolean online;

    @DatabaseField
    private boolean unsaved;

    @DatabaseField
    private boolean bravazoBot;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] subscribers;

    @DatabaseField
    private long lastRead;

    public DirectApp() {
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean getUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean getBravazoBot() {
        return bravazoBot;
    }

    public void setBravazoBot(boolean bravazoBot) {
        this.bravazoBot = bravazoBot;
    }

    public int[] getSubscribers() {
        return subscribers;
    }

    public long getLastRead() {
        return lastRead;
    }

}

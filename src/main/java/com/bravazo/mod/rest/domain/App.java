package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents an App: a channel ("GR") or a Q&A app ("QA").
 *
 */

@DatabaseTable(tableName = "app")
public class App {

    /**
     * ORMLite assigns localId on insert as the row key; id is the server's app id, an ordinary
     * column.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    @DatabaseField
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String shortName;

    @DatabaseField
    private String discriminator;

    /**
     * false when the channel is archived.
     */
    @DatabaseField
    private boolean active;

    /**
     * true when the channel is public.
     */
    @DatabaseField
    private boolean open;

    @DatabaseField
    private boolean subscribed;

    @DatabaseField
    private long lastRead;

    /**
     * Account ids; arrays are stored serialized.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] subscribers;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] moderators;

    public App() {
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

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getOpen() {
        return open;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public long getLastRead() {
        return lastRead;
    }

    public int[] getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(int[] subscribers) {
        this.subscribers = subscribers;
    }

    public int[] getModerators() {
        return moderators;
    }

    @Override
    public String toString() {
        // Shown as the channel's text in spinners and assign lists.
        return name;
    }

}

package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents the community's ContactApp, the app visitors' questions come to.
 *
 */

@DatabaseTable(tableName = "contactapp")
public class ContactApp {

    /**
     * The server's app id is the row key, so an app read from JSON updates its stored row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private boolean open;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] subscribers;

    /**
     * Number of questions of the community, any status.
     */
    @DatabaseField
    private int assignedCount;

    public ContactApp() {
    }

    public int getId() {
        return id;
    }

    public boolean getOpen() {
        return open;
    }

    public int[] getSubscribers() {
        return subscribers;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

}

package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents a Moderator, a member account of the community.
 *
 */

@DatabaseTable(tableName = "moderator")
public class Moderator {

    /**
     * The account id is the row key, so a moderator read from JSON updates its stored row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String alias;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String bio;

    @DatabaseField
    private String email;

    @DatabaseField
    private String shortName;

    @DatabaseField
    private boolean bot;

    /**
     * Presence is kept in memory only; it is not stored.
     */
    private boolean online;

    public Moderator() {
    }

    public Moderator(int id) {
        this.id = id;
    }

    public Moderator(int id, String alias, String avatar) {
        this.id = id;
        this.alias = alias;
        this.avatar = avatar;
    }

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBio() {
        return bio;
    }

    public String getEmail() {
        return email;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean getBot() {
        return bot;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone, so lists find a moderator built from an id and alias.
        return o instanceof Moderator && ((Moderator) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Shown as the text of mention and assign lists.
        return alias;
    }

}

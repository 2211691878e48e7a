package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents a Community the user belongs to.
 *
 */

@DatabaseTable(tableName = "community")
public class Community {

    /**
     * The community id is the row key, so saving on every login keeps one row per community.
     */
    @DatabaseField(id = true)
    private int communityId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String shortName;

    @DatabaseField
    private String bio;

    @DatabaseField
    private String avatar;

    public Community() {
    }

    public int getCommunityId() {
        return communityId;
    }

    public void setCommunityId(int communityId) {
        this.communityId = communityId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Shown as the community's text in the spinner.
        return name;
    }

}

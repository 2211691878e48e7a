/*
 * Holds a user record that ORMLite maps to the "user" table: profile text, account and community
 * ids, four counters and a set of notification preferences. A generated localId is the row key,
 * while id and the communities list have no column, so they exist only on the in-memory object and
 * come back as 0 and null on a row read from the table. Columns marked useGetSet are read and
 * written through their accessors; the plainly annotated ones are accessed straight on the field.
 * AnalyticsUtils reads accountId, the default community values, email, avatar, alias and ip from
 * it when reporting events.
 */
package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Class represents the User.
 * 
 * 
 */

@DatabaseTable(tableName = "user")
public class User {

    /**
     * Row key generated by ORMLite on insert; it stays 0 on a User that has not been stored.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    /**
     * Not annotated, so id is never stored; a User loaded from the table has id 0 until setId is
     * called.
     */
    private int id;

    @DatabaseField(useGetSet = true)
    private String alias;

    @DatabaseField(useGetSet = true)
    private String shortName;

    /**
     * Plain DatabaseField means ORMLite reads and writes this field directly, so setName and
     * getName are not involved in loading or saving it.
     */
    @DatabaseField
    private String name;

    @DatabaseField(useGetSet = true)
    private String email;

    @DatabaseField(useGetSet = true)
    private String avatar;

    @DatabaseField(useGetSet = true)
    private String ip;

    @DatabaseField(useGetSet = true)
    private String bio;

    @DatabaseField
    private String description;

    /**
     * AnalyticsUtils sends this value, not id, as the UserId in login and error events and uses it
     * for the Mixpanel identity.
     */
    @DatabaseField(useGetSet = true)
    private int accountId;

    @DatabaseField(useGetSet = true)
    private int lastAccessedCommunityId;

    @DatabaseField(useGetSet = true)
    private int defaultCommunityId;

    /**
     * The four counters are stored as int columns and start at 0 on a new object; nothing here
     * keeps them in step with each other.
     */
    @DatabaseField(useGetSet = true)
    private int openCount;

    @DatabaseField(useGetSet = true)
    private int closedCount;

    @DatabaseField(useGetSet = true)
    private int assignedCount;

    @DatabaseField(useGetSet = true)
    private int myAssignedCount;

    /**
     * The boolean preferences use direct field access, so they stay mapped even if their
     * is-getters are renamed, unlike the useGetSet columns.
     */
    @DatabaseField
    private boolean notificationSound;

    /**
     * startTime and endTime are kept as raw strings; no parsing or range check happens in this
     * class.
     */
    @DatabaseField(useGetSet = true)
    private String startTime;

    @DatabaseField(useGetSet = true)
    private String endTime;

    /**
     * Stored as a single string column; its format is not checked here.
     */
    @DatabaseField
    private String notificationDays;

    @DatabaseField
    private boolean systemNotificationAllowed;

    @DatabaseField
    private boolean notificationVibrate;

    @DatabaseField
    private boolean notificationBubble;

    @DatabaseField
    private boolean notificationAllDayAllowed;

    /**
     * AnalyticsUtils sends this as CommunityShortname on login and as Community Name on error
     * events; it may be null if never set.
     */
    @DatabaseField(useGetSet = true)
    private String defaultCommunityShortName;

    /**
     * No column: the list lives only in memory and is null on a User read from the table until
     * setCommunities is called.
     */
    private List<Community> communities;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the name field that ORMLite maps by direct access, whatever the parameter is called.
     */
    public void setName(String fullName) {
        this.name = fullName;
    }

    public String getName() {
        return name;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public int getLastAccessedCommunityId() {
        return lastAccessedCommunityId;
    }

    public void setLastAccessedCommunityId(int lastAccessedCommunityId) {
        this.lastAccessedCommunityId = lastAccessedCommunityId;
    }

    public int getDefaultCommunityId() {
        return defaultCommunityId;
    }

    public void setDefaultCommunityId(int defaultCommunityId) {
        this.defaultCommunityId = defaultCommunityId;
    }

    /**
     * Returns the held list itself, so changes made through it show on this user.
     */
    public List<Community> getCommunities() {
        return communities;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes by the caller also
     * show here.
     */
    public void setCommunities(List<Community> communities) {
        this.communities = communities;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDefaultCommunityShortName() {
        return defaultCommunityShortName;
    }

    public void setDefaultCommunityShortName(String defaultCommunityShortName) {
        this.defaultCommunityShortName = defaultCommunityShortName;
    }

    public boolean isNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(boolean notificationSound) {
        this.notificationSound = notificationSound;
    }

    public boolean isNotificationAllDayAllowed() {
        return notificationAllDayAllowed;
    }

    public void setNotificationAllDayAllowed(boolean notificationAllDayAllowed) {
        this.notificationAllDayAllowed = notificationAllDayAllowed;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isNotificationVibrate() {
        return notificationVibrate;
    }

    public void setNotificationVibrate(boolean notificationVibrate) {
        this.notificationVibrate = notificationVibrate;
    }

    public boolean isSystemNotificationAllowed() {
        return systemNotificationAllowed;
    }

    public void setSystemNotificationAllowed(boolean systemNotificationAllowed) {
        this.systemNotificationAllowed = systemNotificationAllowed;
    }

    public boolean isNotificationBubble() {
        return notificationBubble;
    }

    public void setNotificationBubble(boolean notificationBubble) {
        this.notificationBubble = notificationBubble;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNotificationDays() {
        return notificationDays;
    }

    public void setNotificationDays(String notificationDays) {
        this.notificationDays = notificationDays;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getClosedCount() {
        return closedCount;
    }

    public void setClosedCount(int closedCount) {
        this.closedCount = closedCount;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

    public void setAssignedCount(int assignedCount) {
        this.assignedCount = assignedCount;
    }

    public int getMyAssignedCount() {
        return myAssignedCount;
    }

    public void setMyAssignedCount(int myAssignedCount) {
        this.myAssignedCount = myAssignedCount;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        return buffer.toString();
    }

}

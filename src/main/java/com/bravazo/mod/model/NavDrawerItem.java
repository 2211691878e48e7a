/*
 * Holds one entry of a navigation list: a display name, an icon resource id, a counter and many
 * flags and links such as online, subscription, author and conversation id. The constructors each
 * fill a different subset of fields, and every other field keeps its declared default, so callers
 * pick the constructor that matches the entry they build. Two items are equal when they are the
 * same instance, share a positive id or share a non-null conversation id. Only type, id, name and
 * short name survive a trip through a Parcel.
 */
package com.bravazo.mod.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravazo.mod.rest.domain.Author;

public class NavDrawerItem implements Parcelable {
    private int id;
    private String name;
    private int icon;
    private boolean visibleCounter = false;
    private boolean isTypeActive = false;
    private int count = 0;
    private boolean online;
    private int[] subscribers;
    private String shortName;
    private int type;
    private boolean isSubscribed;
    private Author author;
    private int group;
    private long lastRead;
    private int positionInList;
    private boolean staticItem = false;
    private boolean isBravazoBot;
    /**
     * Starts true, unlike the other flags, so items are active until a caller clears this.
     * Unparceled items also come back active, because this field is not written to the Parcel.
     */
    private boolean active = true;
    private boolean moreData = false;
    private int questionType;
    private boolean colorSelected = false;
    private boolean header = false;
    private boolean showAddButton = false;
    private String conversationId;

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    private boolean unsaved;

    public int getQuestionAppId() {
        return questionAppId;
    }

    public void setQuestionAppId(int questionAppId) {
        this.questionAppId = questionAppId;
    }

    private int questionAppId;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private String avatar;

    public NavDrawerItem() {

    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isMoreData() {
        return moreData;
    }

    public void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }

    public boolean isVisibleCounter() {
        return visibleCounter;
    }

    public void setVisibleCounter(boolean visibleCounter) {
        this.visibleCounter = visibleCounter;
    }

    public boolean isTypeActive() {
        return isTypeActive;
    }

    public void setTypeActive(boolean isTypeActive) {
        this.isTypeActive = isTypeActive;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBravazoBot() {
        return isBravazoBot;
    }

    public void setBravazoBot(boolean isBravazoBot) {
        this.isBravazoBot = isBravazoBot;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public NavDrawerItem(String title, int icon) {
        this.name = title;
        this.icon = icon;
    }

    public NavDrawerItem(String name) {
        this.name = name;
    }

    /**
     * Same leading String as the (String, int, boolean) constructor below. A String second
     * argument picks this one and sets conversationId and counter visibility, while an int picks
     * the other and sets id and online.
     */
    public NavDrawerItem(String name, String conversationId, boolean visibleCounter) {
        this.name = name;
        this.conversationId = conversationId;
        this.visibleCounter = visibleCounter;
    }

    public NavDrawerItem(String name, int id, boolean online) {
        this.name = name;
        this.id = id;
        this.online = online;
    }

    public NavDrawerItem(int id, String name, String conversationId, int questionAppId, int type, Author author) {
        this.id = id;
        this.name = name;
        this.conversationId = conversationId;
        this.type = type;
        this.questionAppId = questionAppId;
        this.author = author;
    }

    public NavDrawerItem(int id, String name, int icon, boolean isCounterVisible, int count) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.visibleCounter = isCounterVisible;
        this.count = count;
    }

    /**
     * id stays 0 and conversationId stays null here, so equals can match such an item only by
     * identity. type is set to 0 explicitly, which is also its default.
     */
    public NavDrawerItem(String name, int icon, boolean isCounterVisible, int count, int questionType) {
        this.name = name;
        this.icon = icon;
        this.visibleCounter = isCounterVisible;
        this.count = count;
        this.questionType = questionType;
        this.type = 0;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String title) {
        this.name = title;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Writes the same name field as setName, so the two setters are interchangeable.
     */
    public void setTitle(String title) {
        this.name = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int[] getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(int[] subscribers) {
        this.subscribers = subscribers;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public boolean isColorSelected() {
        return colorSelected;
    }

    public void setColorSelected(boolean colorSelected) {
        this.colorSelected = colorSelected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isShowAddButton() {
        return showAddButton;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public boolean equals(Object o) {
        // Starts from Object.equals, so an instance is always equal to itself even when id is 0
        // and conversationId is null.
        boolean equal = super.equals(o);
        if (o instanceof NavDrawerItem) {
            // The id test needs the other item's id to be positive, so default 0 ids never match.
            // For example, ids 7 and 7 are equal but 0 and 0 are not. Failing that, the items
            // match when this item's conversationId is non-null and equals the other's.
            if ((((NavDrawerItem) o).getId() > 0 && this.getId() == ((NavDrawerItem) o).getId())
                    || (getConversationId() != null && getConversationId().equals(((NavDrawerItem) o).getConversationId()))) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Returns Object's identity hash; id and conversationId are not used.
        return super.hashCode();
    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    public boolean isStaticItem() {
        return staticItem;
    }

    public void setStaticItem(boolean staticItem) {
        this.staticItem = staticItem;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // A null name is appended as the text "null".
        sb.append(this.name);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four fields are written, in this order, and createFromParcel must read them
        // back in exactly the same order. Counter, author, avatar and all flags are not written.
        dest.writeInt(this.type);
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
    }

    public static final Creator<NavDrawerItem> CREATOR = new Creator<NavDrawerItem>() {
        public NavDrawerItem createFromParcel(Parcel source) {
            // Built with the no-argument constructor, so every field that was not read takes its
            // declared default, e.g. active true, count 0 and author null.
            NavDrawerItem item = new NavDrawerItem();
            item.type = source.readInt();
            item.id = source.readInt();
            item.name = source.readString();
            item.shortName = source.readString();
            return item;
        }

        public NavDrawerItem[] newArray(int size) {
            return new NavDrawerItem[size];
        }
    };
}

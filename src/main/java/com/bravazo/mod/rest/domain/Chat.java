/*
 * An ORMLite-mapped chat post whose key is the server's post id (id = true), so each post id has
 * at most one row. Only id, app, conversation, content, type and the two timestamps are columns,
 * so a post read back from the database comes without author, assignees or attachments until they
 * are set again. Constructors cover an empty post, a conversation placeholder, a draft holding app
 * and author, and a locally composed post.
 */
package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents a Chat post of a channel, direct message or question conversation.
 *
 */

@DatabaseTable(tableName = "chat")
public class Chat {

    /**
     * No constructor sets id and there is no setter, so every post built here keeps key 0 unless
     * its fields are filled by something else.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int appId;

    /**
     * The question's conversation id, "app<appId>" for channel posts, "" for direct messages.
     */
    @DatabaseField
    private String conversationId;

    @DatabaseField
    private String content;

    @DatabaseField
    private String type;

    @DatabaseField
    private long dateCreated;

    @DatabaseField
    private long lastUpdated;

    /**
     * The author and the arrays are not stored.
     */
    private Moderator author;

    private Assignee[] assignees;

    private AttachmentPost[] attachments;

    public Chat() {
    }

    public Chat(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Content, conversationId and dateCreated stay null or 0 here, so they must be set through the
     * setters or the other constructor.
     */
    public Chat(int appId, Moderator author) {
        this.appId = appId;
        this.author = author;
    }

    /**
     * The flag marks a post made locally; nothing reads it.
     */
    public Chat(int appId, String content, long dateCreated, Moderator author, boolean local) {
        this.appId = appId;
        this.content = content;
        this.dateCreated = dateCreated;
        this.author = author;
    }

    public int getId() {
        return id;
    }

    public int getAppId() {
        return appId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Moderator getAuthor() {
        return author;
    }

    public void setAuthor(Moderator author) {
        this.author = author;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Assignee[] getAssignees() {
        return assignees;
    }

    public void setAssignees(Assignee[] assignees) {
        this.assignees = assignees;
    }

    public AttachmentPost[] getAttachments() {
        return attachments;
    }

    public void setAttachments(AttachmentPost[] attachments) {
        this.attachments = attachments;
    }

}

package com.bravazo.mod.rest.domain;

/**
 * Class represents a PusherEvent, the data of a channel event.
 *
 */

public class PusherEvent {

    /**
     * The question's id for events about a question conversation, else the post's id.
     */
    private int id;

    /**
     * Post type: C, A, Q, N, F or S.
     */
    private String type;

    private int status;

    private int appId;

    private String conversationId;

    private String content;

    private Author author;

    private AttachmentPost[] attachments;

    private Assignee[] assignees;

    private int count;

    private int[] subscribers;

    /**
     * The app's name.
     */
    private String name;

    private String verb;

    private long dateCreated;

    /**
     * Set by the app, not sent.
     */
    private int childType;

    public PusherEvent() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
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

    public Author getAuthor() {
        return author;
    }

    public AttachmentPost[] getAttachments() {
        return attachments;
    }

    public Assignee[] getAssignees() {
        return assignees;
    }

    public int getCount() {
        return count;
    }

    public int[] getSubscribers() {
        return subscribers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVerb() {
        return verb;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getChildType() {
        return childType;
    }

    public void setChildType(int childType) {
        this.childType = childType;
    }

}

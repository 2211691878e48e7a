/*
 * A read-only value object for one question in a list: every field has a getter and none a setter,
 * and the only constructor is empty. Its values can therefore come only from code that writes the
 * private fields directly, such as a JSON binder.
 */
package com.bravazo.mod.rest.domain;

/**
 * Class represents a Question of a question list.
 *
 */

public class Question {

    private int id;

    private int appId;

    private String conversationId;

    private String content;

    private Author author;

    private Assignee[] assignees;

    /**
     * The per-app number shown as "Q<count>".
     */
    private int count;

    /**
     * 10 pending, 20 open, 40 in progress, 30 closed.
     */
    private int status;

    /**
     * Defaults to false, so a question whose data omits this flag counts as unread.
     */
    private boolean read;

    private long lastUpdated;

    /**
     * "internal" or "url".
     */
    private String scope;

    private String provider;

    private String phone;

    private boolean privatePost;

    public Question() {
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

    public Author getAuthor() {
        return author;
    }

    public Assignee[] getAssignees() {
        return assignees;
    }

    public int getCount() {
        return count;
    }

    /**
     * The codes do not follow the lifecycle in numeric order (closed is 30, in progress is 40), so
     * compare them for equality, never by size.
     */
    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getScope() {
        return scope;
    }

    public String getProvider() {
        return provider;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPrivatePost() {
        return privatePost;
    }

}

/*
 * A plain FAQ entry with no database mapping, carrying question, answer, scope, visibility, tags
 * and attachments. The five-argument constructor fills only question, answer, scope, community and
 * internal; url and tags have setters, while count, author, timestamps and attachments have
 * getters only.
 */
package com.bravazo.mod.rest.domain;

/**
 * Class represents a Faq of the community.
 *
 */

public class Faq {

    private int count;

    private String question;

    private String answer;

    /**
     * "community" or "url".
     */
    private String scope;

    private String url;

    private boolean internal;

    /**
     * Left null when never set, so a caller reading getTags must allow for null, not only for an
     * empty array.
     */
    private String[] tags;

    private int accountId;

    private int communityId;

    private long dateCreated;

    private long lastUpdated;

    private AttachmentPost[] attachments;

    public Faq() {
    }

    /**
     * Fields not passed here keep their defaults: 0 for count, accountId and the timestamps, null
     * for url, tags and attachments.
     */
    public Faq(String question, String answer, String scope, int communityId, boolean internal) {
        this.question = question;
        this.answer = answer;
        this.scope = scope;
        this.communityId = communityId;
        this.internal = internal;
    }

    public int getCount() {
        return count;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public String getScope() {
        return scope;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isInternal() {
        return internal;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public int getAccountId() {
        return accountId;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public AttachmentPost[] getAttachments() {
        return attachments;
    }

}

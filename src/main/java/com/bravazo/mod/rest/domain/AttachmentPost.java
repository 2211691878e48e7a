package com.bravazo.mod.rest.domain;

/**
 * Class represents an AttachmentPost of a post: photo, file, video, tweet, link, post, faq,
 * account or error.
 *
 */

public class AttachmentPost {

    private String type;

    private String src;

    private String title;

    /**
     * The text the attachment stands for in the content, e.g. "$$..." for a post.
     */
    private String pattern;

    private String html;

    private String question;

    private String answer;

    private int count;

    public AttachmentPost() {
    }

    public String getType() {
        return type;
    }

    public String getSrc() {
        return src;
    }

    public String getTitle() {
        return title;
    }

    public String getPattern() {
        return pattern;
    }

    public String getHtml() {
        return html;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public int getCount() {
        return count;
    }

}

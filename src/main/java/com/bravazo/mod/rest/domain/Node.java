package com.bravazo.mod.rest.domain;

/**
 * Class represents a Node, one row of the notification settings list.
 *
 */

public class Node {

    private String key;

    private String value;

    /**
     * 0 is sound, 1 is vibrate; other values are plain rows.
     */
    private int tag;

    /**
     * The flag tells a setting row from a plain one; the list reads the tag instead.
     */
    public Node(String key, String value, boolean setting, int tag) {
        this.key = key;
        this.value = value;
        this.tag = tag;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getTag() {
        return tag;
    }

}

package com.bravazo.mod.rest.domain;

/**
 * Class represents the UserPresence info of a presence channel member.
 *
 */

public class UserPresence {

    private int user_id;

    public UserPresence() {
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

}

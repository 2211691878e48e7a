/*
 * A parcelable id-and-type pair naming whom a question is assigned to, so assignees can be put in
 * intents or bundles. CREATOR rebuilds single instances through the parcel constructor and builds
 * empty arrays of a given size.
 */
package com.bravazo.mod.rest.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class represents an Assignee of a question: an account or an app.
 *
 */

public class Assignee implements Parcelable {

    private int id;

    /**
     * "account" or "app".
     */
    private String type;

    public Assignee() {
    }

    public Assignee(int id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Reads id before type, the same order writeToParcel writes them; changing one order without
     * the other misreads both fields.
     */
    protected Assignee(Parcel in) {
        id = in.readInt();
        type = in.readString();
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
    }

    public static final Creator<Assignee> CREATOR = new Creator<Assignee>() {
        @Override
        public Assignee createFromParcel(Parcel in) {
            return new Assignee(in);
        }

        @Override
        public Assignee[] newArray(int size) {
            return new Assignee[size];
        }
    };

}

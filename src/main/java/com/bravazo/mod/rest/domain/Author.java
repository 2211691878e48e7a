/*
 * Holds an author record that ORMLite maps to the "author" table, with a generated localId as row
 * key next to the id set by callers. Most columns are read and written through their getters and
 * setters, while photo has no column and lives only on the in-memory object. Equality and hashing
 * rest on email alone, so two authors with different ids but the same email count as one.
 */
package com.bravazo.mod.rest.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class represents the Author.
 *
 */

@DatabaseTable(tableName = "author")
public class Author {

    /**
     * ORMLite fills this key on insert, so a new Author has 0 here until it is stored.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    /**
     * useGetSet makes ORMLite go through getId and setId rather than the field, so these columns
     * depend on the accessor names staying as they are.
     */
    @DatabaseField(useGetSet = true)
    private int id;

    @DatabaseField(useGetSet = true)
    private String hashtag;

    @DatabaseField(useGetSet = true)
    private String alias;

    @DatabaseField(useGetSet = true)
    private String email;

    @DatabaseField(useGetSet = true)
    private String avatar;

    @DatabaseField(useGetSet = true)
    private String ip;

    @DatabaseField(useGetSet = true)
    private String bio;

    /**
     * No DatabaseField annotation, so photo is never stored and is null on any Author read back
     * from the table until setPhoto is called.
     */
    private String photo;

    public Author() {
    }

    public Author(int id){
        this.id = id;
    }

    public Author(int id, String communityName){
        this.id = id;
    }

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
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

    @Override
    public boolean equals(Object o) {
        // Any argument that is not an Author, including null, gives false.
        if (o instanceof Author) {
            Author temp = (Author) o;
            // Only email is compared; id, alias and the other fields play no part.
            if (email.equals(temp.getEmail())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: authors with the same email hash alike.
        return email != null ? email.hashCode() : 0;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
	public String toString() {
		// Builds alias, then ", author: " and the id, e.g. alias "ana" and id 7 give "ana, author:
		// 7", and a null alias shows as "null".
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.alias);
        buffer.append(", author: "+this.id);
		return buffer.toString();
	}

}

package com.jalronor.ultimatevideoloader.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A stored download: the post's id, the link the user entered, its picture and source URLs, its
 * name, the transfer status and, once finished, the saved file's path.
 */
public class Video extends RealmObject {
    private String id;
    private String link;
    private String picture;
    private String source;
    private String name;
    private String status;
    private String path;
    private Date created_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }
}

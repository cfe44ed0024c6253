/*
 * Holds a page name, an icon URL and three integer icon settings from one JSON object; setAll
 * replaces every field.
 */
package net.daldanor.sdk.entity;

import org.json.JSONObject;

/**
 * A page and its floating icon, from the page API.
 */
public class PageInfo {
    private String page;
    private String fiurl;
    private int fiw;
    private int fih;
    private int fipos;

    public void setAll(JSONObject json) {
        // optString yields "" for an absent key, so page and fiurl are never null after setAll,
        // while missing ints become 0.
        page = json.optString("page");
        fiurl = json.optString("fiurl");
        fiw = json.optInt("fiw");
        fih = json.optInt("fih");
        fipos = json.optInt("fipos");
    }

    public String getPage() {
        return page;
    }

    public String getFiurl() {
        return fiurl;
    }

    public int getFiw() {
        return fiw;
    }

    public int getFih() {
        return fih;
    }

    public int getFipos() {
        return fipos;
    }
}

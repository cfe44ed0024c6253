/*
 * Holds twelve string fields of one scene taken from a single JSON object; setAll fills all of
 * them together and each getter returns its field exactly as it was read, with no checking or
 * parsing.
 */
package net.daldanor.sdk.entity;

import org.json.JSONObject;

/**
 * A scene's recommend page, from the scene-info API.
 */
public class SceneInfo {
    private String scene;
    private String rp;
    private String creative;
    private String site;
    private String hcontents;
    private String vcontents;
    private String scontents;
    private String review;
    private String rcontents;
    private String expire;
    private String visited;
    private String video;

    /**
     * Before setAll every field is null; afterwards an absent key gives "", and a value that is
     * not a string is kept as its text, so a number 5 is stored as "5".
     */
    public void setAll(JSONObject json) {
        scene = json.optString("scene");
        rp = json.optString("rp");
        creative = json.optString("creative");
        site = json.optString("site");
        hcontents = json.optString("hcontents");
        vcontents = json.optString("vcontents");
        scontents = json.optString("scontents");
        review = json.optString("review");
        rcontents = json.optString("rcontents");
        expire = json.optString("expire");
        visited = json.optString("visited");
        video = json.optString("video");
    }

    public String getScene() {
        return scene;
    }

    public String getRp() {
        return rp;
    }

    public String getCreative() {
        return creative;
    }

    public String getSite() {
        return site;
    }

    public String getHcontents() {
        return hcontents;
    }

    public String getVcontents() {
        return vcontents;
    }

    public String getScontents() {
        return scontents;
    }

    public String getReview() {
        return review;
    }

    public String getRcontents() {
        return rcontents;
    }

    public String getExpire() {
        return expire;
    }

    public String getVisited() {
        return visited;
    }

    public String getVideo() {
        return video;
    }
}

/*
 * Holds five integer settings read from one JSON object of the init API; setAll overwrites all
 * five at once and the getters just return them.
 */
package net.daldanor.sdk.entity;

import org.json.JSONObject;

/**
 * Settings from the init API.
 */
public class InitInfo {
    private int debug;
    private int adav;
    private int oscompver;
    private int black;
    private int slttype;

    public void setAll(JSONObject json) {
        // optInt gives 0 for a missing key or a value that cannot be read as a number, so each
        // setting defaults to 0.
        debug = json.optInt("debug");
        adav = json.optInt("adav");
        oscompver = json.optInt("oscompver");
        black = json.optInt("black");
        slttype = json.optInt("slttype");
    }

    public int getDebug() {
        return debug;
    }

    public int getAdav() {
        return adav;
    }

    public int getOScompver() {
        return oscompver;
    }

    public int getBlack() {
        return black;
    }

    public int getSlttype() {
        return slttype;
    }
}

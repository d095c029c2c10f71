/*
 * Wraps one subproduct's JSON and reads its fields with fallback defaults. getDownloads builds
 * DownloadProduct objects from the "downloads" array and hands each one the gamekey that
 * Order.getSubproducts set on this object. anyDownloadFlagged is true as soon as one download
 * reports isAndroid, and false when none does or the array is missing or malformed.
 */
package com.alralor.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SubProduct extends SafeJsonObject {
    /**
     * Set by Order.getSubproducts after construction; it stays null for a SubProduct built any
     * other way.
     */
    public String gamekey;

    public SubProduct(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getHumanName() {
        return getStringOrDefault("human_name", "no human name");
    }

    public String getIcon() {
        return getStringOrDefault("icon", "");
    }

    public String getMachineName() {
        return getStringOrDefault("machine_name", "");
    }

    public boolean anyDownloadFlagged() {
        try {
            for (DownloadProduct download : getDownloads()) {
                if (download.isAndroid()) return true;
            }
        } catch (JSONException e) {}
        return false;
    }

    public ArrayList<DownloadProduct> getDownloads() throws JSONException {
        ArrayList<DownloadProduct> ret = new ArrayList<DownloadProduct>();
        JSONArray downloads = getJSONArray("downloads");
        for(int i = 0; i < downloads.length(); i++) {
            DownloadProduct dl = new DownloadProduct(downloads.getJSONObject(i));
            dl.gamekey = gamekey;
            ret.add(dl);
        }
        return ret;
    }
}

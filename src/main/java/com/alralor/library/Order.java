/*
 * Wraps one order's JSON through SafeJsonObject. getSubproducts turns the "subproducts" array into
 * SubProduct objects and copies the order's gamekey into each one, and SubProduct passes it on to
 * its downloads. findDownloadUrl walks that tree, subproduct by subproduct and download by
 * download, to find a download by machine name.
 */
package com.alralor.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends SafeJsonObject {
    public Order(JSONObject json) throws JSONException {
        super(json);
    }

    public String getCreated() throws JSONException {
        return getString("created");
    }

    /** This will return null if there is no matching download. */
    public String findDownloadUrl(String downloadMachineName, int whichDownload) throws HumbleApi.ApiException {
        try {
            for (SubProduct product : getSubproducts()) {
                for (DownloadProduct download : product.getDownloads()) {
                    if (download.getMachineName().equals(downloadMachineName)) {
                        return download.getWebUrl(whichDownload);
                    }
                }
            }
        } catch (JSONException e) {
            throw new HumbleApi.ApiException(e.getMessage());
        }
        return null;
    }

    public String getGamekey() throws JSONException {
        return getString("gamekey");
    }

    public ArrayList<SubProduct> getSubproducts() throws JSONException {
        JSONArray subprods = getJSONArray("subproducts");
        ArrayList<SubProduct> ret = new ArrayList<SubProduct>();
        for(int i = 0; i < subprods.length(); i++) {
            // Each element is read back as a JSON string and parsed again by SubProduct's String
            // constructor; the gamekey is looked up once per element, and a missing gamekey
            // throws.
            SubProduct subp = new SubProduct(subprods.getString(i));
            subp.gamekey = getGamekey();
            ret.add(subp);
        }
        return ret;
    }
}

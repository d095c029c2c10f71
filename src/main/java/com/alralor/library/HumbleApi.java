/*
 * Client for the store's JSON endpoints. Every request builds a fresh HTTP context holding the
 * stored session cookie, fetches text through HttpHelper and parses it. A login_required error
 * becomes LoggedOutException, and for list endpoints a sign-in page does too; network and parse
 * failures become ApiException. syncOrders lists the user's orders and stores each one through
 * saveOrder into ClaimedEntitiesDatabase. Form posts such as claimKeys and checkForUpdates return
 * false instead of throwing. The base address is read from HBApplication.preferences.getStoreUrl
 * on each call.
 */
package com.alralor.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alralor.library.ui.HttpHelper;

public class HumbleApi {
    final Context context;

    public HumbleApi(Context context) {
        this.context = context;
    }

    static class ApiException extends Exception {
        public ApiException(String msg) {
            super(msg);
        }
        public ApiException(String endpoint, String result) {
            // The message takes the form "[endpoint] result: text", e.g. "[.../api/v1/user/order]
            // result: network error".
            super("[" + endpoint + "] result: " + result);
        }

        /**
         * Opens the error screen with the failed request as its data.
         */
        void showError(Activity context) {
            // The whole exception message is parsed as the Intent's data Uri, so
            // NoConnectionActivity receives the endpoint and result text.
            context.startActivity(new Intent(context, NoConnectionActivity.class).setData(Uri.parse(getMessage())));
        }
    }

    static class LoggedOutException extends Exception {}

    /**
     * Three outcomes: a body that is not a JSON object throws ApiException carrying the raw body;
     * an object whose error_id is login_required throws LoggedOutException; any other object, even
     * one with a different error_id, is returned unchanged.
     */
    private static JSONObject fetchObject(String endpoint, BasicHttpContext context) throws ApiException, LoggedOutException {
        String result = fetchText(endpoint, context);
        JSONObject obj;
        try {
            obj = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(endpoint, result);
        }
        try {
            if(obj.has("error_id") && obj.getString("error_id").equals("login_required")) {
                throw new LoggedOutException();
            }
        } catch (JSONException e) {
            // A failure reading error_id is only logged, and the object is still returned.
            Log.d("AlraLorActivity", result);
            e.printStackTrace();
        }
        return obj;
    }

    private static String fetchText(String endpoint, BasicHttpContext context) throws ApiException {
        try {
            // Asks for application/json; any IOException becomes ApiException with result "network
            // error".
            return HttpHelper.getWithContentType(endpoint, context, "application/json");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(endpoint, "network error");
        }
    }

    private static String apiUrl(String path) {
        // Example: apiUrl("/order") gives the store address followed by "/api/v1/order".
        return HBApplication.preferences.getStoreUrl() + "/api/v1" + path;
    }

    /**
     * Each call builds a new context whose cookie store holds just the session cookie from
     * SessionCookies. Constructing SessionCookies here also sets its static prefs the first time.
     */
    private BasicHttpContext newSessionContext() {
        BasicHttpContext context = new BasicHttpContext();

        CookieStore cookieStore = new BasicCookieStore();
        SessionCookies sessionCookies = new SessionCookies(this.context);
        Cookie sessionCookie = sessionCookies.buildSessionCookie();
        cookieStore.addCookie(sessionCookie);
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        return context;
    }

    private JSONArray getArray(String endpoint) throws ApiException, LoggedOutException {
        return fetchArray(endpoint, newSessionContext());
    }

    private JSONObject getObject(String endpoint) throws ApiException, LoggedOutException {
        return fetchObject(endpoint, newSessionContext());
    }

    /**
     * Traced cases: a JSON array is returned; an object with error_id login_required throws
     * LoggedOutException; any other object throws ApiException("weird case"); non-JSON text
     * containing the sign-in page title throws LoggedOutException; any other non-JSON text throws
     * ApiException with the body as its message.
     */
    private JSONArray fetchArray(String endpoint, BasicHttpContext context) throws ApiException, LoggedOutException {
        String result = fetchText(endpoint, context);
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            // the response may be an error object instead of an array
            try {
                JSONObject possibleLoggedOut = new JSONObject(result);
                if(possibleLoggedOut.has("error_id") && possibleLoggedOut.getString("error_id").equals("login_required")) {
                    // This LoggedOutException is not a JSONException, so it passes the inner catch
                    // and leaves the method.
                    throw new LoggedOutException();
                }
            } catch (JSONException ex) {
                // This wasn't even json, so it was probably our login page
                if(result.indexOf("Humble Bundle - Sign In") > -1) {
                    throw new LoggedOutException();
                }
                throw new ApiException(result);
            }
            // Reached only when the body parsed as an object without login_required.
            throw new ApiException("weird case");
        }
    }

    public static byte[] downloadBytes(String url) {
        try {
            // Failures return null instead of throwing, so callers must check for null.
            return HttpHelper.downloadBytes(url, 100000);
        } catch (IOException e) {
            Log.d("AlraLorActivity", "IOException trying to fetch " + url);
            e.printStackTrace();
            return null;
        }
    }

    public Order getOrder(String gamekey) throws ApiException, LoggedOutException {
        JSONObject obj = getObject(apiUrl("/order") + "/" + gamekey);
        try {
            // A JSONException from the Order constructor yields null rather than an exception.
            return new Order(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONArray getOrders() throws ApiException, LoggedOutException {
        return getArray(apiUrl("/user/order"));
    }

    /**
     * Each key is sent as its own repeated "claimkey" form field. The result is the response's
     * "ok" flag, and false when the post fails, the body is not JSON, or "ok" is missing.
     */
    public boolean claimKeys(ArrayList<String> claimKeys) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String claimKey : claimKeys) {
            params.add(new BasicNameValuePair("claimkey", claimKey));
        }
        String claimKeyUrl = HBApplication.preferences.getStoreUrl() + "/bundle/claim?ajax=true";
        JSONObject result = postForm(claimKeyUrl, params);
        if (result == null) {
            return false;
        }
        try {
            return result.getBoolean("ok");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* downloads the order list and saves each order to the database */
    public synchronized void syncOrders() throws ApiException, LoggedOutException {
        // Works through a second HumbleApi on the same context; synchronized locks only this
        // instance, so two instances can still sync at the same time.
        HumbleApi api = new HumbleApi(context);
        JSONArray orders = api.getOrders();
        int len = orders.length();
        // An order with no gamekey, or whose fetch throws ApiException, is logged and skipped;
        // LoggedOutException stops the loop and propagates to the caller.
        for(int i = 0; i < len; i++) {
            try {
                JSONObject orderObj = orders.getJSONObject(i);
                api.saveOrder(orderObj.getString("gamekey"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
        // Set only after the loop runs to its end without a LoggedOutException.
        HBApplication.preferences.putBoolean("before_first_fetch", false);
    }

    /**
     * Returns the server's forceappupdate flag for the given version string; a failed post, a
     * non-JSON body or a missing flag all give false.
     */
    public boolean checkForUpdates(String version) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("humble_app_version", version));
        try {
            String url = HBApplication.preferences.getStoreUrl() + "/androidapp/v2/check_for_updates";
            JSONObject updates = postForm(url, nvps);
            if(updates == null) {
                return false;
            }
            return updates.getBoolean("forceappupdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public class UnclaimedOrder {

        public final String gamekey;
        public final String productName;

        public UnclaimedOrder(String gamekey, String productName) {
            this.gamekey = gamekey;
            this.productName = productName;
        }

    }

    public ArrayList<UnclaimedOrder> getUnclaimedOrders() throws ApiException, LoggedOutException {
        ArrayList<UnclaimedOrder> unclaimedOrders = new ArrayList<UnclaimedOrder>();
        String url = HBApplication.preferences.getStoreUrl() + "/user/unclaimed_orders?ajax=true";
        JSONArray result = getArray(url);
        if (result == null) {
            return unclaimedOrders;
        }
        for (int i = 0; i < result.length(); i++) {
            try {
                JSONObject order = result.getJSONObject(i);
                // Entries lacking gamekey or _product_human_name are skipped; the rest keep server
                // order.
                unclaimedOrders.add(new UnclaimedOrder(order.getString("gamekey"), order.getString("_product_human_name")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return unclaimedOrders;
    }

    private JSONObject postForm(String endpoint, List<NameValuePair> nvps) {
        return postFormWithContext(endpoint, nvps, newSessionContext());
    }

    /**
     * Returns null on an IOException or a non-JSON body; the logged result is still null when the
     * post itself failed.
     */
    private JSONObject postFormWithContext(String endpoint, List<NameValuePair> nvps, BasicHttpContext context) {
        String result = null;
        try {
            result = HttpHelper.postForm(endpoint, nvps, context, "application/x-www-form-urlencoded");
            return new JSONObject(result);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("AlraLorActivity", " AlraLorAPI IOException FAILED, (" + endpoint + ")result was: " + result);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("AlraLorActivity", "  AlraLorAPI JSONException FAILED, (" + endpoint + ") result was: " + result);
        }
        return null;
    }

    public void saveOrder(String gameKey) throws ApiException, LoggedOutException {
        // Checks sign-in before any network or database work, so a signed-out user gets
        // LoggedOutException at once.
        if (!HBApplication.accountPrefs.isSignedIn()) {
            throw new LoggedOutException();
        }
        String apiUrl = apiUrl("/order");
        ClaimedEntitiesDatabase database = new ClaimedEntitiesDatabase(context);
        SQLiteDatabase db = database.getWritableDatabase();
        JSONObject orderObj = getObject(apiUrl + "/" + gameKey);
        try {
            // A body that does not parse as an Order is logged, and nothing is saved for that key.
            database.saveClaimedOrder(new Order(orderObj), db);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps the webview's cookie header and the _simpleauth_sess value taken from it in AppPrefs, and
 * rebuilds that value as a client cookie for the store host. prefs is static: the first
 * constructed instance creates it, and every later instance and ZipHelper share it. Sign-in status
 * only means that a non-empty session_cookie is stored. logout clears both cookie values, sets
 * before_first_fetch and recreates the claimed-entities database.
 */
package com.alralor.library;

import android.content.Context;
import android.net.Uri;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SessionCookies {

    Context context;
    public static AppPrefs prefs;

    public SessionCookies(Context context) {
        this.context = context;
        if (prefs == null) {
            prefs = new AppPrefs(this.context);
        }
    }

    /**
     * Example: "a=1; _simpleauth_sess=xyz==" splits at ";" into "a=1" and "
     * _simpleauth_sess=xyz=="; the trimmed name matches, and "xyz==" is returned with its value
     * untrimmed. If no part matches, or the input is null, the result is null.
     */
    private String parseSessionId(String wvCookies) {
        if (wvCookies == null) {
            return null;
        }
        String[] cookies = wvCookies.split(";");
        for (String cookie : cookies) {
            // Split at the first "=" only, so a value containing "=" or an empty value stays whole;
            // a name with no "=" throws out of bounds.
            String[] nameAndValue = cookie.split("=", 2);
            if (nameAndValue[0].trim().equals("_simpleauth_sess")) {
                return nameAndValue[1];
            }
        }
        return null;
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void saveWebviewCookies(String cookieString) {
        prefs.putString("webview_cookies", cookieString);
        String sessionCookie = parseSessionId(cookieString);
        prefs.putString("session_cookie", sessionCookie);
    }

    public Cookie buildSessionCookie() {
        String cookieString = prefs.getString("webview_cookies", "");
        String host = Uri.parse(prefs.getStoreUrl()).getHost();
        // The parse in the default argument runs on every call, but its result is used only when
        // no session_cookie is stored.
        String cookieValue = prefs.getString("session_cookie", parseSessionId(cookieString));
        BasicClientCookie simpleauth = new BasicClientCookie("_simpleauth_sess", cookieValue);
        simpleauth.setPath("/");
        // The domain is the host part of the store address, so the cookie follows whatever
        // getStoreUrl returns.
        simpleauth.setDomain(host);
        return simpleauth;
    }

    public boolean hasSessionCookie() {
        return !prefs.getString("session_cookie", "").equals("");
    }

    public Boolean isSignedIn() {
        return hasSessionCookie();
    }

    public void logout() {
        prefs.remove("webview_cookies");
        prefs.remove("session_cookie");
        prefs.putBoolean("before_first_fetch", true);
        new ClaimedEntitiesDatabase(context).recreateDatabase();
    }
}

/*
 * Reads one claimed product from its JSON record: platform checks, version and per-download
 * details from the download_struct array, where whichDownload picks one entry. Missing keys give a
 * default (empty string, 0, false or an empty array) instead of throwing. getWebUrl is the
 * exception and lets JSONException reach its caller.
 */
package com.alralor.library;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProduct extends SafeJsonObject {
	public String gamekey;
	public String subproductMachineName;
	public long runningDownloadId;
	public DownloadProduct(JSONObject json) throws JSONException {
		super(json);
	}

	public DownloadProduct(String jsonString) throws JSONException {
		super(jsonString);
	}

    public String getFileName(int whichDownload) {
        try {
            // The file name is the last segment of the entry's web URL, so .../files/game_v2.apk
            // gives game_v2.apk. A missing entry or URL falls back to unknown.apk.
            return Uri.parse(getWebUrl(whichDownload)).getLastPathSegment();
        } catch (JSONException e) {
            e.printStackTrace();
            return "unknown.apk";
        }
    }
	
	public JSONArray getDownloadStruct()
	{
		try
		{
			return getJSONArray("download_struct");
		}
		catch (JSONException ex)
		{
			return new JSONArray();
		}
	}

	public String getDownloadIdentifier() {
		return getStringOrDefault("download_identifier", "");
	}

    public String getDownloadName(int whichDownload) {
        try {
            // Strips the word Download and one optional whitespace after it, so Download APK
            // becomes APK.
            return getJSONArray("download_struct")
                    .getJSONObject(whichDownload).getString("name").replaceAll("Download\\s?","");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

	public String getMachineName() {
		return getStringOrDefault("machine_name", "");
	}

    public String getWebUrl(int whichDownload) throws JSONException {
        return getJSONArray("download_struct")
            .getJSONObject(whichDownload).getJSONObject("url").getString("web");
    }
	
	public String getPlatform()
	{
		return optString("platform", "");
	}

	public int getVersionNumber() {
		// A missing key yields the string 0; a non-numeric string makes Integer.valueOf throw
		// NumberFormatException.
		String str = getStringOrDefault("download_version_number", "0");
		if (str == "null") {
			str = "0";
		}
		return Integer.valueOf(str);
	}

	public boolean isAndroid() {
		try {
			return getString("platform").equals("android");
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean isAudio() {
		try {
			return getString("platform").equals("audio");
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean isEbook()
	{
		try {
			return getString("platform").equals("ebook");
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean hasTablet()
	{
		boolean hasTablet = false;
		try {
			// Only the presence of a tablet key counts; its value is never read.
			hasTablet = (getJSONObject("options_dict").has("tablet"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hasTablet;
	}
	
	public int getDownloadCount()
	{
		try {
			return getJSONArray("download_struct").length();
		} catch (JSONException e) {
			return 0;
		}
	}
}

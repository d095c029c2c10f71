/*
 * A JSONObject whose getStringOrDefault prints the stack trace and returns a default when a key is
 * missing. The JSONObject constructor copies by serialising and reparsing the given object.
 */
package com.alralor.library;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {
	protected String getStringOrDefault(String key, String defaultVal) {
		try {
			return getString(key);
		} catch (JSONException ex) {
            ex.printStackTrace();
			return defaultVal;
		}
	}

	public SafeJsonObject(String object) throws JSONException
	{
		super(object);
	}

	public SafeJsonObject(JSONObject object) throws JSONException
	{
		super(object.toString());
	}
}

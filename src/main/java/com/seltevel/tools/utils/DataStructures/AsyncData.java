package com.seltevel.tools.utils.DataStructures;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one of SharedPrefsManager's async calls: the action, the key and, for "get", the
 * value.
 */
public class AsyncData
{
    private final String action;
    private final String key;
    private final String value;

    public AsyncData(String action, String key)
    {
        this(action, key, null);
    }

    public AsyncData(String action, String key, String value)
    {
        this.action = action;
        this.key = key;
        this.value = value;
    }

    public String getJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("action", action);
            json.put("key", key);
            // A null value leaves the field out.
            json.put("value", value);
        } catch (JSONException ignored)
        {
        }
        return json.toString();
    }
}

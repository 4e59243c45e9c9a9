/*
 * Builds a fixed preset description from a JSON object and keeps the object itself in json. name
 * and desc are required, and a missing one makes the constructor throw JSONException. The other
 * fields fall back to defaults when absent.
 */
package com.zenravan.heat;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetInfo {
    public final String user;
    public final int presetId;
    public final String name;
    public final String description;

    public final float rating;
    public final Boolean ownVote;
    public final Boolean favorite;
    public final JSONObject json;
    public final String paramsString;
    public final int paramsVersion;
    public final Boolean hasFile;

    public PresetInfo(JSONObject obj) throws JSONException {
        json = obj;
        user = obj.has("user") ? obj.getString("user") : "<unknown>";
        presetId = obj.has("presetID") ? obj.getInt("presetID") : 0;
        name = obj.getString("name");
        description = obj.getString("desc");
        rating = obj.has("rating") ? (float) obj.getDouble("rating") : 0.0f;
        // Integer flags: any nonzero value counts as true.
        ownVote = obj.has("ownVote") ? (obj.getInt("ownVote") != 0) : false;
        favorite = obj.has("favpreset") ? (obj.getInt("favpreset") != 0) : false;
        // Only whether a filename key is present matters, not its value.
        hasFile = obj.has("filename");

        if(obj.has("params")) {
            // When params is present, paramsVersion must be present too, or the constructor
            // throws.
            paramsVersion = obj.getInt("paramsVersion");
            JSONObject p = obj.getJSONObject("params");
            Iterator e = p.keys();
            StringBuilder sb = new StringBuilder();
            boolean isNotFirst = false;
            while(e.hasNext()) {
                String k = (String)e.next();
                double v = p.getDouble(k);
                if(!isNotFirst) {
                    isNotFirst = true;
                } else {
                    sb.append(';');
                }
                // Example: {"a":0.5,"b":1} becomes "a,0.5;b,1.0" in the order keys() yields them;
                // the separator goes before every pair except the first.
                sb.append(k).append(',').append(v);
            }
            paramsString = sb.toString();
        } else {
            paramsString = null;
            paramsVersion = 0;
        }
    }
}

/*
 * Wraps a string map as a JSON object.
 */
package com.evrovan.qudu.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {

    /**
     * The map as a JSON object; its toString() is the JSON text.
     */
    public static JSONObject toJson(Map<String, String> map) {
        // Each value becomes a JSON string, so numbers in the map come out quoted.
        return new JSONObject(map);
    }
}

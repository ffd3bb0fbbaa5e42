/*
 * Unchecked exception for JSON errors, built from a message or by wrapping an org.json
 * JSONException.
 */
package com.taltevel.common.json;

import org.json.JSONException;

/**
 * json相关异常类
 */
public class JsonException extends RuntimeException {
    
    public JsonException(String info) {
        super(info);
    }
    
    public JsonException(JSONException cause) {
        super(cause);
    }
    
}

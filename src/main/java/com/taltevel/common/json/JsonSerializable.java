/*
 * Contract for objects that turn themselves into a JSONObject, with a nested generic interface for
 * the reverse step.
 */
package com.taltevel.common.json;

import org.json.JSONObject;

/**
 * json对象序列化接口
 */
public interface JsonSerializable {
    
    /**
     * json对象反序列化接口
     */
    public interface JsonDeserializer<T> {
        T fromJson(JSONObject json);
    }
    
    JSONObject toJson();
    
}

/*
 * Converts objects to and from JSON text through fastjson's static JSON methods.
 */
package com.evledex.dzfs.common;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

/**
 * JSON mapping through getters and setters (fastjson).
 */
public class JsonUtil {

    public static String Java2Json(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * An empty text gives null.
     */
    public static <T> T Json2Java(String json, Type type) {
        // Taking a Type instead of a Class lets callers pass parameterized types, such as the one
        // AbsDataCallback reads.
        return JSON.parseObject(json, type);
    }
}

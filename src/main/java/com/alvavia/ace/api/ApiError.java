package com.alvavia.ace.api;

import java.io.Serializable;
import java.util.Map;

/**
 * An error as the API returns it: its code and parameters.
 */
public record ApiError(String code, Map<String, Serializable> parameters) {

    public ApiError(String code) {
        this(code, Map.of());
    }

    public ApiError(String code, String key, Serializable value) {
        this(code, Map.of(key, value));
    }
}

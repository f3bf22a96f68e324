package com.alvavia.net.api.error;

import java.io.Serializable;
import java.util.Map;

/**
 * An error an API call reports: its message and error code, and the parameters the code takes.
 */
public class ApiException extends RuntimeException {

    private final String errorCode;

    public ApiException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Map<String, Serializable> getParameters() {
        return Map.of();
    }
}

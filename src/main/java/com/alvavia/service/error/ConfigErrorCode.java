package com.alvavia.service.error;

/**
 * Marks an enum of configuration error codes.
 */
public interface ConfigErrorCode {
}

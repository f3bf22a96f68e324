/*
 * Generates a random UUID string for use as an external id.
 */
package com.alvavia.data;

import java.util.UUID;

public final class ExternalIdGenerator {

    private ExternalIdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}

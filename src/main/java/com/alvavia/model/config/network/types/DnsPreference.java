/*
 * A single DNS preference whose toString yields the lowercase "auto".
 */
package com.alvavia.model.config.network.types;

public enum DnsPreference {
    AUTO;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

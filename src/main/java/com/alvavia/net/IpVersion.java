/*
 * IP versions; toString returns the stored text, "ipv4" for VERSION_4.
 */
package com.alvavia.net;

public enum IpVersion {
    VERSION_4("ipv4");

    private final String value;

    IpVersion(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

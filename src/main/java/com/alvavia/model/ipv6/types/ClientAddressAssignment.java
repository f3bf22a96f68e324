/*
 * Client IPv6 address assignment methods, rendered by toString as lowercase names.
 */
package com.alvavia.model.ipv6.types;

public enum ClientAddressAssignment {
    SLAAC, DHCPV6;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

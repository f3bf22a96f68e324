/*
 * IPv6 interface types whose toString returns a stored text rather than the name, so
 * PREFIX_DELEGATION gives "pd".
 */
package com.alvavia.model.ipv6.types;

public enum Ipv6InterfaceType {
    NONE("none"),
    STATIC("static"),
    PREFIX_DELEGATION("pd");

    private final String value;

    Ipv6InterfaceType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

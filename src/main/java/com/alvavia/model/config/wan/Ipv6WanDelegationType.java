/*
 * IPv6 WAN delegation types, rendered by toString as lowercase names such as "pd".
 */
package com.alvavia.model.config.wan;

public enum Ipv6WanDelegationType {
    NONE, PD;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

/*
 * IPv6 WAN types, rendered by toString as lowercase names such as "dhcpv6".
 */
package com.alvavia.model.config.wan;

public enum WanTypeV6 {
    DISABLED, SLAAC, DHCPV6;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

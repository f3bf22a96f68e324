/*
 * Device features, matched by lower-case name in a device's features list.
 */
package com.alvavia.data;

public enum DeviceFeature {
    LTE_MODEM, LAYER3_ROUTING, DHCPV6_STATELESS, WAN_LOAD_BALANCING;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

/*
 * VPN binding modes, rendered by toString as lowercase names such as "interface".
 */
package com.alvavia.model.network.vpn;

public enum VpnBindingMode {
    ANY, INTERFACE, STATIC;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

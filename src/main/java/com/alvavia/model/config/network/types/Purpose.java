/*
 * Network purposes; toString lowercases the name and turns underscores into hyphens, so VLAN_ONLY
 * gives "vlan-only".
 */
package com.alvavia.model.config.network.types;

public enum Purpose {
    WAN, CORPORATE, GUEST, VLAN_ONLY, REMOTE_USER_VPN, SITE_VPN, VPN_CLIENT, WIREGUARD_CLIENT;

    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}

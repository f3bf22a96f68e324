/*
 * Defines the network configuration error codes as an enum implementing ConfigErrorCode, and
 * translates validation reasons into them. Validation reports a NetworkReasons.Reason, and
 * fromReason maps each recognised reason to one code through a single switch. Every reason without
 * its own case becomes INVALID_TEMPLATE. The enum holds no state, so the mapping depends only on
 * its argument.
 */
package com.alvavia.service.network.validation;

import com.alvavia.service.validation.network.result.NetworkReasons;
import com.alvavia.service.error.ConfigErrorCode;

public enum NetworkConfigError implements ConfigErrorCode {
    /**
     * Generic code that fromReason returns for any reason it does not map; no single Reason
     * constant leads here.
     */
    INVALID_TEMPLATE,
    PROVISIONING_ERROR,

    /**
     * Both come from reasons with different names: NETWORKS_LIMIT_EXCEEDED maps to
     * TOO_MANY_LOCAL_NETWORKS and DPI_GROUP_ID_INVALID to DPI_GROUP_NOT_FOUND.
     */
    TOO_MANY_LOCAL_NETWORKS,
    DPI_GROUP_NOT_FOUND,

    IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP,
    /**
     * The honeypot reasons carry no IPV4 prefix, so HONEYPOT_IP_OUT_OF_RANGE and
     * HONEYPOT_IP_COLLISION gain it here.
     */
    IPV4_HONEYPOT_IP_OUT_OF_RANGE,
    IPV4_HONEYPOT_IP_COLLISION_WITH_GATEWAY_ADDRESS,

    /**
     * Reached from the unprefixed VLAN_* reasons, where a conflict reason becomes a USED code; for
     * example VLAN_PRIORITY_CONFLICT returns IPV4_VLAN_PRIORITY_USED.
     */
    IPV4_VLAN_ID_USED,
    IPV4_VLAN_PRIORITY_USED,
    IPV4_VLAN_ID_OUT_OF_RANGE,
    IPV4_VLAN_ENABLED_WITH_NO_ID,
    IPV4_VLAN_ENABLED_ON_DEFAULT_LAN,

    /**
     * DHCP guard reasons map one to one, but the word order changes; for example
     * DHCP_GUARD_IP_ADDRESS_MISSING_FOR_MAC becomes IPV4_DHCP_GUARD_MAC_WITHOUT_IP_ADDRESS.
     */
    IPV4_DHCP_GUARD_INCORRECT_DHCPD_IP_ADDRESS,
    IPV4_DHCP_GUARD_MAC_WITHOUT_IP_ADDRESS,
    IPV4_DHCP_GUARD_INVALID_DHCPD_MAC_ADDRESS,
    IPV4_DHCP_GUARD_NO_DHCPD_IP_ADDRESSES,

    IPV4_INCORRECT_SUBNET,
    /**
     * Each IPV4_SUBNET_OVERLAP_WITH_* reason keeps a separate code naming what the subnet clashes
     * with, so a setting, a VPN, an IPsec tunnel, SD-WAN or WAN overlap stays distinguishable from
     * a plain network overlap.
     */
    IPV4_SUBNET_OVERLAPPED,
    IPV4_SETTING_SUBNET_OVERLAPPED,
    IPV4_MAGIC_SITE_TO_SITE_VPN_SUBNET_OVERLAPPED,
    IPV4_SITE_TO_SITE_VPN_REMOTE_SUBNET_OVERLAPPED,

    IPV4_IPSEC_TUNNEL_SUBNET_OVERLAPPED,
    IPV4_SD_WAN_SUBNET_OVERLAPPED,
    IPV4_WAN_SUBNET_OVERLAPPED,
    IPV4_TOO_MANY_DHCP_LEASES,
    IPV4_INVALID_DHCP_RANGE,
    IPV4_INVALID_DHCP_LEASETIME,
    IPV4_DHCPD_GATEWAY_NOT_IN_SUBNET,
    IPV4_INVALID_DHCPD_UNIFI_CONTROLLER,
    IPV4_INVALID_DHCPD_TIME_OFFSET,
    IPV4_INVALID_DHCPD_WPAD_URL,
    IPV4_INVALID_DHCPD_BOOT_FILENAME,
    IPV4_INVALID_DHCPD_BOOT_SERVER,
    IPV4_INVALID_DHCPD_NTP_IP_ADDRESS,
    IPV4_INVALID_DHCPD_TFTP_SERVER,
    IPV4_DHCPD_SERVER_AND_RELAY_CONFLICT,
    IPV4_INVALID_NETWORK_ISOLATION,
    IPV4_MDNS_NETWORKS_LIMIT_EXCEEDED,
    IPV4_INVALID_VLAN_NETWORK_ASSIGNED,

    IPV4_TOO_MANY_DHCP_SERVERS,
    IPV4_TOO_MANY_NTP_SERVERS,
    IPV4_TOO_MANY_WINS_SERVERS,
    IPV4_TOO_MANY_DNS_SERVERS,
    IPV4_TOO_MANY_DHCP_RELAY_SERVERS,
    IPV4_DHCP_RELAY_SERVERS_MISSING,
    IPV4_DHCP_DNS_IP_LIST_MISSING,
    IPV4_DHCP_NTP_IP_LIST_MISSING,
    IPV4_DHCP_WINS_IP_LIST_MISSING,

    /**
     * Within fromReason, these codes are reached from reasons whose names start with IPV6_, plus
     * ROUTER_ADVERTISEMENT_INVALID_LIFETIME, which maps to IPV6_RA_PREFERRED_LIFETIME_INVALID.
     */
    IPV6_SUBNET_OVERLAPPED,
    IPV6_INVALID_SUBNET,
    IPV6_INVALID_DHCP_START,
    IPV6_INVALID_DHCP_STOP,
    IPV6_INVALID_DHCP_RANGE,
    IPV6_INVALID_DHCP_DNS_ADDRESS,
    IPV6_INVALID_DHCP_LEASETIME,
    IPV6_INVALID_SLAAC_PREFIX_LENGTH,
    IPV6_NOT_DEPLOYABLE_SUBNET,
    IPV6_PD_REQUIRES_GATEWAY,
    IPV6_PD_REQUIRES_ASSIGNED_DHCPV6_WAN,
    IPV6_PD_REQUIRES_SINGLE_DHCPV6_WAN,
    IPV6_PD_REQUIRES_DHCPV6_WAN,
    IPV6_PD_REQUIRES_VALID_PREFIX_ID,
    IPV6_PD_PREFIX_ID_USED,
    IPV6_PD_PREFIX_START_INVALID,
    IPV6_PD_PREFIX_STOP_INVALID,
    IPV6_RA_PREFERRED_LIFETIME_INVALID,
    IPV6_TOO_MANY_DNS_SERVERS,
    IPV6_DHCP_DNS_IP_LIST_MISSING,
    ;

    /**
     * Returns the code for one validation reason, and the result is never null because every case
     * and the default return a constant. A null reason is not handled: switching on a null enum
     * throws NullPointerException before any case is tested.
     */
    public static NetworkConfigError fromReason(NetworkReasons.Reason reason) {
        // Case labels are Reason constants, resolved against the switched enum's type, while the
        // returned values are this enum's constants. So under case IPV4_SUBNET_OVERLAPPED the
        // label and the returned code share a name but belong to different types.
        switch (reason) {
            case DPI_GROUP_ID_INVALID:
                return DPI_GROUP_NOT_FOUND;

            case IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP:
                return IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP;

            case HONEYPOT_IP_OUT_OF_RANGE:
                return IPV4_HONEYPOT_IP_OUT_OF_RANGE;

            case HONEYPOT_IP_COLLISION:
                return IPV4_HONEYPOT_IP_COLLISION_WITH_GATEWAY_ADDRESS;

            case VLAN_ID_CONFLICT:
                return IPV4_VLAN_ID_USED;

            case VLAN_PRIORITY_CONFLICT:
                return IPV4_VLAN_PRIORITY_USED;

            case VLAN_ID_OUT_OF_RANGE:
                return IPV4_VLAN_ID_OUT_OF_RANGE;

            case VLAN_ENABLED_WITH_NO_ID:
                return IPV4_VLAN_ENABLED_WITH_NO_ID;

            case VLAN_ENABLED_ON_DEFAULT_LAN:
                return IPV4_VLAN_ENABLED_ON_DEFAULT_LAN;

            case DHCP_GUARD_IP_ADDRESS_INCORRECT:
                return IPV4_DHCP_GUARD_INCORRECT_DHCPD_IP_ADDRESS;

            case DHCP_GUARD_IP_ADDRESS_MISSING_FOR_MAC:
                return IPV4_DHCP_GUARD_MAC_WITHOUT_IP_ADDRESS;

            case DHCP_GUARD_NO_DHCPD_IP_ADDRESSES:
                return IPV4_DHCP_GUARD_NO_DHCPD_IP_ADDRESSES;

            case DHCP_GUARD_MAC_ADDRESS_INVALID:
                return IPV4_DHCP_GUARD_INVALID_DHCPD_MAC_ADDRESS;

            case IP_SUBNET_INVALID:
                return IPV4_INCORRECT_SUBNET;

            case IPV4_SUBNET_OVERLAPPED:
                return IPV4_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_SUBNET_FROM_SETTING:
                return IPV4_SETTING_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_MAGIC_SITE_TO_SITE_VPN_SUBNET:
                return IPV4_MAGIC_SITE_TO_SITE_VPN_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_SITE_TO_SITE_VPN_REMOTE_SUBNET:
                return IPV4_SITE_TO_SITE_VPN_REMOTE_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_SITE_TO_SITE_IPSEC_VPN_TUNNEL_SUBNET:
                return IPV4_IPSEC_TUNNEL_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_SD_WAN_SUBNET:
                return IPV4_SD_WAN_SUBNET_OVERLAPPED;

            case IPV4_SUBNET_OVERLAP_WITH_WAN_SUBNET:
                return IPV4_WAN_SUBNET_OVERLAPPED;

            case NETWORKS_LIMIT_EXCEEDED:
                return TOO_MANY_LOCAL_NETWORKS;

            case NETWORK_ISOLATION_APPLIED_ON_NON_CORPORATE_NETWORK:
                return IPV4_INVALID_NETWORK_ISOLATION;

            case MULTICAST_DNS_NETWORKS_LIMIT_EXCEEDED:
                return IPV4_MDNS_NETWORKS_LIMIT_EXCEEDED;

            case IPV4_DHCP_LEASES_SIZE_EXCEEDED:
                return IPV4_TOO_MANY_DHCP_LEASES;

            case IPV4_DHCP_INVALID_RANGE:
                return IPV4_INVALID_DHCP_RANGE;

            case IPV4_INVALID_DHCP_LEASETIME:
                return IPV4_INVALID_DHCP_LEASETIME;

            // This reason and the option reasons that follow, covering the controller, time
            // offset, WPAD URL, boot file and server, NTP and TFTP, all map to DHCPD-named IPv4
            // codes.
            case GATEWAY_IP_OUTSIDE_OF_SUBNET:
                return IPV4_DHCPD_GATEWAY_NOT_IN_SUBNET;

            case UNIFI_CONTROLLER_INVALID:
                return IPV4_INVALID_DHCPD_UNIFI_CONTROLLER;

            case TIME_OFFSET_INVALID:
                return IPV4_INVALID_DHCPD_TIME_OFFSET;

            case WPAD_URL_INVALID:
                return IPV4_INVALID_DHCPD_WPAD_URL;

            case BOOT_FILENAME_INVALID:
                return IPV4_INVALID_DHCPD_BOOT_FILENAME;

            case BOOT_SERVER_INVALID:
                return IPV4_INVALID_DHCPD_BOOT_SERVER;

            case NTP_ADDRESS_INVALID:
                return IPV4_INVALID_DHCPD_NTP_IP_ADDRESS;

            case TFTP_SERVER_INVALID:
                return IPV4_INVALID_DHCPD_TFTP_SERVER;

            case DHCP_RELAY_AND_SERVER_CONFLICT:
                return IPV4_DHCPD_SERVER_AND_RELAY_CONFLICT;

            // An override on a non-corporate network is reported as an invalid VLAN network
            // assignment. It is kept apart from the isolation case above, which maps to
            // IPV4_INVALID_NETWORK_ISOLATION.
            case VIRTUAL_NETWORK_OVERRIDE_NOT_CORPORATE_NETWORK:
                return IPV4_INVALID_VLAN_NETWORK_ASSIGNED;
            case IPV6_SUBNET_OVERLAPPED:
                return IPV6_SUBNET_OVERLAPPED;
            case IPV6_INVALID_SUBNET:
                return IPV6_INVALID_SUBNET;
            case IPV6_INVALID_DHCP_START:
                return IPV6_INVALID_DHCP_START;
            case IPV6_INVALID_DHCP_STOP:
                return IPV6_INVALID_DHCP_STOP;
            case IPV6_DHCPV6_INVALID_RANGE:
                return IPV6_INVALID_DHCP_RANGE;
            case IPV6_INVALID_DHCP_DNS_ADDRESS:
                return IPV6_INVALID_DHCP_DNS_ADDRESS;
            case IPV6_INVALID_DHCP_LEASETIME:
                return IPV6_INVALID_DHCP_LEASETIME;
            case IPV6_SLAAC_PREFIX_INVALID_LENGTH:
                return IPV6_INVALID_SLAAC_PREFIX_LENGTH;
            case IPV6_SUBNET_NOT_DEPLOYABLE:
                return IPV6_NOT_DEPLOYABLE_SUBNET;
            case IPV6_PD_NO_ACTIVE_GATEWAY:
                return IPV6_PD_REQUIRES_GATEWAY;
            case IPV6_NON_PD_INTERFACE_ASSIGNED:
                return IPV6_PD_REQUIRES_ASSIGNED_DHCPV6_WAN;
            case IPV6_MULTIPLE_PD_INTERFACES:
                return IPV6_PD_REQUIRES_SINGLE_DHCPV6_WAN;
            case IPV6_NON_PD_ENABLED_WAN:
                return IPV6_PD_REQUIRES_DHCPV6_WAN;
            case IPV6_INVALID_PD_PREFIX_ID:
                return IPV6_PD_REQUIRES_VALID_PREFIX_ID;
            case IPV6_DUPLICATED_PD_PREFIX_ID:
                return IPV6_PD_PREFIX_ID_USED;
            case IPV6_INVALID_PD_PREFIX_START:
                return IPV6_PD_PREFIX_START_INVALID;
            case IPV6_INVALID_PD_PREFIX_STOP:
                return IPV6_PD_PREFIX_STOP_INVALID;
            case ROUTER_ADVERTISEMENT_INVALID_LIFETIME:
                return IPV6_RA_PREFERRED_LIFETIME_INVALID;
            // Any Reason constant without a case above lands here. A new error therefore needs
            // both a constant in this enum and a case in this switch, or it surfaces under the
            // generic INVALID_TEMPLATE.
            default:
                return INVALID_TEMPLATE;
        }
    }
}

/*
 * Gives typed, field-by-field access to one networkconf document. Boolean getters read stored
 * flags and use a fixed default when the field is absent. Enum getters match the stored text
 * case-insensitively and come back empty, or use a fallback, when it is missing or unrecognised.
 * Setters go through append, which stores an enum as its toString text, so an enum written here is
 * found again by its getter. Kind checks such as isWanNetwork compare the purpose and vpn_type
 * text exactly. Setters only edit the document in memory; nothing here writes to the database.
 */
package com.alvavia.data;

import com.alvavia.enums.SettingPreference;
import com.alvavia.model.config.igmp.proxy.types.IgmpProxyMode;
import com.alvavia.model.config.network.types.DnsPreference;
import com.alvavia.model.config.network.types.GatewayType;
import com.alvavia.model.config.network.types.Purpose;
import com.alvavia.model.config.wan.Ipv6WanDelegationType;
import com.alvavia.model.config.wan.WanType;
import com.alvavia.model.config.wan.WanTypeV6;
import com.alvavia.model.ipv6.types.ClientAddressAssignment;
import com.alvavia.model.ipv6.types.Ipv6InterfaceType;
import com.alvavia.model.network.MssClampSetting;
import com.alvavia.model.network.vpn.VpnBindingMode;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.net.IpVersion;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A document of the networkconf collection: a WAN, local network, VPN or VPN client of a site.
 */
public class NetworkConfig extends ConfigDocument {

    /**
     * Field names used by more than one accessor, so the kind checks, getters and setters all read
     * and write the same keys.
     */
    private static final String PURPOSE = "purpose";
    private static final String VPN_TYPE = "vpn_type";
    private static final String WAN_NETWORKGROUP = "wan_networkgroup";
    private static final String IPV6_SUBNET = "ipv6_subnet";

    /**
     * Builds an enabled WAN network for the site in memory, without saving it. The name comes from
     * the group's alias, and wan_type is copied unchanged from the WAN config's type field. That
     * text is not checked against WanType, so getWanTypeOptional stays empty when it names no
     * known constant, and a config without a type leaves wan_type null.
     */
    public static NetworkConfig createWanNetworkConfFromConfigNetworkWan(ConfigDocument wanConfig, String siteId, WanGroup wanGroup) {
        return new NetworkConfig()
                .setSiteId(siteId)
                .setPurpose(Purpose.WAN)
                .setName(wanGroup.getAlias())
                .setWanNetworkGroup(wanGroup)
                .setWanType(wanConfig.getString("type"))
                .setEnabled(true);
    }

    /**
     * Overridden only to narrow the return type, so chained setters keep returning NetworkConfig.
     * It still goes through put, so enum values are turned into their stored text.
     */
    @Override
    public NetworkConfig append(String key, Object value) {
        put(key, value);
        return this;
    }

    @Override
    public NetworkConfig mergeFrom(ConfigDocument other) {
        // Copies every field of other over this document and keeps fields that only this one
        // holds. It returns the result as a NetworkConfig so calls can be chained.
        super.mergeFrom(other);
        return this;
    }

    /**
     * An exact, case-sensitive match against the purpose's toString, unlike the case-insensitive
     * getEnum. A missing purpose never matches.
     */
    private boolean hasPurpose(Purpose purpose) {
        return purpose.toString().equals(getString(PURPOSE));
    }

    /**
     * Both fields must match exactly. A SITE_VPN document with vpn_type ipsec-vpn passes
     * isSiteIpsecVpnNetwork but fails isRemoteUserL2tpVpnNetwork, because its purpose differs.
     */
    private boolean hasVpnType(Purpose purpose, String vpnType) {
        return hasPurpose(purpose) && vpnType.equals(getString(VPN_TYPE));
    }

    public String getName() {
        return getString("name");
    }

    public NetworkConfig setName(String name) {
        return append("name", name);
    }

    public NetworkConfig setSiteId(String siteId) {
        return append("site_id", siteId);
    }

    public NetworkConfig setPurpose(Purpose purpose) {
        return append(PURPOSE, purpose);
    }

    public boolean isEnabled() {
        // A document without an enabled field counts as enabled; only a stored false turns the
        // network off.
        return is("enabled", true);
    }

    public NetworkConfig setEnabled(boolean enabled) {
        return append("enabled", enabled);
    }

    public String getExternalId() {
        return getString("external_id");
    }

    public NetworkConfig setExternalId(String externalId) {
        return append("external_id", externalId);
    }

    public NetworkConfig setHiddenId(String hiddenId) {
        // Writes the same attr_hidden_id field that isDefaultLocalAreaNetwork reads, so a hidden
        // id of LAN marks the default network.
        return append("attr_hidden_id", hiddenId);
    }

    public boolean isNotDeletable() {
        // A missing attr_no_delete means the network may be deleted.
        return is("attr_no_delete", false);
    }

    public NetworkConfig setNoDelete(boolean noDelete) {
        return append("attr_no_delete", noDelete);
    }

    public Optional<SettingPreference> getSettingPreference() {
        // Empty when the field is missing or its text matches no SettingPreference.
        return getEnum("setting_preference", SettingPreference.class);
    }

    public NetworkConfig setSettingPreference(SettingPreference settingPreference) {
        return append("setting_preference", settingPreference);
    }

    /**
     * A WAN's group is its wan_networkgroup; any other network's is its networkgroup.
     */
    public String getNetworkGroup() {
        // The field read depends on the purpose, so a WAN without wan_networkgroup yields null
        // even if it has a networkgroup field.
        return getString(isWanNetwork() ? WAN_NETWORKGROUP : "networkgroup");
    }

    // Network kinds

    public boolean isWanNetwork() {
        return hasPurpose(Purpose.WAN);
    }

    public boolean isLteWanFailoverNetwork() {
        // Needs both the WAN purpose and a wan_networkgroup whose text matches LTE_FAILOVER,
        // ignoring case; a non-WAN network with that group does not count.
        return isWanNetwork() && getWanNetworkGroup().filter(WanGroup.LTE_FAILOVER::equals).isPresent();
    }

    public boolean isWanNetworkAndNotLteFailover() {
        // A WAN with no group, or with any group other than LTE_FAILOVER, counts here.
        return isWanNetwork() && !isLteWanFailoverNetwork();
    }

    public boolean isLocalSiteNetwork() {
        // Only corporate and guest networks count as local; VLAN-only, WAN and VPN networks do
        // not.
        return hasPurpose(Purpose.CORPORATE) || hasPurpose(Purpose.GUEST);
    }

    public boolean isGuestNetwork() {
        return hasPurpose(Purpose.GUEST);
    }

    public boolean isVlanOnlyNetwork() {
        return hasPurpose(Purpose.VLAN_ONLY);
    }

    public boolean isDefaultLocalAreaNetwork() {
        // The default LAN is recognised only by the hidden id LAN, not by its name or purpose.
        return "LAN".equals(getString("attr_hidden_id"));
    }

    public boolean isLayer3Network() {
        // True only when gateway_type holds the text of GatewayType.SWITCH; a missing gateway_type
        // gives false.
        return GatewayType.SWITCH.toString().equals(getString("gateway_type"));
    }

    public boolean isInterVlanRoutingNetwork() {
        return is("inter_vlan_routing_enabled", false);
    }

    public String getGatewayDeviceMac() {
        return getString("gateway_device");
    }

    public boolean isRemoteUserVpnNetwork() {
        return hasPurpose(Purpose.REMOTE_USER_VPN);
    }

    public boolean isRemoteUserL2tpVpnNetwork() {
        // Each VPN-type check also needs the matching purpose, so an l2tp-server vpn_type under
        // another purpose gives false.
        return hasVpnType(Purpose.REMOTE_USER_VPN, "l2tp-server");
    }

    public boolean isRemoteUserPptpVpnNetwork() {
        return hasVpnType(Purpose.REMOTE_USER_VPN, "pptp-server");
    }

    public boolean isOpenVpnServer() {
        return hasVpnType(Purpose.REMOTE_USER_VPN, "openvpn-server");
    }

    public boolean isWireguardVpnServer() {
        return hasVpnType(Purpose.REMOTE_USER_VPN, "wireguard-server");
    }

    public boolean isSiteToSiteVpnNetwork() {
        return hasPurpose(Purpose.SITE_VPN);
    }

    public boolean isSiteIpsecVpnNetwork() {
        return hasVpnType(Purpose.SITE_VPN, "ipsec-vpn");
    }

    public boolean isSiteOpenVpnNetwork() {
        return hasVpnType(Purpose.SITE_VPN, "openvpn-vpn");
    }

    public boolean isSiteAutoVpnNetwork() {
        return hasVpnType(Purpose.SITE_VPN, "auto-vpn");
    }

    public boolean isVpnClientNetwork() {
        return hasPurpose(Purpose.VPN_CLIENT);
    }

    public boolean isOpenVpnClientNetwork() {
        return hasVpnType(Purpose.VPN_CLIENT, "openvpn-client");
    }

    public boolean isWireguardClient() {
        return hasPurpose(Purpose.WIREGUARD_CLIENT);
    }

    public boolean isAnyVpn() {
        // WireGuard clients have a purpose of their own, so they are added apart from VPN_CLIENT,
        // whose networks count whatever their vpn_type.
        return isRemoteUserVpnNetwork() || isSiteToSiteVpnNetwork() || isVpnClientNetwork() || isWireguardClient();
    }

    public Optional<String> getRemoteSiteId() {
        return getOptionalString("remote_site_id");
    }

    // WAN

    public Optional<WanGroup> getWanNetworkGroup() {
        // Matches the stored text to the WanGroup constants, ignoring case; empty when the field
        // is missing or unknown.
        return getEnum(WAN_NETWORKGROUP, WanGroup.class);
    }

    public NetworkConfig setWanNetworkGroup(WanGroup wanGroup) {
        return append(WAN_NETWORKGROUP, wanGroup);
    }

    public boolean hasWan1NetworkGroup() {
        // True only for WanGroup.WAN; any other group, or none, gives false.
        return getWanNetworkGroup().filter(WanGroup.WAN::equals).isPresent();
    }

    public Optional<WanType> getWanTypeOptional() {
        return getEnum("wan_type", WanType.class);
    }

    public boolean hasWanType(WanType wanType) {
        // A missing or unrecognised wan_type gives false for every argument.
        return getWanTypeOptional().filter(wanType::equals).isPresent();
    }

    public NetworkConfig setWanType(String wanType) {
        // Takes raw text rather than a WanType, so any string is stored as given.
        return append("wan_type", wanType);
    }

    /**
     * DS-Lite and MAP-E WANs carry IPv4 over IPv6.
     */
    public boolean is4in6Network() {
        // A missing wan_type reads as the empty string, which matches neither type. dslite must
        // match exactly, while any value starting with map-e counts.
        String wanType = getString("wan_type", "");
        return wanType.equals("dslite") || wanType.startsWith("map-e");
    }

    public Optional<WanTypeV6> getWanTypeV6Optional() {
        return getEnum("wan_type_v6", WanTypeV6.class);
    }

    public boolean isWanTypeV6(WanTypeV6 wanTypeV6) {
        return getWanTypeV6Optional().filter(wanTypeV6::equals).isPresent();
    }

    public NetworkConfig setWanTypeV6(WanTypeV6 wanTypeV6) {
        return append("wan_type_v6", wanTypeV6);
    }

    public NetworkConfig setWanIp(String wanIp) {
        return append("wan_ip", wanIp);
    }

    public NetworkConfig setWanGateway(String wanGateway) {
        return append("wan_gateway", wanGateway);
    }

    public NetworkConfig setWanNetmask(String wanNetmask) {
        return append("wan_netmask", wanNetmask);
    }

    public NetworkConfig setWanDnsPreference(DnsPreference dnsPreference) {
        return append("wan_dns_preference", dnsPreference);
    }

    public NetworkConfig setReportWanEvent(boolean reportWanEvent) {
        return append("report_wan_event", reportWanEvent);
    }

    public NetworkConfig setIpv6WanDelegationType(Ipv6WanDelegationType delegationType) {
        return append("ipv6_wan_delegation_type", delegationType);
    }

    public NetworkConfig setDhcpv6PdSize(int pdSize) {
        return append("wan_dhcpv6_pd_size", pdSize);
    }

    public boolean isWanVlanEnabled() {
        return is("wan_vlan_enabled", false);
    }

    public Optional<Integer> getWanVlan() {
        // Only Number values count. A wan_vlan stored as text gives empty, and a fractional number
        // is cut to its integer part by intValue.
        return getOptionalInt("wan_vlan");
    }

    public Optional<Integer> getWanEgressQos() {
        return getOptionalInt("wan_egress_qos");
    }

    public Optional<String> getOptionalWanSla() {
        return getOptionalString("wan_sla");
    }

    public NetworkConfig setWanSla(String wanSla) {
        return append("wan_sla", wanSla);
    }

    // WAN load balancing

    public Optional<WanLoadBalanceType> getWanLoadBalanceType() {
        return getEnum("wan_load_balance_type", WanLoadBalanceType.class);
    }

    public NetworkConfig setWanLoadBalanceType(WanLoadBalanceType loadBalanceType) {
        return append("wan_load_balance_type", loadBalanceType);
    }

    public boolean isWanLoadBalanceWeighted() {
        // A missing or unrecognised balance type is treated as not weighted.
        return getWanLoadBalanceType().filter(WanLoadBalanceType.WEIGHTED::equals).isPresent();
    }

    public Optional<Integer> getWanLoadBalanceWeight() {
        return getOptionalInt("wan_load_balance_weight");
    }

    public NetworkConfig setWanLoadBalanceWeight(int weight) {
        return append("wan_load_balance_weight", weight);
    }

    public Optional<Integer> getWanFailOverPriority() {
        return getOptionalInt("wan_failover_priority");
    }

    public NetworkConfig setWanFailOverPriority(int priority) {
        return append("wan_failover_priority", priority);
    }

    public boolean isWanFailoverFirstPriority() {
        // True only when wan_failover_priority is a number whose int value is 1; a missing
        // priority gives false.
        return getWanFailOverPriority().filter(priority -> priority == 1).isPresent();
    }

    public boolean hasRoutingTableId() {
        // A field that is present but set to null counts as absent.
        return get("routing_table_id") != null;
    }

    public Integer getRoutingTableId() {
        // The value is boxed from the int that getInt returns, so it is never null; check
        // hasRoutingTableId first when the field may be missing.
        return getInt("routing_table_id");
    }

    // DHCP, mDNS and IGMP

    public boolean isDhcpRelayEnabled() {
        // Like the other flags in this section, false when the field is absent.
        return is("dhcp_relay_enabled", false);
    }

    public boolean isMulticastDnsEnabled() {
        return is("mdns_enabled", false);
    }

    public NetworkConfig setMulticastDnsEnabled(boolean enabled) {
        return append("mdns_enabled", enabled);
    }

    public boolean isIgmpProxyUpstream() {
        return is("igmp_proxy_upstream", false);
    }

    public IgmpProxyMode getIgmpProxyEnabledFor() {
        // Returns null, not an empty Optional, when igmp_proxy_for is missing or unrecognised.
        return getEnum("igmp_proxy_for", IgmpProxyMode.class).orElse(null);
    }

    public List<String> getIgmpProxyDownstreamNetworkIds() {
        // Each element is turned into text with String.valueOf; the list is empty when the field
        // is absent or not a list.
        return getStringList("igmp_proxy_downstream_networkconf_ids");
    }

    public String getIpSubnetOrNull() {
        return getString("ip_subnet");
    }

    // IPv6

    public boolean isIpv6Enabled() {
        // IPv6 stays off unless ipv6_enabled is stored as true.
        return is("ipv6_enabled", false);
    }

    public NetworkConfig setIpv6Enabled(boolean enabled) {
        return append("ipv6_enabled", enabled);
    }

    public String getIpv6() {
        // Reads the same field as getIpV6Subnet but returns it raw, so the result is null when
        // unset.
        return getString(IPV6_SUBNET);
    }

    public Optional<String> getIpV6Subnet() {
        return getOptionalString(IPV6_SUBNET);
    }

    /**
     * The prefix length of the IPv6 subnet; 64 when it states none.
     */
    public int getPrefixLength() {
        // Takes the text after the first slash of ipv6_subnet, so a subnet ending in /56 gives 56.
        // A missing subnet, one without a slash, or one with nothing after the slash gives 64. Any
        // other text after the slash makes parseInt throw NumberFormatException.
        return Integer.parseInt(StringUtils.defaultIfEmpty(StringUtils.substringAfter(getString(IPV6_SUBNET, ""), "/"), "64"));
    }

    public Ipv6InterfaceType getIpV6InterfaceType() {
        // A missing or unrecognised interface type reads as NONE, so the static and
        // prefix-delegation checks below both give false.
        return getEnum("ipv6_interface_type", Ipv6InterfaceType.class).orElse(Ipv6InterfaceType.NONE);
    }

    public NetworkConfig setIpV6InterfaceType(Ipv6InterfaceType interfaceType) {
        return append("ipv6_interface_type", interfaceType);
    }

    public boolean isIpv6StaticInterfaceType() {
        return getIpV6InterfaceType() == Ipv6InterfaceType.STATIC;
    }

    /**
     * Prefix delegation always gives a /64, so such a network takes no subnet of its own.
     */
    public boolean isIpv6StandardPrefixLengthInterfaceType() {
        return getIpV6InterfaceType() == Ipv6InterfaceType.PREFIX_DELEGATION;
    }

    public Optional<SettingPreference> getIpv6SettingPreference() {
        return getEnum("ipv6_setting_preference", SettingPreference.class);
    }

    public NetworkConfig setIpv6SettingPreference(SettingPreference settingPreference) {
        return append("ipv6_setting_preference", settingPreference);
    }

    public NetworkConfig setClientAddressAssignment(ClientAddressAssignment assignment) {
        return append("ipv6_client_address_assignment", assignment);
    }

    public boolean isDhcpdV6Enabled() {
        return is("dhcpdv6_enabled", false);
    }

    public NetworkConfig setDhcpdV6Enabled(boolean enabled) {
        return append("dhcpdv6_enabled", enabled);
    }

    public NetworkConfig setDhcpdV6DnsAuto(boolean dnsAuto) {
        return append("dhcpdv6_dns_auto", dnsAuto);
    }

    public NetworkConfig setDhcpdV6Leasetime(int leasetime) {
        return append("dhcpdv6_leasetime", leasetime);
    }

    public String getDhcpdv6Start() {
        return getString("dhcpdv6_start");
    }

    public NetworkConfig setDhcpdv6Start(String start) {
        // The DHCPv6 range bounds are kept as text and are not checked against the subnet here.
        return append("dhcpdv6_start", start);
    }

    public String getDhcpdv6Stop() {
        return getString("dhcpdv6_stop");
    }

    public NetworkConfig setDhcpdv6Stop(String stop) {
        return append("dhcpdv6_stop", stop);
    }

    public NetworkConfig setIpv6RaPreferredLifetime(int lifetime) {
        return append("ipv6_ra_preferred_lifetime", lifetime);
    }

    public NetworkConfig setIpV6RaEnabled(boolean enabled) {
        return append("ipv6_ra_enabled", enabled);
    }

    public NetworkConfig setIpv6RaPriority(Priority priority) {
        // Stores the priority as its lower-case name, for example high.
        return append("ipv6_ra_priority", priority);
    }

    public NetworkConfig setIpv6PdStart(String start) {
        return append("ipv6_pd_start", start);
    }

    public NetworkConfig setIpv6PdStop(String stop) {
        return append("ipv6_pd_stop", stop);
    }

    public boolean isIPv6PdAutoPrefixIdEnabled() {
        // False when absent.
        return is("ipv6_pd_auto_prefixid_enabled", false);
    }

    // VPN

    public boolean isIpsecDynamicRouting() {
        // False when absent; the VPN getters that follow return empty when their field is unset.
        return is("ipsec_dynamic_routing", false);
    }

    public Optional<String> getIpsecLocalIp() {
        return getOptionalString("ipsec_local_ip");
    }

    public Optional<String> getWireguardInterface() {
        return getOptionalString("wireguard_interface");
    }

    public Optional<String> getWireguardLocalWanIp() {
        return getOptionalString("wireguard_local_wan_ip");
    }

    public Optional<String> getWireguardClientConfigurationFile() {
        return getOptionalString("wireguard_client_configuration_file");
    }

    public NetworkConfig setVpnBindingMode(VpnBindingMode bindingMode) {
        // As with every enum setter here, put stores the argument as its toString text.
        return append("vpn_binding_mode", bindingMode);
    }

    public NetworkConfig setWireguardInterfaceBindingModeIpVersion(IpVersion ipVersion) {
        return append("wireguard_interface_binding_mode_ip_version", ipVersion);
    }

    public NetworkConfig setInterfaceMtuEnabled(boolean enabled) {
        return append("interface_mtu_enabled", enabled);
    }

    public NetworkConfig setInterfaceMtu(int mtu) {
        // Stored as given, with no range check on the MTU.
        return append("interface_mtu", mtu);
    }

    public NetworkConfig setMssClampSettingPreference(MssClampSetting mssClampSetting) {
        return append("mss_clamp_setting_preference", mssClampSetting);
    }
}

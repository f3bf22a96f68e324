/*
 * Runs the VPN steps of SiteNetworkMigrator and the VPN settings updater beans against seeded
 * networkconf, device, traffic_route and wireguard_user documents, then reads the stored documents
 * back to check what each step changed. Each test seeds its own data, calls the steps for one site
 * in a set order and compares flat lists of field values. The fields helper turns a missing or
 * null value into "-", so an absent key and a set value can be checked in one list. Steps take a
 * single site, so documents seeded for another site id act as controls that must stay as they
 * were.
 */
package com.alvavia.service.ap.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvavia.ServiceTest;
import com.alvavia.service.vpn.settings.IpsecVpnSettingsUpdater;
import com.alvavia.service.vpn.settings.OpenVpnClientSettingsUpdater;
import com.alvavia.service.vpn.settings.OpenVpnServerSettingsUpdater;
import com.alvavia.service.vpn.settings.OrphanedWireguardUserCleaner;
import com.alvavia.service.vpn.settings.SiteOpenVpnSettingsUpdater;
import com.alvavia.service.vpn.settings.WireguardClientSettingsUpdater;
import com.alvavia.service.vpn.settings.WireguardServerSettingsUpdater;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class VpnStepsTest extends ServiceTest {

    /**
     * One migrator per test instance, taken from the bean container and shared by every test
     * below.
     */
    private final SiteNetworkMigrator migrator = bean(SiteNetworkMigrator.class);

    /**
     * Loads the network with the given id once and returns its values in key order, with "-" for
     * any key that is missing or null; the network must exist, since get is called on it directly.
     * Example: a network with vpn_type 'l2tp-server' and no vpn_combined_enabled gives
     * ["l2tp-server", "-"].
     */
    private List<Object> fields(String id, String... keys) {
        Document network = net(id);
        // Values keep their stored Java types (Integer, Boolean, String), so expected lists must
        // use the same types for assertEquals to match.
        return List.of(keys).stream().map(key -> network.get(key) == null ? "-" : network.get(key)).toList();
    }

    @Test
    void splitsCombinedRemoteUserVpns() {
        // Site s1 holds a combined L2TP network named 'VPN'; site s2 holds a combined PPTP
        // network, and only the L2TP step runs on s2.
        networks("{_id: 'c', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'l2tp-server', vpn_combined_enabled: true, name: 'VPN'}",
                "{_id: 'p', site_id: 's2', purpose: 'remote-user-vpn', vpn_type: 'pptp-server', vpn_combined_enabled: true}");

        // On s1 the L2TP step runs before the combined split, and both steps act only on the site
        // they are given.
        migrator.migrateRemoteUserL2tpVpns(site("s1"));
        migrator.migrateCombinedVpn(site("s1"));
        migrator.migrateRemoteUserL2tpVpns(site("s2"));

        // The split leaves 'c' as L2TP and removes its combined flag entirely, so fields reports
        // "-" for it.
        assertEquals(List.of("l2tp-server", "-"), fields("c", "vpn_type", "vpn_combined_enabled"));
        // The split creates a separate PPTP network on s1; get(0) expects at least one such
        // document.
        Document pptp = find("networkconf", "{site_id: 's1', vpn_type: 'pptp-server'}").get(0);
        // The new PPTP network copies purpose and name from the combined one and carries no
        // combined flag at all.
        assertEquals(List.of("remote-user-vpn", "VPN", false), List.of(pptp.get("purpose"), pptp.get("name"), pptp.containsKey("vpn_combined_enabled")));
        // On s2 the L2TP step alone turns 'p' into an L2TP server and leaves vpn_combined_enabled
        // true, because no split ran there.
        assertEquals(List.of("l2tp-server", true), fields("p", "vpn_type", "vpn_combined_enabled"));
    }

    @Test
    void upgradesIpsecOnUbiosGateways() {
        // A UDM gateway on s1 is what makes both IPsec steps apply to this site.
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDM'}");
        // Both tunnels start on 3des; only 'dyn' uses dynamic routing, and that flag decides which
        // set of values each one ends with.
        networks("{_id: 'dyn', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_encryption: '3des', ipsec_dynamic_routing: true}",
                "{_id: 'st', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_encryption: '3des'}");

        // The encryption upgrade runs before the gateway rules, the same order the steps are meant
        // to run in.
        migrator.upgradeIpsecEncryptionForUbios(site("s1"));
        migrator.applyIpsecVpnGatewayRules(site("s1"));

        // The dynamic routing tunnel ends on aes256 with IKEv2, PFS on, ESP aes256, IKE hash sha1
        // and an ESP lifetime of 3600.
        assertEquals(List.of("aes256", "ikev2", true, "aes256", "sha1", 3600), fields("dyn", "ipsec_encryption", "ipsec_key_exchange", "ipsec_pfs",
                "ipsec_esp_encryption", "ipsec_ike_hash", "ipsec_esp_lifetime"));
        // The static tunnel instead gets the azure_static profile with IKEv1, PFS off and an IKE
        // lifetime of 28800; its encryption is not checked here.
        assertEquals(List.of("azure_static", "ikev1", false, 28800), fields("st", "ipsec_profile", "ipsec_key_exchange", "ipsec_pfs", "ipsec_ike_lifetime"));
    }

    @Test
    void disablesDuplicateAndUnboundSiteToSiteVpns() {
        networks("{_id: 'b', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_peer_ip: '1.2.3.4'}",
                "{_id: 'a', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_peer_ip: '1.2.3.4'}",
                "{_id: 'd', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_peer_ip: '5.6.7.8', ipsec_dynamic_routing: true, ipsec_local_ip: 'any'}");

        migrator.disableDuplicateSiteToSiteVpns(site("s1"));
        migrator.disableDynamicRoutingWithoutLocalIp(site("s1"));

        // Of the duplicate pair, 'a' keeps no enabled field while 'b' gets false even though it
        // was seeded first; 'd' is disabled by the second step for having dynamic routing without
        // a concrete local IP.
        assertEquals(List.of("-", false, false), List.of(fields("a", "enabled").get(0), net("b").get("enabled"), net("d").get("enabled")));
    }

    @Test
    void removesAutoVpnsAndPptpServersFromNonUgwGateways() {
        // Site s1 has a UXG gateway and site s3 a UGW, so only s3 keeps its PPTP server.
        insert("device", "{site_id: 's1', type: 'uxg', model: 'UXGPRO'}", "{site_id: 's3', type: 'ugw', model: 'UGW3'}");
        // The auto VPN on s1 points at s2, and 'remote' on s2 points back at s1; 'other' on s2
        // points at s9 and so is not linked to s1.
        networks("{_id: 'auto', site_id: 's1', purpose: 'site-vpn', vpn_type: 'auto-vpn', remote_site_id: 's2'}",
                "{_id: 'remote', site_id: 's2', purpose: 'site-vpn', vpn_type: 'auto-vpn', remote_site_id: 's1'}",
                "{_id: 'other', site_id: 's2', purpose: 'site-vpn', vpn_type: 'auto-vpn', remote_site_id: 's9'}",
                "{_id: 'pptp', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'pptp-server'}",
                "{_id: 'ugw', site_id: 's3', purpose: 'remote-user-vpn', vpn_type: 'pptp-server'}");

        // Removing auto VPNs for s1 also deletes the peer on s2 that points back to s1, but not
        // the one that points elsewhere.
        migrator.removeAutoIpsecIfNotUgw(site("s1"));
        migrator.removePptpServerIfNotUgw(site("s1"));
        migrator.removePptpServerIfNotUgw(site("s3"));

        // A null result means the document was deleted.
        assertNull(net("auto"));
        assertNull(net("remote"));
        assertNull(net("pptp"));
        assertNotNull(net("other"));
        assertNotNull(net("ugw"));
    }

    @Test
    void assignsOpenVpnIndexesAndRoutingTables() {
        // WAN is enabled by default, while WAN2 is disabled and must not get a routing table id.
        networks("{_id: 'w', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN'}",
                "{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', enabled: false}",
                "{_id: 'ovs', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'openvpn-server'}",
                "{_id: 'ovc', site_id: 's1', purpose: 'vpn-client', vpn_type: 'openvpn-client'}",
                "{_id: 'wgc', site_id: 's1', purpose: 'wireguard-client', routing_table_id: null}",
                "{_id: 'sov', site_id: 's1', purpose: 'site-vpn', vpn_type: 'openvpn-vpn'}");
        // Only the route to 'ovc' is enabled, so 'sov', referenced only by a disabled route, gets
        // no routing table id.
        insert("traffic_route", "{site_id: 's1', enabled: true, network_id: 'ovc'}", "{site_id: 's1', enabled: false, network_id: 'sov'}");

        // Indexes are assigned before the table ids, and WAN tables are assigned before the client
        // networks.
        migrator.assignOpenVpnIndexes(site("s1"));
        migrator.assignRoutingTableIds(site("s1"));
        migrator.assignRoutingTableIdsToClientNetworks(site("s1"));

        // The OpenVPN server and the site-to-site OpenVPN network are numbered 1 and 2 in that
        // order.
        assertEquals(List.of(1, 2), List.of(net("ovs").get("openvpn_index"), net("sov").get("openvpn_index")));
        // The enabled WAN gets 201 and the disabled WAN2 none; the OpenVPN client gets 178 and the
        // WireGuard client, whose routing_table_id was an explicit null, gets 179.
        assertEquals(List.of(201, "-", 178, 179, "-"), List.of(fields("w", "routing_table_id").get(0), fields("w2", "routing_table_id").get(0),
                net("ovc").get("routing_table_id"), net("wgc").get("routing_table_id"), fields("sov", "routing_table_id").get(0)));
    }

    @Test
    void readsWireguardClientSettingsFromTheirConfigurationFile() {
        // The doubled backslash keeps a literal \n in the JSON text, which the JSON parser turns
        // into a real newline. The file has two Address lines mixing IPv6 and IPv4 and an MTU line
        // with a trailing '#' comment.
        String withMtu = "[Interface]\\nAddress = fd00:8::2/128, 10.8.0.2/32\\nAddress = fd00:9::2/128\\nMTU = 1380 # set by peer\\n[Peer]\\nEndpoint = vpn.example:51820";
        // 'mtu' is in file mode; 'none' has no mode and no MTU line; 'bad' is not a config and
        // starts with MTU on and ip_subnet 'old'; 'nan' has an MTU value that is not a number.
        networks("{_id: 'mtu', site_id: 's1', purpose: 'wireguard-client', wireguard_client_mode: 'file', wireguard_client_configuration_file: '" + withMtu + "'}",
                "{_id: 'none', site_id: 's1', purpose: 'wireguard-client', wireguard_client_configuration_file: '[Interface]\\nAddress = 10.9.0.2/32'}",
                "{_id: 'bad', site_id: 's1', purpose: 'wireguard-client', wireguard_client_mode: 'file', wireguard_client_configuration_file: 'not a config',"
                        + " interface_mtu_enabled: true, ip_subnet: 'old'}",
                "{_id: 'nan', site_id: 's1', purpose: 'wireguard-client', wireguard_client_configuration_file: '[Interface]\\nMTU = big', interface_mtu_enabled: true}");

        // The MTU is read before the IP is filled in, and each call works on the whole site s1.
        bean(WireguardClientSettingsUpdater.class).updateWireguardClientMtu(site("s1"));
        migrator.populateWireguardClientIp(site("s1"));

        assertEquals(List.of(true, 1380, "auto", "10.8.0.2/32"), fields("mtu", "interface_mtu_enabled", "interface_mtu", "mss_clamp_setting_preference", "ip_subnet"));
        // Without an MTU line the MTU is switched off, while the MSS clamp still becomes auto; no
        // ip_subnet is taken from its Address line.
        assertEquals(List.of(false, "-", "auto", "-"), fields("none", "interface_mtu_enabled", "interface_mtu", "mss_clamp_setting_preference", "ip_subnet"));
        // An unparsable file switches the MTU off and keeps the old ip_subnet.
        assertEquals(List.of(false, "old"), fields("bad", "interface_mtu_enabled", "ip_subnet"));
        // An MTU value that is not a number ('big') also switches the MTU off.
        assertEquals(false, net("nan").get("interface_mtu_enabled"));
    }

    @Test
    void bindsWireguardServersByTheirWanType() {
        // WAN uses PPPoE and WAN2 uses DHCP. The servers pair a WAN interface name (its case
        // varies between 'WAN', 'wan' and 'wan2') with a local WAN IP that is either a fixed
        // address or 'any'.
        networks("{_id: 'pppoe', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN', wan_type: 'pppoe'}",
                "{_id: 'dhcp', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', wan_type: 'dhcp'}",
                "{_id: 'static', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'wireguard-server', wireguard_interface: 'WAN', wireguard_local_wan_ip: '1.2.3.4'}",
                "{_id: 'iface', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'wireguard-server', wireguard_interface: 'wan', wireguard_local_wan_ip: 'any'}",
                "{_id: 'any', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'wireguard-server', wireguard_interface: 'wan2', wireguard_local_wan_ip: '1.2.3.4'}");
        WireguardServerSettingsUpdater updater = bean(WireguardServerSettingsUpdater.class);

        // Binding is set first, then the IP version, then the MTU.
        updater.updateWireguardServerBinding(site("s1"));
        updater.updateWireguardServerIpVersion(site("s1"));
        updater.updateWireguardServerMtu(site("s1"));

        // The expected modes are 'static' for the PPPoE WAN with a fixed IP, 'interface' for 'wan'
        // with 'any', and 'any' for the DHCP WAN2 with a fixed IP.
        assertEquals(List.of("static", "interface", "any"), List.of(net("static").get("vpn_binding_mode"), net("iface").get("vpn_binding_mode"), net("any").get("vpn_binding_mode")));
        // The server bound with 'any' also gets IPv4 binding, MTU off and the MSS clamp on auto.
        assertEquals(List.of("ipv4", false, "auto"), fields("any", "wireguard_interface_binding_mode_ip_version", "interface_mtu_enabled", "mss_clamp_setting_preference"));
    }

    @Test
    void resetsMtuAndMssOfOpenVpnAndIpsecNetworks() {
        // The three OpenVPN networks start with MTU on; of the two IPsec tunnels only 'dyn' uses
        // dynamic routing.
        networks("{_id: 'server', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'openvpn-server', interface_mtu_enabled: true}",
                "{_id: 'client', site_id: 's1', purpose: 'vpn-client', vpn_type: 'openvpn-client', interface_mtu_enabled: true}",
                "{_id: 'site', site_id: 's1', purpose: 'site-vpn', vpn_type: 'openvpn-vpn', interface_mtu_enabled: true}",
                "{_id: 'dyn', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn', ipsec_dynamic_routing: true}",
                "{_id: 'static', site_id: 's1', purpose: 'site-vpn', vpn_type: 'ipsec-vpn'}");

        // The client MSS is updated before the client MTU, and the IPsec step runs last.
        bean(OpenVpnServerSettingsUpdater.class).updateOpenVpnServerNetworks(site("s1"));
        bean(OpenVpnClientSettingsUpdater.class).updateOpenVpnClientMss(site("s1"));
        bean(OpenVpnClientSettingsUpdater.class).updateOpenVpnClientMtu(site("s1"));
        bean(SiteOpenVpnSettingsUpdater.class).updateOpenVpnSiteNetworks(site("s1"));
        bean(IpsecVpnSettingsUpdater.class).updateIpsecDynamicRoutingMss(site("s1"));

        // Every OpenVPN kind, whether server, client or site-to-site, ends with MTU off and the
        // MSS clamp on auto.
        for (String id : List.of("server", "client", "site")) {
            assertEquals(List.of(false, "auto"), fields(id, "interface_mtu_enabled", "mss_clamp_setting_preference"));
        }
        // Only the dynamic routing IPsec tunnel gets the auto MSS clamp; the static one keeps no
        // preference.
        assertEquals(List.of("auto", "-"), List.of(net("dyn").get("mss_clamp_setting_preference"), fields("static", "mss_clamp_setting_preference").get(0)));
    }

    @Test
    void removesWireguardUsersOfNoServerOfTheSite() {
        networks("{_id: 'wg', site_id: 's1', purpose: 'remote-user-vpn', vpn_type: 'wireguard-server'}");
        // 'keep' points at the site's server, 'orphan' at a network that does not exist, and
        // 'other' at the same missing network but on site s2.
        insert("wireguard_user", "{_id: 'keep', site_id: 's1', networkconf_id: 'wg'}", "{_id: 'orphan', site_id: 's1', networkconf_id: 'gone'}",
                "{_id: 'other', site_id: 's2', networkconf_id: 'gone'}");

        // Cleanup runs for s1 only, so 'other' survives even though its network is missing too.
        bean(OrphanedWireguardUserCleaner.class).removeOrphanedWireguardUsers(site("s1"));

        // The expected order assumes find returns users in the order they were inserted.
        assertEquals(List.of("keep", "other"), find("wireguard_user", "{}").stream().map(user -> user.get("_id")).toList());
    }
}

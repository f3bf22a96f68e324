/*
 * Tests the LAN, WAN, IGMP, mDNS, firewall-zone and inter-VLAN routing steps of
 * SiteNetworkMigrator on the in-memory database. Each test seeds networkconf documents and, where
 * a step reads them, device, setting, site or firewall_zone documents, runs the steps for sites
 * such as s1 and checks the stored results. Several tests call a step a second time, or for a
 * second site, to show what it must leave alone: a one-time migration run again, or a site with
 * another gateway model or firmware.
 */
package com.alvavia.service.ap.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavia.ServiceTest;
import com.alvavia.data.Site;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class LanStepsTest extends ServiceTest {

    private final SiteNetworkMigrator migrator = bean(SiteNetworkMigrator.class);

    @Test
    void movesValidDhcpRelayServersOntoRelayingNetworks() {
        // 'bad' is not an address and is expected to be dropped. The IPv4 and IPv6 servers are
        // kept in their original order.
        insert("setting", "{_id: 'usg', key: 'usg', site_id: 's1', dhcp_relay_server_1: 'bad', dhcp_relay_server_2: '10.0.0.2', dhcp_relay_server_3: 'fe80::1'}");
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate', dhcp_relay_enabled: true}",
                "{_id: 'vl', site_id: 's1', purpose: 'vlan-only', dhcp_relay_enabled: false}");

        migrator.migrateDhcpRelayServers(site("s1"));

        // Only the network with relaying enabled gets the list.
        assertEquals(List.of("10.0.0.2", "fe80::1"), net("lan").get("dhcp_relay_servers"));
        assertNull(net("vl").get("dhcp_relay_servers"));
        // find with an empty filter returns every setting, and only one was inserted. It must lose
        // the old per-server fields.
        Document usg = find("setting", "{}").get(0);
        assertFalse(usg.containsKey("dhcp_relay_server_2"));
    }

    @Test
    void keepsMdnsOnTheLowestIdsWithinTheGatewayLimit() {
        // The two sites differ only in their gateway device, so any difference in how many mDNS
        // networks stay on comes from it.
        insert("device", "{site_id: 's1', type: 'ugw', model: 'UGW3'}", "{site_id: 's2', type: 'udm', model: 'SOMETHING_NEW'}");
        networks("{_id: 'a', site_id: 's1', mdns_enabled: true}", "{_id: 'c', site_id: 's1', mdns_enabled: true}",
                "{_id: 'b', site_id: 's1', mdns_enabled: true}", "{_id: 'x', site_id: 's2', mdns_enabled: true}",
                "{_id: 'y', site_id: 's2', mdns_enabled: true}", "{_id: 'z', site_id: 's2', mdns_enabled: true}");

        migrator.disableExcessMdnsNetworks(site("s1"));
        migrator.disableExcessMdnsNetworks(site("s2"));

        // Inserted as a, c, b, the s1 networks keep a and b on and turn c off. The survivors are
        // therefore picked by lowest _id rather than insertion order, and the UGW3 site keeps two.
        assertEquals(List.of(true, true, false), List.of(net("a").get("mdns_enabled"), net("b").get("mdns_enabled"), net("c").get("mdns_enabled")));
        // On s2, z has the highest id and is still on, so all three networks there stay enabled.
        assertEquals(true, net("z").get("mdns_enabled"));
    }

    @Test
    void setsTheIgmpProxyModeFromTheDownstreamFlags() {
        // The three sites have a UDMPRO on 3.1.2, an unlisted model described by usg2_caps and an
        // igmp_proxy service, and a UDMPRO on 2.9.
        insert("device", "{site_id: 'all', type: 'udm', model: 'UDMPRO', version: '3.1.2'}",
                "{site_id: 'some', type: 'udm', model: 'UNKNOWN_MODEL', usg2_caps: 4, services: {igmp_proxy: {}}}",
                "{site_id: 'none', type: 'udm', model: 'UDMPRO', version: '2.9'}");
        for (String siteId : List.of("all", "some", "none")) {
            // Each site gets a WAN and two LANs. Network b has downstream off only on the 'some'
            // site.
            networks("{_id: '" + siteId + "-w', site_id: '" + siteId + "', purpose: 'wan', igmp_proxy_upstream: true, igmp_proxy_downstream: true}",
                    "{_id: '" + siteId + "-a', site_id: '" + siteId + "', purpose: 'corporate', igmp_proxy_downstream: true}",
                    "{_id: '" + siteId + "-b', site_id: '" + siteId + "', purpose: 'corporate', igmp_proxy_downstream: " + !siteId.equals("some") + "}");
            migrator.setIgmpProxyFor(site(siteId));
        }

        // Every downstream flag set gives the mode 'all'.
        assertEquals("all", net("all-w").get("igmp_proxy_for"));
        // On 'some', where b is off, the mode is 'some' and the WAN stores its own id and a's id
        // as downstream networks.
        assertEquals(List.of("some", List.of("some-w", "some-a")), List.of(net("some-w").get("igmp_proxy_for"), net("some-w").get("igmp_proxy_downstream_networkconf_ids")));
        // The 2.9 gateway is expected to get 'none' even though every flag is on.
        assertEquals("none", net("none-w").get("igmp_proxy_for"));
        // The per-network downstream flag is removed once the mode has been set.
        assertFalse(net("all-a").containsKey("igmp_proxy_downstream"));
    }

    @Test
    void resetsIgmpProxyUpstreamsWithoutCapabilityOrValidMode() {
        insert("device", "{site_id: 's1', type: 'ugw', model: 'UGW3'}");
        // 'w' is on the UGW3 site s1. 'bad' is on s2, which has no device, and carries a mode
        // value that is not valid.
        networks("{_id: 'w', site_id: 's1', purpose: 'wan', igmp_proxy_upstream: true, igmp_proxy_for: 'some', igmp_proxy_downstream_networkconf_ids: ['n']}",
                "{_id: 'bad', site_id: 's2', purpose: 'wan', igmp_proxy_upstream: true, igmp_proxy_for: 'garbage'}");

        migrator.addIgmpProxyDefaults(site("s1"));
        migrator.resetProxyForNetworks(site("s2"));

        for (String id : List.of("w", "bad")) {
            // Both WANs are expected to end in the same reset state: mode none, upstream off and
            // an empty id list.
            assertEquals(List.of("none", false, List.of()), List.of(net(id).get("igmp_proxy_for"), net(id).get("igmp_proxy_upstream"), net(id).get("igmp_proxy_downstream_networkconf_ids")));
        }
    }

    @Test
    void normalizesCorporateNetworks() {
        networks("{_id: 'norm', site_id: 's1', purpose: 'corporate', auto_scale_enabled: true, dhcpd_enabled: true, domain_name: 'localdomain', mdns_enabled: true}",
                "{_id: 'other', site_id: 's1', purpose: 'corporate', auto_scale_enabled: true, dhcpd_enabled: true, mdns_enabled: false}");

        migrator.normalizeCorporateNetworks(site("s1"));

        // 'norm' has domain 'localdomain' and mDNS on, and becomes auto. 'other' lacks the domain
        // and has mDNS off, and becomes manual.
        assertEquals("auto", net("norm").get("setting_preference"));
        assertEquals("manual", net("other").get("setting_preference"));
    }

    @Test
    void appliesLanSettingSteps() {
        networks("{_id: 'n', site_id: 's1', purpose: 'corporate', teleport_enabled: true, gateway_device: 'aa', wan_dslite_remote_host: 'auto',"
                        + " nat_outbound_ip_addresses: [{ip: 'x'}, {ip: 'y', wan: 'w'}]}",
                "{_id: 'l3', site_id: 's1', purpose: 'corporate', gateway_type: 'switch', gateway_device: 'bb', auto_scale_enabled: true, dhcpd_conflict_checking: false}",
                "{_id: 'w', site_id: 's1', purpose: 'wan', wan_vlan_enabled: true, wan_vlan: 0, wan_egress_qos: 9, wan_type: 'dslite', wan_dslite_remote_host: 'auto-map-e-ntt'}",
                "{_id: 'i', site_id: 's1', purpose: 'corporate', network_isolation_enabled: false}");
        Site s1 = site("s1");

        migrator.setAutoScaleDefault(s1);
        migrator.migrateTeleportNetworks(s1);
        migrator.migrateGatewayDhcp(s1);
        migrator.fixWanVlanQos(s1);
        migrator.disableAutoDsliteRouting(s1);
        migrator.mapDsliteAutoHosts(s1);
        migrator.flattenNatOutboundIps(s1);
        migrator.enableDhcpdConflictChecking(s1);
        migrator.disableMdnsWhenUnset(s1);
        // This step takes no site argument.
        migrator.ensureCorporateIsolation();

        Document n = net("n");
        // 'n' is expected to lose auto scaling and its teleport flag, gateway device and DS-Lite
        // remote host.
        assertEquals(false, n.get("auto_scale_enabled"));
        assertFalse(n.containsKey("teleport_enabled") || n.containsKey("gateway_device") || n.containsKey("wan_dslite_remote_host"));
        // The NAT outbound entry without a wan is dropped, and the remaining entry keeps both its
        // fields.
        assertEquals(List.of(new Document("ip", "y").append("wan", "w")), n.get("nat_outbound_ip_addresses"));
        assertEquals(List.of(true, false), List.of(n.get("dhcpd_conflict_checking"), n.get("mdns_enabled")));
        // The layer-3 network, whose gateway_type is switch, keeps its gateway device, auto
        // scaling on and conflict checking off.
        assertEquals(List.of("bb", true, false), List.of(net("l3").get("gateway_device"), net("l3").get("auto_scale_enabled"), net("l3").get("dhcpd_conflict_checking")));
        // With VLAN 0, egress QoS 9 is expected to become 1, and the DS-Lite host 'auto-map-e-ntt'
        // is expected to turn into wan_type 'map-e,ntt'.
        assertEquals(List.of(1, "map-e,ntt"), List.of(net("w").get("wan_egress_qos"), net("w").get("wan_type")));
        // An explicit false isolation flag is kept.
        assertEquals(false, net("i").get("network_isolation_enabled"));
    }

    @Test
    void migratesNetworkServicesOncePerSite() {
        insert("site", "{_id: 's1'}");
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate'}", "{_id: 'w', site_id: 's1', purpose: 'wan'}");

        migrator.migrateNetworkServices("s1");
        // Between the two runs every network is deleted and a new one inserted, so the second run
        // shows whether the site is processed again.
        mongo.getCollection("networkconf").deleteMany(new Document());
        networks("{_id: 'later', site_id: 's1', purpose: 'corporate'}");
        migrator.migrateNetworkServices("s1");

        // The site is expected to be marked as migrated, and 'later' gets no DHCP flag, so the
        // second call left the site alone.
        assertEquals(true, find("site", "{}").get(0).get("network_services_migrated"));
        assertNull(net("later").get("dhcpd_enabled"));
    }

    @Test
    void givesLanAndWanDhcpDefaultsWhenMigratingNetworkServices() {
        // Uses a 24-character hex site id instead of 's1'.
        insert("site", "{_id: '0123456789abcdef01234567'}");
        networks("{_id: 'lan', site_id: '0123456789abcdef01234567', purpose: 'corporate'}",
                "{_id: 'w', site_id: '0123456789abcdef01234567', purpose: 'wan'}");

        migrator.migrateNetworkServices("0123456789abcdef01234567");

        // LAN networks are expected to get DHCP on and WAN networks DHCP off.
        assertEquals(List.of(true, false), List.of(net("lan").get("dhcpd_enabled"), net("w").get("dhcpd_enabled")));
    }

    @Test
    void setsAWanSlaOnWansWithoutOne() {
        networks("{_id: 'a', site_id: 's1', purpose: 'wan', wan_sla: ' '}", "{_id: 'b', site_id: 's1', purpose: 'wan', wan_sla: 'kept'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER'}",
                "{_id: 'z', site_id: 's1', purpose: 'wan', wan_sla: 'kept', firewall_zone_id: 'f'}");

        migrator.setWanSla(site("s1"), "sla1");
        migrator.removeFirewallZoneIdFromWan(site("s1"));

        // A blank ' ' sla counts as unset and gets 'sla1', while a set value is kept.
        assertEquals(List.of("sla1", "kept"), List.of(net("a").get("wan_sla"), net("b").get("wan_sla")));
        // The LTE failover WAN gets no SLA.
        assertNull(net("lte").get("wan_sla"));
        // The WAN's firewall zone id is removed.
        assertFalse(net("z").containsKey("firewall_zone_id"));
    }

    @Test
    void indexesLayer3GatewaysByTheirSwitchSlot() {
        // Slots are counted from 1: slot 1 is empty, slot 2 and slot 5 hold the same ...02 MAC,
        // slot 3 is not a MAC and slot 4 holds ...04.
        insert("setting", "{key: 'usw', site_id: 's1', layer3_switches: ['', 'aa:bb:cc:dd:ee:02', 'not-a-mac', 'aa:bb:cc:dd:ee:04', 'aa:bb:cc:dd:ee:02']}");
        networks("{_id: 'n2', site_id: 's1', gateway_type: 'switch', gateway_device: 'aa:bb:cc:dd:ee:02', inter_vlan_routing_ip: 'x'}",
                "{_id: 'new1', site_id: 's1', gateway_type: 'switch', gateway_device: 'aa:bb:cc:dd:ee:09'}",
                "{_id: 'new2', site_id: 's1', gateway_type: 'switch', gateway_device: 'aa:bb:cc:dd:ee:0a'}");

        migrator.assignInterVlanRoutingIndexes(site("s1"));

        // n2's device sits in slot 2, so it keeps index 2, and its old routing IP is removed.
        assertEquals(2, net("n2").get("gateway_index_for_intervlan_routing"));
        assertFalse(net("n2").containsKey("inter_vlan_routing_ip"));
        // The empty slot 1 and the invalid slot 3 count as free, and the two unknown gateways take
        // them in order.
        assertEquals(List.of(1, 3), List.of(net("new1").get("gateway_index_for_intervlan_routing"), net("new2").get("gateway_index_for_intervlan_routing")));
        // The usw setting is deleted after the indexes are moved onto the networks.
        assertTrue(find("setting", "{}").isEmpty());
    }

    @Test
    void resetsInterVlanRoutingOnceForASiteWithoutSwitchSettings() {
        // Only the first device has the layer3_routing feature.
        insert("device", "{site_id: 's1', type: 'usw', mac: 'aa:bb:cc:dd:ee:01', features: ['layer3_routing']}", "{site_id: 's1', type: 'usw', mac: 'x'}");
        networks("{_id: 'l3', site_id: 's1', gateway_type: 'switch', inter_vlan_routing_ip: '10.0.0.1', inter_vlan_routing_ip_order: 1}");

        migrator.resetInterVlanRoutingForSwitches(site("s1"));
        networks("{_id: 'later', site_id: 's1', gateway_type: 'switch', inter_vlan_routing_ip: '10.0.0.2'}");
        migrator.resetInterVlanRoutingForSwitches(site("s1"));

        // The first call clears both routing fields from the existing network.
        assertFalse(net("l3").containsKey("inter_vlan_routing_ip") || net("l3").containsKey("inter_vlan_routing_ip_order"));
        // The second call must skip the site, so the network inserted between the calls keeps its
        // routing IP.
        assertEquals("10.0.0.2", net("later").get("inter_vlan_routing_ip"));
        // The new usw setting records only the MAC of the layer-3 capable switch.
        assertEquals(List.of("aa:bb:cc:dd:ee:01"), find("setting", "{key: 'usw', site_id: 's1'}").get(0).get("layer3_switches"));
    }

    @Test
    void assignsFirewallZonesAndExternalIds() {
        insert("firewall_zone", "{_id: 'int', site_id: 's1', zone_key: 'internal'}", "{_id: 'ext', site_id: 's1', zone_key: 'external'}");
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate', attr_hidden_id: 'LAN'}",
                "{_id: 'g', site_id: 's1', purpose: 'guest', external_id: 'keep'}",
                "{_id: 'w', site_id: 's1', purpose: 'wan', external_id: 'old'}",
                "{_id: 'm', site_id: 's1', purpose: 'wan_magic'}");

        migrator.assignInternalFirewallZone(site("s1"));
        migrator.assignExternalZoneToWan(site("s1"));
        migrator.assignExternalFirewallZoneToWanMagic(site("s1"));
        migrator.setWanMagicInterfaceName(site("s1"));
        migrator.assignExternalIdToLocalNetworks(site("s1"));
        migrator.assignExternalIdToWanNetworks(site("s1"));

        // Local networks get the internal zone. The WAN and the wan_magic network get the external
        // zone, and the wan_magic network also gets interface name wmbond0.
        assertEquals(List.of("int", "ext", "ext", "wmbond0"), List.of(net("lan").get("firewall_zone_id"), net("w").get("firewall_zone_id"),
                net("m").get("firewall_zone_id"), net("m").get("ifname")));
        // The LAN gets a new external id, and the guest network keeps its existing 'keep'.
        assertNotNull(net("lan").get("external_id"));
        assertEquals("keep", net("g").get("external_id"));
        // The WAN's 'old' id is replaced, while the wan_magic network gets no external id.
        assertNotEquals("old", net("w").get("external_id"));
        assertNull(net("m").get("external_id"));
    }

    @Test
    void removesAnUnusedWanMagicNetwork() {
        networks("{_id: 'm1', site_id: 's1', purpose: 'wan_magic', enabled: true}", "{_id: 'w1', site_id: 's1', purpose: 'wan'}",
                "{_id: 'm2', site_id: 's2', purpose: 'wan_magic', enabled: true}", "{_id: 'w2', site_id: 's2', purpose: 'wan', wan_magic_enabled: true}",
                "{_id: 'm3', site_id: 's3', purpose: 'wan_magic'}");

        migrator.removeWanMagicIfUnused(site("s1"));
        migrator.removeWanMagicIfUnused(site("s2"));
        migrator.removeWanMagicIfUnused(site("s3"));

        // No WAN on s1 has wan_magic_enabled, so its enabled magic network is deleted.
        assertNull(net("m1"));
        // s2 has a WAN using the magic network, and s3's magic network is not enabled, so both are
        // kept.
        assertNotNull(net("m2"));
        assertNotNull(net("m3"));
    }

    @Test
    void movesOrphanedNetworksOfOldUbiosGatewaysBackToLan() {
        // Only s1's gateway runs the older 1.12.30 firmware, so only s1's networks are expected to
        // change.
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDM', version: '1.12.30'}", "{site_id: 's2', type: 'udm', model: 'UDM', version: '2.4'}");
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate', networkgroup: 'LAN2', igmp_proxy_downstream: true}",
                "{_id: 'wan', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_OLD'}",
                "{_id: 'ok', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2'}",
                "{_id: 'new', site_id: 's2', purpose: 'guest', networkgroup: 'LAN2'}");

        migrator.migrateUbiosWanNetworks(site("s1"));
        migrator.migrateUbiosWanNetworks(site("s2"));

        // The LAN in LAN2 moves back to LAN and loses its downstream flag.
        assertEquals("LAN", net("lan").get("networkgroup"));
        assertFalse(net("lan").containsKey("igmp_proxy_downstream"));
        // The WAN in group WAN_OLD is deleted, while the one in WAN2 is kept.
        assertNull(net("wan"));
        assertNotNull(net("ok"));
        // On the 2.4 site the guest network stays in LAN2.
        assertEquals("LAN2", net("new").get("networkgroup"));
    }

    @Test
    void migratesIgmpAndMdnsFlagsOfLegacyAndLayer3Networks() {
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate', igmp_forward_unknown_multicast: true}",
                "{_id: 'l3', site_id: 's1', purpose: 'corporate', gateway_type: 'switch', igmp_proxy_downstream: true, mdns_enabled: true, networkgroup: 'X'}",
                "{_id: 'pppoe', site_id: 's1', purpose: 'wan', wan_type: 'pppoe', mdns_enabled: true}",
                "{_id: 'up', site_id: 's1', purpose: 'wan', igmp_proxy_upstream: true, igmp_proxy_for: 'all', setting_preference: 'auto'}");

        migrator.migrateIgmpFloodUnknownMulticast(site("s1"));
        migrator.ensureIgmpProxyAndMdns(site("s1"));
        migrator.disableMdnsForPppoe(site("s1"));
        migrator.disableRouting(site("s1"));

        // The flag igmp_forward_unknown_multicast is renamed to igmp_flood_unknown_multicast.
        assertEquals(true, net("lan").get("igmp_flood_unknown_multicast"));
        assertFalse(net("lan").containsKey("igmp_forward_unknown_multicast"));
        // The layer-3 network is expected to move to LAN with mDNS off, and the PPPoE WAN loses
        // mDNS as well.
        assertEquals(List.of("LAN", false, false), List.of(net("l3").get("networkgroup"), net("l3").get("mdns_enabled"), net("pppoe").get("mdns_enabled")));
        // The IGMP upstream WAN is expected to switch from auto to manual.
        assertEquals("manual", net("up").get("setting_preference"));
    }
}

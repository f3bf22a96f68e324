/*
 * Runs the WAN layout steps of SiteNetworkMigrator: the cellular WAN3 on UDMA6B9 gateways, the
 * WAN2 defaults, the LTE failover WAN, 5G numbering, the UMBB GRE WAN and a few renames and
 * priorities. Each test seeds device, networkconf and sometimes firewall_zone documents for a
 * site, calls one or more steps and checks the stored networks and device port overrides. Several
 * steps are called twice to show that a second run adds nothing. Data seeded on other sites, or on
 * devices that are not gateways, checks that a step changes only the site and gateway kinds it
 * targets.
 */
package com.alvavia.service.ap.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvavia.ServiceTest;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class WanTopologyStepsTest extends ServiceTest {

    private final SiteNetworkMigrator migrator = bean(SiteNetworkMigrator.class);

    @Test
    void createsTheCellularWan3OnlyOnItsOwnSite() {
        // A UDMA6B9 gateway on s1; s2 has no gateway, so its WAN3 must stay as it is.
        insert("device", "{_id: 'g1', site_id: 's1', type: 'udm', model: 'UDMA6B9', mac: 'aa'}");
        networks("{_id: 'a', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN3'}",
                "{_id: 'b', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN3'}");

        // The second call checks that rerunning the step does not create a second cellular WAN3.
        migrator.createWan3NetworkOnUdma6(site("s1"));
        migrator.createWan3NetworkOnUdma6(site("s1"));

        // The plain WAN3 'a' on s1 is removed, while s2's WAN3 is left alone.
        assertNull(net("a"));
        assertNotNull(net("b"));
        List<Document> wan3 = find("networkconf", "{site_id: 's1', wan_networkgroup: 'WAN3'}");
        // Exactly one WAN3 remains on s1 after both runs, and it is the cellular one.
        assertEquals(1, wan3.size());
        assertEquals("Internet 3 (Cellular)", wan3.get(0).get("name"));
        assertEquals("wwan0", wan3.get(0).get("ifname"));
    }

    @Test
    void movesARegularWan3ToTheFirstFreeGroupAndRebindsItsPort() {
        // The eth1 port override points at WAN3 and has to follow the network when WAN3 is moved.
        insert("device", "{_id: 'g1', site_id: 's1', type: 'udm', model: 'UDMA6B9', mac: 'aa',"
                + " ethernet_overrides: [{ifname: 'eth1', networkgroup: 'WAN3'}]}");
        // WAN3, WAN4 and the LTE failover group are taken, while WAN and WAN2 are unused.
        networks("{_id: 'w3', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN3'}",
                "{_id: 'w4', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN4'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER'}");

        migrator.ensureWan3Network(site("s1"));

        // The plain WAN3 lands in WAN5: WAN4 is taken, and the unused WAN and WAN2 are not chosen.
        assertEquals("WAN5", net("w3").get("wan_networkgroup"));
        assertEquals("Internet 3 (Cellular)", find("networkconf", "{wan_networkgroup: 'WAN3'}").get(0).get("name"));
        Document gateway = find("device", "{_id: 'g1'}").get(0);
        // The gateway's port override moves with it, from WAN3 to WAN5.
        assertEquals("WAN5", gateway.getList("ethernet_overrides", Document.class).get(0).get("networkgroup"));
    }

    @Test
    void turnsARegularWan3IntoALanWhenNoGroupIsFree() {
        // This override has no ifname, so it is matched by its networkgroup only.
        insert("device", "{_id: 'g1', site_id: 's1', type: 'udm', model: 'UDMA6B9', mac: 'aa',"
                + " ethernet_overrides: [{networkgroup: 'WAN3'}]}");
        networks("{_id: 'w3', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN3'}");
        // Fills WAN4 through WAN9, six networks, so no group is left to move WAN3 into.
        for (int i = 4; i <= 9; i++) {
            networks("{_id: 'w" + i + "', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN" + i + "'}");
        }

        migrator.ensureWan3Network(site("s1"));

        // With no free group, the plain WAN3 is deleted and its port is turned into a LAN port.
        assertNull(net("w3"));
        assertEquals("LAN", find("device", "{}").get(0).getList("ethernet_overrides", Document.class).get(0).get("networkgroup"));
    }

    @Test
    void ensuresAnUndeletableWan2WithTheExternalZone() {
        // A UXGB gateway with usg2_caps 1024 gets a WAN2; an external firewall zone is seeded so
        // the new WAN can be linked to it.
        insert("device", "{site_id: 's1', type: 'uxg', model: 'UXGB', usg2_caps: 1024}");
        insert("firewall_zone", "{_id: 'ext', site_id: 's1', zone_key: 'external'}");
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN'}");

        migrator.ensureWanDefaults(site("s1"));

        // The created WAN2 uses DHCP in failover-only mode, cannot be deleted and is linked to the
        // external zone 'ext'.
        Document wan2 = find("networkconf", "{wan_networkgroup: 'WAN2'}").get(0);
        assertEquals("failover-only", wan2.get("wan_load_balance_type"));
        assertEquals("dhcp", wan2.get("wan_type"));
        assertEquals(true, wan2.get("attr_no_delete"));
        assertEquals("ext", wan2.get("firewall_zone_id"));
    }

    @Test
    void wanPortsDecideWan2Support() {
        // s1's UXGB has a port bound to WAN2; s2's has only 'wan' and 'lan' ports; s3 has only a
        // switch, even though it carries usg2_caps.
        insert("device", "{site_id: 's1', type: 'uxg', model: 'UXGB', port_table: [{name: 'wan'}, {name: 'x', networkgroup: 'WAN2'}]}",
                "{site_id: 's2', type: 'uxg', model: 'UXGB', port_table: [{name: 'wan'}, {name: 'lan'}]}",
                "{site_id: 's3', type: 'usw', usg2_caps: 1024}");
        // The step runs once per site, and each run must touch only its own site.
        for (String siteId : List.of("s1", "s2", "s3")) {
            migrator.ensureWan2Network(site(siteId));
        }

        // Only s1 gets a WAN2; neither s2 nor the switch-only s3 gets any network.
        assertEquals(1, find("networkconf", "{site_id: 's1', wan_networkgroup: 'WAN2'}").size());
        assertEquals(0, find("networkconf", "{site_id: 's2'}").size());
        assertEquals(0, find("networkconf", "{site_id: 's3'}").size());
    }

    @Test
    void removesNonPrimaryWansFromAGatewayWithoutWanPorts() {
        // A UXGB with no port table has no extra WAN ports.
        insert("device", "{site_id: 's1', type: 'uxg', model: 'UXGB'}");
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN'}",
                "{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER'}");

        migrator.ensureEthernetOverrides(site("s1"));

        // The primary WAN and the LTE failover WAN stay; WAN2, which has no port, is removed.
        assertNotNull(net("w1"));
        assertNull(net("w2"));
        assertNotNull(net("lte"));
    }

    @Test
    void addsOneLteFailoverWanForAnLteModem() {
        // The LTE modem is on a switch, not on a gateway.
        insert("device", "{site_id: 's1', type: 'usw', features: ['lte_modem']}");
        insert("firewall_zone", "{_id: 'ext', site_id: 's1', zone_key: 'external'}");

        // A second call must not add a second LTE failover WAN.
        migrator.ensureLteFailoverWan(site("s1"));
        migrator.ensureLteFailoverWan(site("s1"));

        List<Document> lte = find("networkconf", "{site_id: 's1'}");
        // Only one network exists for s1 after both runs, and it is the LTE failover WAN.
        assertEquals(1, lte.size());
        assertEquals("WAN_LTE_FAILOVER", lte.get(0).get("wan_networkgroup"));
        assertEquals("static", lte.get(0).get("wan_type"));
        assertEquals("failover-only", lte.get(0).get("wan_load_balance_type"));
        assertEquals("ext", lte.get(0).get("firewall_zone_id"));
        // The shared static template must stay without a site_id after use, so one site's id is
        // never carried into the networks of another site.
        assertNull(SiteNetworkMigrator.LTE_FAILOVER_WAN_CONF.get("site_id"));
    }

    @Test
    void numbersTheWansOfUmbbDevices() {
        // The UMBB device is bound to WAN2.
        insert("device", "{site_id: 's1', type: 'umbb', model: 'UMBBE630', wan_networkgroup: 'WAN2'}");
        // WAN and WAN2 keep their default names, while the WAN5 network carries a custom name and
        // the WAN_5G hidden id.
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN', name: 'Internet 1'}",
                "{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', name: 'Internet 2'}",
                "{_id: 'w5', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN5', name: 'Mine', attr_hidden_id: 'WAN_5G'}");

        migrator.assign5gIndexes(site("s1"));

        // The primary WAN gets no 5G index.
        assertNull(net("w1").get("wan_5g_index"));
        // WAN2, the UMBB's group, gets index 1, alias "5G A" and the name "UniFi 5G A" in place of
        // "Internet 2".
        assertEquals(List.of(1, "5G A", "UniFi 5G A"), List.of(net("w2").get("wan_5g_index"), net("w2").get("wan_group_alias"), net("w2").get("name")));
        // The WAN_5G network gets index 2 and alias "5G B" but keeps its custom name "Mine".
        assertEquals(List.of(2, "5G B", "Mine"), List.of(net("w5").get("wan_5g_index"), net("w5").get("wan_group_alias"), net("w5").get("name")));
    }

    @Test
    void givesTheCellularWan3TheFirst5gIndex() {
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDMA6B9'}");
        // The cellular WAN3 has no index yet, while o1 and o2 hold indexes 1 and 2.
        networks("{_id: 'c', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN3', attr_hidden_id: 'WAN_5G', ifname: 'wwan0', name: 'Internet 3 (Cellular)'}",
                "{_id: 'o1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN4', wan_5g_index: 1, name: 'UniFi 5G A'}",
                "{_id: 'o2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN5', wan_5g_index: 2, name: 'Own name'}");

        migrator.migrateUdma6Wan5gIndexes(site("s1"));

        // The cellular WAN3 takes index 1 and the name "UniFi 5G A".
        assertEquals(List.of(1, "UniFi 5G A"), List.of(net("c").get("wan_5g_index"), net("c").get("name")));
        // o1 moves from 1 to 2, and its default style name follows to "UniFi 5G B".
        assertEquals(List.of(2, "UniFi 5G B"), List.of(net("o1").get("wan_5g_index"), net("o1").get("name")));
        // o2 moves from 2 to 3 and keeps its own name.
        assertEquals(List.of(3, "Own name"), List.of(net("o2").get("wan_5g_index"), net("o2").get("name")));
    }

    @Test
    void turnsTheLteFailoverWanIntoTheUmbbGreWan() {
        // The UDM gateway and a UMBB with MAC 'mm' sit on the same site.
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDM'}", "{site_id: 's1', type: 'umbb', mac: 'mm'}");
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER', attr_hidden_id: 'WAN_LTE_FAILOVER'}");

        migrator.migrateUmbbWanNetwork(site("s1"));

        Document gre = net("lte");
        // The LTE failover network becomes the WAN2 GRE WAN on gre1, with the UMBB's MAC as its
        // tunnel device and failover priority 2.
        assertEquals(List.of("WAN2", "gre1", "mm", 2), List.of(gre.get("wan_networkgroup"), gre.get("ifname"), gre.get("lan_tunnel_wan_device"), gre.get("wan_failover_priority")));
    }

    @Test
    void renamesTheLteWanAndPinsLteFailoverPriority() {
        networks("{_id: 'l1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE1'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER'}");

        migrator.renameLteWanToWan3(site("s1"));
        migrator.setLteFailoverPriority(site("s1"));

        // WAN_LTE1 becomes WAN3, with the WAN_5G hidden id and ifname wwan0.
        assertEquals(List.of("WAN3", "WAN_5G", "wwan0"), List.of(net("l1").get("wan_networkgroup"), net("l1").get("attr_hidden_id"), net("l1").get("ifname")));
        // The LTE failover WAN is pinned to priority -1.
        assertEquals(-1, net("lte").get("wan_failover_priority"));
    }

    @Test
    void setsTheWanTypeOfADisabledWan2OnUgw3FromItsSettings() {
        insert("device", "{site_id: 's1', type: 'ugw', model: 'UGW3'}");
        // A disabled WAN2 on a UGW3 that has a wan_username set.
        networks("{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', wan_type: 'disabled', wan_username: 'u'}");

        migrator.setWan2DisabledOnUgw3(site("s1"));

        // The username leads the step to set the WAN type to PPPoE.
        assertEquals("pppoe", net("w2").get("wan_type"));
    }
}

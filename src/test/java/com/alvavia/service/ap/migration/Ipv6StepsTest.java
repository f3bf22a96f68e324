/*
 * Tests the IPv6 steps of SiteNetworkMigrator on the in-memory database. Each test inserts
 * networkconf documents for site s1, calls one or more steps with a Site holding that id and reads
 * the documents back. Inputs pair documents a step should change with documents it should leave
 * alone, so the assertions pin down both which networks a step picks and what it writes.
 */
package com.alvavia.service.ap.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvavia.ServiceTest;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class Ipv6StepsTest extends ServiceTest {

    /**
     * Field initialisers run for each test instance after the static context exists, so the bean
     * can be fetched here.
     */
    private final SiteNetworkMigrator migrator = bean(SiteNetworkMigrator.class);

    private List<Object> range(String id) {
        // Reads both bounds fresh from the database. A missing field shows up as null in the list.
        return List.of(net(id).get("dhcpdv6_start"), net(id).get("dhcpdv6_stop"));
    }

    @Test
    void keepsOnlyTheHostPartOfDhcpv6Ranges() {
        // 'off' has neither dhcpdv6_enabled nor a subnet and is expected to be left as it is.
        networks("{_id: 'st', site_id: 's1', ipv6_interface_type: 'static', ipv6_subnet: '2001:db8::1/56', dhcpdv6_enabled: true,"
                        + " dhcpdv6_start: '2001:db8:0:12::100', dhcpdv6_stop: '2001:db8:0:0:aa::5'}",
                "{_id: 'pd', site_id: 's1', ipv6_interface_type: 'pd', ipv6_subnet: '2001:db8::/48', dhcpdv6_enabled: true,"
                        + " dhcpdv6_start: '2001:db8:0:1::10', dhcpdv6_stop: '2001:db8:0:1::20'}",
                "{_id: 'off', site_id: 's1', ipv6_interface_type: 'static', dhcpdv6_start: '2001:db8::100', dhcpdv6_stop: '2001:db8::200'}");

        migrator.fixDhcpv6Ranges(site("s1"));

        // Under the /56 subnet of 'st', 2001:db8:0:12::100 keeps only the bits after the prefix.
        // The prefix ends inside the fourth group, whose low byte 12 survives, which gives
        // ::12:0:0:0:100. The stop bound likewise becomes ::aa:0:0:5.
        assertEquals(List.of("::12:0:0:0:100", "::aa:0:0:5"), range("st"));
        // For the pd network the expected bounds are just ::10 and ::20, shorter than the host
        // part of a /48 would be, so prefix-delegated networks follow another rule.
        assertEquals(List.of("::10", "::20"), range("pd"));
        assertEquals(List.of("2001:db8::100", "2001:db8::200"), range("off"));
    }

    @Test
    void repairsBoundsWithADoubledPrefix() {
        networks("{_id: 'n', site_id: 's1', ipv6_interface_type: 'static', dhcpdv6_enabled: true,"
                + " dhcpdv6_start: '::2001:db8::5', dhcpdv6_stop: 'junk!'}",
                "{_id: 'short', site_id: 's1', ipv6_interface_type: 'static', dhcpdv6_enabled: true, dhcpdv6_start: 'x'}");

        // '::2001:db8::5' holds two '::' and is expected to shrink to '::5'. 'junk!' and the lone
        // start 'x' of a network with no stop stay unchanged.
        migrator.fixDhcpv6RangeOutside(site("s1"));

        assertEquals(List.of("::5", "junk!"), range("n"));
        assertEquals("x", net("short").get("dhcpdv6_start"));
    }

    @Test
    void appliesIpv6Defaults() {
        networks("{_id: 'auto', site_id: 's1', setting_preference: 'auto', ipv6_interface_type: 'static',"
                        + " ipv6_subnet: '2001:db8::1/64', dhcpdv6_start: '::9', ipv6_ra_enabled: false}",
                "{_id: 'manual', site_id: 's1', ipv6_interface_type: 'static', ipv6_subnet: '2001:db8::1/64',"
                        + " dhcpdv6_enabled: true, ipv6_ra_enabled: false}");

        migrator.applyIpv6Defaults(site("s1"));

        Document auto = net("auto");
        // The auto network is expected to be reset to defaults: interface type none, router
        // advertisements on, priority high and the listed lease time.
        assertEquals(List.of("none", true, "high", 86400), List.of(auto.get("ipv6_interface_type"), auto.get("ipv6_ra_enabled"),
                auto.get("ipv6_ra_priority"), auto.get("dhcpdv6_leasetime")));
        // Resetting the auto network also removes its own subnet and range start.
        assertFalse(auto.containsKey("ipv6_subnet") || auto.containsKey("dhcpdv6_start"));
        Document manual = net("manual");
        // The manual network keeps its static type, subnet and disabled advertisements, and gains
        // the lease time and a 'dhcpv6' client address assignment.
        assertEquals(List.of("static", false, 86400, "dhcpv6", "2001:db8::1/64"), List.of(manual.get("ipv6_interface_type"),
                manual.get("ipv6_ra_enabled"), manual.get("dhcpdv6_leasetime"), manual.get("ipv6_client_address_assignment"), manual.get("ipv6_subnet")));
        // The shared default map must not carry an _id field.
        assertNull(SiteNetworkMigrator.DEFAULT_IPV6_CONFIG.get("_id"));
    }

    @Test
    void clampsAnAutoRangeIntoItsSubnet() {
        networks("{_id: 'n', site_id: 's1', ipv6_setting_preference: 'auto', ipv6_interface_type: 'static', ipv6_subnet: '2001:db8::/64',"
                        + " dhcpdv6_start: '2001:db9::1', dhcpdv6_stop: '2001:db8::ff'}",
                "{_id: 'ok', site_id: 's1', ipv6_setting_preference: 'auto', ipv6_interface_type: 'static', ipv6_subnet: '2001:db8::/64',"
                        + " dhcpdv6_start: '2001:db8::1', dhcpdv6_stop: '2001:db8::ff'}");

        migrator.fixDhcpv6RangeForSubnet(site("s1"));

        // 'n' starts outside its /64 (2001:db8:: versus 2001:db9::1), so its start is expected to
        // move to the subnet's first address, 2001:db8::. 'ok' lies inside and keeps its range.
        assertEquals(List.of("2001:db8::", "2001:db8::ff"), range("n"));
        assertEquals(List.of("2001:db8::1", "2001:db8::ff"), range("ok"));
    }

    @Test
    void dropsDhcpv6WhereIpv6CannotServeIt() {
        networks("{_id: 'none', site_id: 's1', ipv6_subnet: '2001:db8::1/64', dhcpdv6_enabled: true}",
                "{_id: 'pd', site_id: 's1', ipv6_interface_type: 'pd', ipv6_subnet: '2001:db8::1/64', dhcpdv6_enabled: true}",
                "{_id: 'st', site_id: 's1', ipv6_interface_type: 'static', ipv6_subnet: '2001:db8::1/64', dhcpdv6_enabled: true}");

        migrator.removeDhcpv6ForInvalidIpv6(site("s1"));

        // With no interface type, both the subnet and the DHCPv6 flag are removed. A pd network
        // loses its subnet, and a static one keeps DHCPv6 on.
        assertFalse(net("none").containsKey("ipv6_subnet") || net("none").containsKey("dhcpdv6_enabled"));
        assertFalse(net("pd").containsKey("ipv6_subnet"));
        assertEquals(true, net("st").get("dhcpdv6_enabled"));
    }

    @Test
    void disablesWanIpv6WhenANetworkHasIpv6Off() {
        networks("{_id: 'lan', site_id: 's1', purpose: 'corporate', ipv6_enabled: false}",
                "{_id: 'w', site_id: 's1', purpose: 'wan', ipv6_enabled: true, wan_type_v6: 'slaac', wan_ipv6: '2001:db8::2'}");

        // One LAN has IPv6 off, so the WAN is expected to switch IPv6 off as well.
        migrator.disableWanIpv6(site("s1"));

        Document wan = net("w");
        // The switched-off WAN gets wan_type_v6 'disabled' and a PD size of 64, and its static
        // wan_ipv6 is removed.
        assertEquals(List.of(false, "disabled", 64), List.of(wan.get("ipv6_enabled"), wan.get("wan_type_v6"), wan.get("wan_dhcpv6_pd_size")));
        assertFalse(wan.containsKey("wan_ipv6"));
    }

    @Test
    void removesDhcpv6Options23And24() {
        networks("{_id: 'a', site_id: 's1', purpose: 'wan', wan_dhcpv6_options: [{optionNumber: 23}, {optionNumber: 7}, {value: 'x'}]}",
                "{_id: 'b', site_id: 's1', purpose: 'wan', wan_dhcpv6_options: [{optionNumber: 24}]}");

        migrator.removeDhcpv6Options23And24(site("s1"));

        // Only entries with optionNumber 23 or 24 are dropped, and entries without a number stay.
        // A list that ends up empty is removed as a field, as for 'b'.
        assertEquals(List.of(new Document("optionNumber", 7), new Document("value", "x")), net("a").get("wan_dhcpv6_options"));
        assertFalse(net("b").containsKey("wan_dhcpv6_options"));
    }

    @Test
    void setsWanDelegationAndStatelessPdSize() {
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDM'}");
        networks("{_id: 'slaac', site_id: 's1', purpose: 'wan', wan_type_v6: 'slaac'}",
                "{_id: 'none', site_id: 's1', purpose: 'wan'}");

        // The two steps run in this order on a site whose gateway is a UDM.
        migrator.setDelegationTypes(site("s1"));
        migrator.migrateDhcpv6Stateless(site("s1"));

        // The slaac WAN is expected to get delegation 'pd', type 'dhcpv6' and the PD size flag.
        assertEquals(List.of("pd", "dhcpv6", true), List.of(net("slaac").get("ipv6_wan_delegation_type"),
                net("slaac").get("wan_type_v6"), net("slaac").get("wan_dhcpv6_pd_size_enabled")));
        // A WAN without wan_type_v6 gets delegation 'none' and still no type.
        assertEquals("none", net("none").get("ipv6_wan_delegation_type"));
        assertNull(net("none").get("wan_type_v6"));
    }

    @Test
    void resetsIpv6FieldsOfSimpleSteps() {
        insert("device", "{site_id: 's1', type: 'ugw', model: 'UGW3'}");
        networks("{_id: 'auto', site_id: 's1', purpose: 'corporate', ipv6_setting_preference: 'auto', ipv6_enabled: true,"
                        + " ipv6_pd_prefixid: '1', ipv6_pd_auto_prefixid_enabled: true}",
                "{_id: 'off', site_id: 's1', purpose: 'guest', ipv6_subnet: '2001:db8::1/64'}",
                "{_id: 'w', site_id: 's1', purpose: 'wan', ipv6_enabled: true, wan_dhcpv6_pd_size_enabled: true}");

        // Six steps run one after another on a site whose gateway is a UGW3.
        migrator.resetAutoDhcpv6Range(site("s1"));
        migrator.removeIpv6SubnetForDisabled(site("s1"));
        migrator.disableAutoPrefixIdOnUgw(site("s1"));
        migrator.removeDhcpv6PdSizeEnabled(site("s1"));
        migrator.disableDhcpv6PdSizeAuto(site("s1"));
        migrator.enableIpv6OnLocalAndWanNetworks(site("s1"));

        // The auto LAN's range is expected to be reset to '::2' through '::7d1'.
        assertEquals(List.of("::2", "::7d1"), range("auto"));
        // Auto prefix ids are expected to be turned off on this UGW3 site.
        assertEquals(false, net("auto").get("ipv6_pd_auto_prefixid_enabled"));
        assertFalse(net("off").containsKey("ipv6_subnet"));
        // 'off' had no ipv6_enabled field; it loses its subnet and is expected to end with IPv6
        // enabled and interface type none.
        assertEquals(List.of(true, "none"), List.of(net("off").get("ipv6_enabled"), net("off").get("ipv6_interface_type")));
        // The WAN's pd-size-enabled flag is removed, and the auto flag is set explicitly to false.
        assertFalse(net("w").containsKey("wan_dhcpv6_pd_size_enabled"));
        assertEquals(false, net("w").get("wan_dhcpv6_pd_size_auto"));
    }
}

/*
 * Unit tests of small value types that need no database or Spring context. They cover the mapping
 * of network Reason constants to error codes, retry-percent buckets, widget sets, VPN client
 * events, and the timezone list read from the class path through ResourceLoader.
 */
package com.alvavia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvavia.service.network.validation.NetworkConfigError;
import com.alvavia.service.retrystats.RetryCategory;
import com.alvavia.service.retrystats.SiteWidgetSet;
import com.alvavia.service.system.ResourceLoader;
import com.alvavia.service.system.TimezoneProvider;
import com.alvavia.service.validation.network.result.NetworkReasons;
import com.alvavia.service.vpn.events.VpnClientConnectedEvent;
import com.alvavia.service.vpn.events.VpnClientDisconnectedEvent;
import com.alvavia.service.vpnclient.model.VpnClient;
import com.alvavia.ui.dashboard.widget.model.Widget;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ValueTypesTest {

    @Test
    void mapsEveryReasonToItsOwnErrorCode() {
        // Maps every Reason constant, so a Reason added without its own code makes one of the
        // checks below fail.
        List<NetworkConfigError> codes = Arrays.stream(NetworkReasons.Reason.values()).map(NetworkConfigError::fromReason).toList();

        // No reason may map to INVALID_TEMPLATE, and the size comparison with the Set copy
        // requires every code in the list to be distinct.
        assertFalse(codes.contains(NetworkConfigError.INVALID_TEMPLATE));
        assertEquals(codes.size(), Set.copyOf(codes).size());
        assertEquals(NetworkConfigError.IPV4_VLAN_ID_USED, NetworkConfigError.fromReason(NetworkReasons.Reason.VLAN_ID_CONFLICT));
        assertEquals(NetworkConfigError.IPV6_PD_REQUIRES_DHCPV6_WAN, NetworkConfigError.fromReason(NetworkReasons.Reason.IPV6_NON_PD_ENABLED_WAN));
    }

    @Test
    void putsRetryPercentsIntoBucketsByTheirLowerBound() {
        // Each bucket includes its lower bound: 5.0 lands in FROM_5_TO_10 and 25.0 in ABOVE_25. A
        // negative -1.0 is expected in the first bucket and NaN in ABOVE_25.
        assertEquals(List.of(RetryCategory.FROM_0_TO_5, RetryCategory.FROM_0_TO_5, RetryCategory.FROM_5_TO_10, RetryCategory.FROM_10_TO_15,
                        RetryCategory.FROM_15_TO_20, RetryCategory.FROM_20_TO_25, RetryCategory.FROM_20_TO_25, RetryCategory.ABOVE_25, RetryCategory.ABOVE_25),
                List.of(-1.0, 4.99, 5.0, 10.0, 15.0, 20.0, 24.99, 25.0, Double.NaN).stream().map(RetryCategory::fromRetryPercent).toList());
    }

    @Test
    void eventsCarryWhatTheyWereGiven() {
        Widget widget = new Widget("retries");
        VpnClient client = new VpnClient();
        client.put("name", "laptop");

        // SiteWidgetSet.of with a single widget must equal the record built from a one-element
        // set.
        assertEquals(new SiteWidgetSet("s1", Set.of(widget)), SiteWidgetSet.of("s1", widget));
        assertEquals("s1", SiteWidgetSet.of("s1", widget).siteId());
        VpnClientConnectedEvent connected = new VpnClientConnectedEvent(client);
        VpnClientDisconnectedEvent disconnected = new VpnClientDisconnectedEvent(client);
        // Each event must report its fixed name and hand back the very client instance it was
        // given, which assertSame checks by identity.
        assertEquals(List.of("vpn_client_connected", "vpn_client_disconnected"), List.of(connected.getName(), disconnected.getName()));
        assertSame(client, connected.getPayload());
        assertSame(client, disconnected.getPayload());
    }

    @Test
    void loadsTimezonesOnceFromTheClassPath() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Both objects are built by hand from a plain ObjectMapper, without Spring, so the
        // timezone data comes from the test class path through ResourceLoader.
        TimezoneProvider provider = new TimezoneProvider(new ResourceLoader(objectMapper), objectMapper);

        var timezones = provider.getTimezones();

        assertEquals("Europe/Berlin", timezones.get("Europe/Berlin").zoneId());
        // ZoneId.of throws for an unknown zone id, so every entry of the resource must name a zone
        // Java knows.
        timezones.values().forEach(entry -> ZoneId.of(entry.zoneId()));
        // A second call must give a map equal to the first.
        assertEquals(timezones, provider.getTimezones());
    }
}

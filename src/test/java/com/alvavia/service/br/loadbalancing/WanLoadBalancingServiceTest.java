/*
 * Checks how WanLoadBalancingService reads, checks and applies per-site WAN load balancing
 * settings and fixes the remaining WANs when one WAN is removed, along with the codes and
 * parameters of the WAN error types. Before each test, s1 gets a UDM gateway with the
 * wan_load_balancing feature and a WAN status, three numbered WANs (weights 60 and 40 plus a
 * failover-only one with an SLA), an LTE failover WAN at priority -1 and a LAN. Site s2 gets a
 * UXGB gateway without that feature and one WAN. Requests are built with entry helpers named after
 * each group's alias, and every rejected request must leave networkconf exactly as it was.
 */
package com.alvavia.service.br.loadbalancing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavia.ServiceTest;
import com.alvavia.ace.api.ApiError;
import com.alvavia.data.Device;
import com.alvavia.data.NetworkConfig;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;
import com.alvavia.service.br.wan.error.ActiveWanNotFirstPriorityError;
import com.alvavia.service.br.wan.error.DistributedModeNotSupportedError;
import com.alvavia.service.br.wan.error.InvalidLteWanPriorityError;
import com.alvavia.service.br.wan.error.InvalidWanPriorityError;
import com.alvavia.service.br.wan.error.InvalidWeightDistributionError;
import com.alvavia.service.br.wan.error.MissingWanNetworkGroupError;
import com.alvavia.service.br.wan.error.MissingWeightedWanError;
import com.alvavia.service.br.wan.error.MultipleFailoverOnlyWanError;
import com.alvavia.service.br.wan.error.UnknownWanInterfaceError;
import com.alvavia.service.br.wan.error.WeightUnsupportedOnLteError;
import com.alvavia.service.system.NetworkConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WanLoadBalancingServiceTest extends ServiceTest {

    private static final WanLoadBalanceType WEIGHTED = WanLoadBalanceType.WEIGHTED;
    private static final WanLoadBalanceType FAILOVER = WanLoadBalanceType.FAILOVER_ONLY;

    private final WanLoadBalancingService service = bean(WanLoadBalancingService.class);

    @BeforeEach
    void seedSite() {
        // last_wan_status marks WAN online and WAN2 offline; WAN3 has no entry.
        insert("device", "{site_id: 's1', type: 'udm', model: 'UDM', mac: 'gw', features: ['wan_load_balancing'],"
                + " last_wan_status: {WAN: 'online', WAN2: 'offline'}}", "{site_id: 's2', type: 'uxg', model: 'UXGB'}");
        // The stored names ('One', 'Two', ...) differ from the group aliases, so the read tests
        // rename entries before comparing.
        networks("{_id: 'w1', site_id: 's1', name: 'One', purpose: 'wan', wan_networkgroup: 'WAN', wan_load_balance_type: 'weighted', wan_load_balance_weight: 60, wan_failover_priority: 1}",
                "{_id: 'w2', site_id: 's1', name: 'Two', purpose: 'wan', wan_networkgroup: 'WAN2', wan_load_balance_type: 'weighted', wan_load_balance_weight: 40, wan_failover_priority: 2}",
                "{_id: 'w3', site_id: 's1', name: 'Three', purpose: 'wan', wan_networkgroup: 'WAN3', wan_load_balance_type: 'failover-only', wan_failover_priority: 3, wan_sla: 'sla'}",
                "{_id: 'lte', site_id: 's1', name: 'LTE', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER', wan_load_balance_type: 'weighted', wan_failover_priority: -1}",
                "{_id: 'lan', site_id: 's1', purpose: 'corporate'}",
                "{_id: 'x1', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN', wan_load_balance_type: 'weighted', wan_failover_priority: 1}");
    }

    /**
     * Names each entry after its group's alias, and turns a null weight into an empty Optional so
     * a request can leave the weight out.
     */
    private static WanInterfaceConfiguration entry(WanGroup group, WanLoadBalanceType type, Integer weight, int priority) {
        return WanInterfaceConfiguration.builder().name(group.getAlias()).wanNetworkGroup(group).loadBalanceType(type)
                .loadBalanceWeight(Optional.ofNullable(weight)).failoverPriority(priority).build();
    }

    private static WanLoadBalancingConfiguration request(String siteId, WanLoadBalanceType type, WanInterfaceConfiguration... entries) {
        return WanLoadBalancingConfiguration.builder().siteId(siteId).loadBalanceType(type).wanInterfaces(List.of(entries)).build();
    }

    /**
     * Builds a request for site s1, which holds the full WAN set.
     */
    private static WanLoadBalancingConfiguration request(WanLoadBalanceType type, WanInterfaceConfiguration... entries) {
        return request("s1", type, entries);
    }

    @Test
    void readsTheStoredConfigurationAndStatus() {
        WanLoadBalancingConfiguration configuration = service.getLoadBalancingConfiguration("s1");
        WanLoadBalancingStatus status = service.getLoadBalancingStatus("s1");

        // Only the first two entries are compared, each rebuilt with its alias as the name so it
        // can equal entry().
        assertEquals(List.of(entry(WanGroup.WAN, WEIGHTED, 60, 1), entry(WanGroup.WAN2, WEIGHTED, 40, 2)), configuration.getWanInterfaces().subList(0, 2)
                .stream().map(wan -> WanInterfaceConfiguration.builder().from(wan).name(wan.getWanNetworkGroup().getAlias()).build()).toList());
        assertEquals(WEIGHTED, configuration.getLoadBalanceType());
        // The failover-only third WAN keeps its stored SLA.
        assertEquals(Optional.of("sla"), configuration.getWanInterfaces().get(2).getWanSla());
        // The test expects exactly three states in this order; the third, with no entry in
        // last_wan_status, is UNKNOWN.
        assertEquals(List.of(WanInterfaceState.ONLINE, WanInterfaceState.OFFLINE, WanInterfaceState.UNKNOWN),
                status.getWanInterfaceStatuses().stream().map(WanInterfaceStatus::getState).toList());
        // s1 is both enabled and supported, while s2, whose gateway lacks the feature, is neither.
        assertTrue(service.isLoadBalancingEnabled("s1") && service.isLoadBalancingSupported("s1"));
        assertFalse(service.isLoadBalancingEnabled("s2") || service.isLoadBalancingSupported("s2"));
        Device gateway = bean(NetworkConfigService.class).findDevice("s1").orElseThrow();
        List<NetworkConfig> wans = bean(NetworkConfigService.class).findWanNetworks("s1");
        assertTrue(service.canEnableLoadBalancing(gateway, wans));
        // The same gateway paired with only the second and third WANs from findWanNetworks cannot
        // enable load balancing.
        assertFalse(service.canEnableLoadBalancing(gateway, wans.subList(1, 3)));
    }

    @Test
    void appliesAValidConfigurationAndReadsItBack() {
        // In failover mode WAN2 is the single weighted WAN at priority 1 with no weight, and WAN3
        // is failover-only but carries a weight of 10.
        WanLoadBalancingConfiguration applied = service.applyConfiguration(request(FAILOVER, entry(WanGroup.WAN2, WEIGHTED, null, 1),
                entry(WanGroup.WAN, FAILOVER, null, 3), entry(WanGroup.WAN3, FAILOVER, 10, 2), entry(WanGroup.LTE_FAILOVER, FAILOVER, null, -1)));

        assertEquals(FAILOVER, applied.getLoadBalanceType());
        // WAN2's stored weight is removed because the request gave none.
        assertEquals(List.of("weighted", 1, false), List.of(net("w2").get("wan_load_balance_type"), net("w2").get("wan_failover_priority"),
                net("w2").containsKey("wan_load_balance_weight")));
        assertEquals(List.of("failover-only", 3), List.of(net("w1").get("wan_load_balance_type"), net("w1").get("wan_failover_priority")));
        // WAN3 keeps its weight of 10 although it is failover-only, moves to priority 2 and loses
        // its SLA because the request gave none.
        assertEquals(List.of(10, 2, false), List.of(net("w3").get("wan_load_balance_weight"), net("w3").get("wan_failover_priority"), net("w3").containsKey("wan_sla")));
        // The LTE WAN stays "weighted" even though the request asked for failover-only.
        assertEquals("weighted", net("lte").get("wan_load_balance_type"));
    }

    @Test
    void eachInvalidRequestThrowsItsOwnErrorAndSavesNothing() {
        // The base entries form a valid set: two weighted WANs at 50 and 50, a failover WAN3 at
        // priority 3 and the LTE WAN at -1.
        WanInterfaceConfiguration wan = entry(WanGroup.WAN, WEIGHTED, 50, 1);
        WanInterfaceConfiguration wan2 = entry(WanGroup.WAN2, WEIGHTED, 50, 2);
        WanInterfaceConfiguration wan3 = entry(WanGroup.WAN3, FAILOVER, null, 3);
        WanInterfaceConfiguration lte = entry(WanGroup.LTE_FAILOVER, FAILOVER, null, -1);
        // Snapshot used to show that no rejected request writes anything.
        List<Document> before = find("networkconf", "{}");
        // Pairs each error with a request built to trigger it: s2 lacks the feature; WAN5 is not
        // on s1; WAN3 is left out; no WAN is weighted in failover mode; two are weighted in
        // failover mode; the LTE WAN has a weight; weights add up to 50 + 40 = 90; WAN3 sits at 4
        // and leaves a gap; the LTE WAN is at 4; the only weighted WAN sits at priority 2.
        Map<Class<? extends ApiException>, WanLoadBalancingConfiguration> requests = Map.of(
                DistributedModeNotSupportedError.class, request("s2", WEIGHTED, entry(WanGroup.WAN, WEIGHTED, 100, 1)),
                UnknownWanInterfaceError.class, request(WEIGHTED, wan, wan2, wan3, entry(WanGroup.WAN5, FAILOVER, null, 4)),
                MissingWanNetworkGroupError.class, request(WEIGHTED, wan, wan2),
                MissingWeightedWanError.class, request(FAILOVER, entry(WanGroup.WAN, FAILOVER, null, 1), entry(WanGroup.WAN2, FAILOVER, null, 2), wan3),
                MultipleFailoverOnlyWanError.class, request(FAILOVER, wan, wan2, wan3),
                WeightUnsupportedOnLteError.class, request(WEIGHTED, wan, wan2, wan3, entry(WanGroup.LTE_FAILOVER, FAILOVER, 5, -1)),
                InvalidWeightDistributionError.class, request(WEIGHTED, wan, entry(WanGroup.WAN2, WEIGHTED, 40, 2), wan3),
                InvalidWanPriorityError.class, request(WEIGHTED, wan, wan2, entry(WanGroup.WAN3, FAILOVER, null, 4), lte),
                InvalidLteWanPriorityError.class, request(WEIGHTED, wan, wan2, wan3, entry(WanGroup.LTE_FAILOVER, FAILOVER, null, 4)),
                ActiveWanNotFirstPriorityError.class, request(FAILOVER, entry(WanGroup.WAN, FAILOVER, null, 1), entry(WanGroup.WAN2, WEIGHTED, null, 2), wan3));

        // Map.of gives no set iteration order, so each request must fail on its own whatever order
        // they run in; the class name is the failure message.
        requests.forEach((error, request) -> assertThrows(error, () -> service.applyConfiguration(request), error.getSimpleName()));

        // Every request is rejected without changing any stored network.
        assertEquals(before, find("networkconf", "{}"));
        // The weight error reports the sum it found, 50 + 40 = 90.
        assertEquals(90, ((InvalidWeightDistributionError) assertThrows(ApiException.class, () ->
                service.applyConfiguration(requests.get(InvalidWeightDistributionError.class)))).getParameters().get("total_weight"));
    }

    @Test
    void closesThePriorityGapAndHandsTheWeightOnWhenAWanIsRemoved() {
        // Captured before the delete, so the callback still gets w1's data after its document is
        // gone; this relies on findWanNetworks listing w1 first.
        NetworkConfig removed = bean(NetworkConfigService.class).findWanNetworks("s1").get(0);
        mongo.getCollection("networkconf").deleteOne(new Document("_id", "w1"));

        service.onNetworkRemoved(removed);

        // WAN2 moves up from priority 2 to 1, stays weighted and ends with a weight of 99.
        assertEquals(List.of(1, 99, "weighted"), List.of(net("w2").get("wan_failover_priority"), net("w2").get("wan_load_balance_weight"), net("w2").get("wan_load_balance_type")));
        // WAN3 closes the gap from priority 3 to 2 and stays failover-only.
        assertEquals(List.of(2, "failover-only"), List.of(net("w3").get("wan_failover_priority"), net("w3").get("wan_load_balance_type")));
        // The LTE WAN stays at -1 and takes no part in the renumbering.
        assertEquals(-1, net("lte").get("wan_failover_priority"));
    }

    @Test
    void apiErrorsCarryTheirCodeAndParameters() {
        List<ApiError> errors = new ArrayList<>();
        // The expected codes below follow the order of these six providers.
        for (ApiErrorProvider provider : List.of(new ActiveWanNotFirstPriorityError(), new InvalidLteWanPriorityError(), new InvalidWanPriorityError(),
                new MissingWeightedWanError(), new MultipleFailoverOnlyWanError(), new MissingWanNetworkGroupError(WanGroup.WAN2))) {
            errors.add(provider.toApiError());
        }

        assertEquals(List.of("api.err.InvalidFirstPriorityWan", "api.err.InvalidLteWanInterfacePriority", "api.err.InvalidWanInterfacePriority",
                "api.err.MissingWeightedWanNetwork", "api.err.MultipleDistriburedWanOnFailOverOnlyMode", "api.err.MissingWanNetworkGroup"),
                errors.stream().map(ApiError::code).toList());
        // Only the missing group error carries a parameter, the missing group itself.
        assertEquals(Map.of("wan_network_group", WanGroup.WAN2), errors.get(5).parameters());
        assertEquals(Map.of(), errors.get(0).parameters());
        // This error is checked through ApiException, and its parameters use the key
        // wan_networkgroup, not wan_network_group.
        ApiException unknown = new UnknownWanInterfaceError("Five", WanGroup.WAN5);
        assertEquals("api.err.UnknownWanInterface", unknown.getErrorCode());
        assertEquals(Map.of("name", "Five", "wan_networkgroup", WanGroup.WAN5), unknown.getParameters());
        // The weight error's only parameter is the total it was given.
        assertEquals(Map.of("total_weight", 90), new InvalidWeightDistributionError(90).getParameters());
        assertEquals(List.of("api.err.DistributedModeNotSupported", "api.err.WeightUnsupportedOnLteFailover", Map.of()),
                List.of(new DistributedModeNotSupportedError().getErrorCode(), new WeightUnsupportedOnLteError().getErrorCode(),
                        new WeightUnsupportedOnLteError().getParameters()));
    }
}

/*
 * Checks each step of the WAN load-balance migrator separately. Each test seeds WAN network
 * documents, runs one or more migration methods on a site, then reads fields back by network id.
 * Using sites s1 and s2 lets one test check two cases without either affecting the other.
 */
package com.alvavia.service.br.wan.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvavia.ServiceTest;

import java.util.List;

import org.junit.jupiter.api.Test;

class WanLoadBalanceMigratorTest extends ServiceTest {

    /**
     * The bean is looked up by the name "wanLoadBalancingMigrator" and the type together, so the
     * lookup throws if no bean of that name and type exists.
     */
    private final WanLoadBalanceMigrator migrator = CONTEXT.getBean("wanLoadBalancingMigrator", WanLoadBalanceMigrator.class);

    /**
     * Returns priority, type and weight in that order, with "-" for an absent field, so one list
     * equality checks all three and tells a removed field apart from a set one.
     */
    private List<Object> balance(String id) {
        return List.of(net(id).getOrDefault("wan_failover_priority", "-"), net(id).getOrDefault("wan_load_balance_type", "-"),
                net(id).getOrDefault("wan_load_balance_weight", "-"));
    }

    @Test
    void assignsPrioritiesAndTypesFromTheWanGroups() {
        // Group WAN, WAN2 and WAN3 are expected to map to priorities 1, 2 and 3. The unknown group
        // WAN_X is expected to get 1, and WAN_LTE_FAILOVER to get -1.
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN', wan_load_balance_type: 'failover-only'}",
                "{_id: 'w3', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN3', wan_load_balance_type: 'weighted'}",
                "{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', wan_load_balance_type: 'bogus'}",
                "{_id: 'odd', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_X'}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER'}");

        migrator.assignFailoverPriorities(site("s1"));

        // w1 is expected to change from failover-only to weighted, and w2's invalid type to become
        // failover-only. No weight is added by this step.
        assertEquals(List.of(1, "weighted", "-"), balance("w1"));
        assertEquals(List.of(3, "weighted", "-"), balance("w3"));
        assertEquals(List.of(2, "failover-only", "-"), balance("w2"));
        assertEquals(List.of(1, "failover-only", "-"), balance("odd"));
        assertEquals(List.of(-1, "failover-only", "-"), balance("lte"));
    }

    @Test
    void givesTheOnlyWeightedWanAWeightBelowTheMaximum() {
        // On s1 the lone weighted WAN at 100 is expected to drop to 99. On s2, p has no weight and
        // is expected to get 50, which with q's 30 and r's 20 makes 100.
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_load_balance_type: 'weighted', wan_load_balance_weight: 100}",
                "{_id: 'p', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN', wan_load_balance_type: 'weighted'}",
                "{_id: 'q', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN2', wan_load_balance_type: 'weighted', wan_load_balance_weight: 30}",
                "{_id: 'r', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN3', wan_load_balance_type: 'weighted', wan_load_balance_weight: 20}");

        migrator.ensureWeightedWanWeights(site("s1"));
        migrator.ensureWeightedWanWeights(site("s2"));

        assertEquals(99, net("w1").get("wan_load_balance_weight"));
        assertEquals(50, net("p").get("wan_load_balance_weight"));
    }

    @Test
    void convertsAFullyOrUnweightedWan2ToFailoverOnly() {
        // Only the WAN2 at weight 100 is expected to change: its weight is removed and its type
        // becomes failover-only. The one at 50 keeps both.
        networks("{_id: 'w2', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN2', wan_load_balance_type: 'weighted', wan_load_balance_weight: 100}",
                "{_id: 'w2b', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN2', wan_load_balance_type: 'weighted', wan_load_balance_weight: 50}");

        migrator.convertWeightedWanToFailoverOnly(site("s1"));
        migrator.convertWeightedWanToFailoverOnly(site("s2"));

        assertEquals(List.of("-", "failover-only", "-"), balance("w2"));
        assertEquals(List.of("-", "weighted", 50), balance("w2b"));
    }

    @Test
    void fillsMissingTypesAndPromotesTheFirstWan() {
        // On s1, a at priority 1 is expected to become weighted and b failover-only. On s2, d at
        // priority 2 is expected to be promoted, while c at 3 and e at -1 are not.
        networks("{_id: 'a', site_id: 's1', purpose: 'wan', wan_failover_priority: 1}",
                "{_id: 'b', site_id: 's1', purpose: 'wan', wan_failover_priority: 2}",
                "{_id: 'lte', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN_LTE_FAILOVER', wan_failover_priority: 3}",
                "{_id: 'c', site_id: 's2', purpose: 'wan', wan_failover_priority: 3, wan_load_balance_type: 'failover-only'}",
                "{_id: 'd', site_id: 's2', purpose: 'wan', wan_failover_priority: 2, wan_load_balance_type: 'failover-only'}",
                "{_id: 'e', site_id: 's2', purpose: 'wan', wan_failover_priority: -1, wan_load_balance_type: 'failover-only'}");

        migrator.assignLoadBalanceType(site("s1"));
        migrator.fixLteFailoverPriority(site("s1"));
        migrator.promoteFirstWanToWeighted(site("s2"));

        assertEquals(List.of("weighted", "failover-only"), List.of(net("a").get("wan_load_balance_type"), net("b").get("wan_load_balance_type")));
        assertEquals(-1, net("lte").get("wan_failover_priority"));
        assertEquals(List.of("failover-only", "weighted", "failover-only"), List.of(net("c").get("wan_load_balance_type"),
                net("d").get("wan_load_balance_type"), net("e").get("wan_load_balance_type")));
    }
}

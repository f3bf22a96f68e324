/*
 * Tests ServiceApplication.runSteps on the shared in-memory database. Steps are named as
 * "Class.method" strings and run for each inserted site. The tests expect 0 when all steps ran and
 * 1 when a step name is unknown.
 */
package com.alvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ServiceApplicationTest extends ServiceTest {

    @Test
    void runsANamedStepOnEverySite() throws Exception {
        insert("site", "{_id: 's1'}", "{_id: 's2'}");
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN', wan_failover_priority: 1}",
                "{_id: 'w2', site_id: 's2', purpose: 'wan', wan_networkgroup: 'WAN'}");

        // The two WAN networks differ only in wan_failover_priority, and the assertions expect
        // that field alone to decide 'weighted' against 'failover-only'.
        assertEquals(0, ServiceApplication.runSteps(CONTEXT, "SiteNetworkMigrator.setWan1HiddenIdToWan", "WanLoadBalanceMigrator.assignLoadBalanceType"));

        assertEquals("WAN", net("w1").get("attr_hidden_id"));
        assertEquals("WAN", net("w2").get("attr_hidden_id"));
        assertEquals("weighted", net("w1").get("wan_load_balance_type"));
        assertEquals("failover-only", net("w2").get("wan_load_balance_type"));
    }

    @Test
    void passesTheSiteIdToAStepThatTakesIt() throws Exception {
        insert("site", "{_id: 's1'}");
        networks("{_id: 'n1', site_id: 's1', purpose: 'corporate'}");

        // migrateNetworkServices takes a site id string rather than a Site, so runSteps is
        // expected to pass the id to it.
        ServiceApplication.runSteps(CONTEXT, "SiteNetworkMigrator.migrateNetworkServices");

        assertEquals(true, net("n1").get("dhcpd_enabled"));
    }

    @Test
    void anUnknownStepFailsBeforeAnyStepRuns() throws Exception {
        insert("site", "{_id: 's1'}");
        networks("{_id: 'w1', site_id: 's1', purpose: 'wan', wan_networkgroup: 'WAN'}");

        // The second name is unknown, so the result must be 1, and w1 must stay untouched although
        // the first step is valid.
        assertEquals(1, ServiceApplication.runSteps(CONTEXT, "SiteNetworkMigrator.setWan1HiddenIdToWan", "SiteNetworkMigrator.notify"));

        assertNull(net("w1").get("attr_hidden_id"));
    }
}

/*
 * Runs per-site data migrations over stored WAN network configs, each public method repairing one
 * part of the load-balancing setup. Each method reads the site's WAN configs, through
 * findWanConfigs or a direct query, edits fields in memory and saves edited documents with the
 * database service. Failover priorities come from the WanNetworkGroup index of a config's network
 * group, and load-balance types and weights are derived from those priorities and groups. No state
 * is kept between calls beyond the two injected services.
 */
package com.alvavia.service.br.wan.migration;

import com.alvavia.common.util.EnumLookup;
import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.data.query.Criterion;
import com.alvavia.data.query.Query;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.service.system.AppLoggers;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/*
 * Migrations for the WAN load balancing fields of WAN network configs:
 * - `wan_networkgroup`
 * - `wan_load_balance_type` (weighted, failover-only)
 * - `wan_load_balance_weight` (at most 99)
 * - `wan_failover_priority` (taken from the index of the WAN network group)
 */

@VpnServiceComponent
public class WanLoadBalanceMigrator {
    private static final Logger LOG = AppLoggers.MIGRATION;

    private static final String WAN_LOAD_BALANCE_WEIGHT_KEY = "wan_load_balance_weight";
    private static final String FAILOVER_PRIORITY_KEY = "wan_failover_priority";
    private static final String LOAD_BALANCE_TYPE_KEY = "wan_load_balance_type";
    private static final String NETWORK_GROUP_KEY = "wan_networkgroup";

    /**
     * Upper bound for a stored weight: a lone weighted WAN gets this instead of 100, and a
     * restored primary weight is capped at it.
     */
    private static final int MAX_WEIGHT = 99;

    private final DbService dbService;
    private final NetworkConfigService dbMigrationUtils;

    public WanLoadBalanceMigrator(DbService dbService, NetworkConfigService dbMigrationUtils) {
        this.dbService = dbService;
        this.dbMigrationUtils = dbMigrationUtils;
    }

    /**
     * Takes the single WAN2 config of the site that fits the weight criteria for 0 and 100, drops
     * its weight and makes it failover-only; if none fits, nothing is saved.
     */
    public void convertWeightedWanToFailoverOnly(Site site) {
        final String siteId = site.getId();
        final Query criteria =
                Query.builder().where("site_id", siteId)
                        .where("purpose", "wan")
                        .where("wan_networkgroup", "WAN2")
                        .match(Criterion.of(WAN_LOAD_BALANCE_WEIGHT_KEY, 0),
                                Criterion.of(WAN_LOAD_BALANCE_WEIGHT_KEY, 100))
                        .build();
        final NetworkConfig config = dbService.findOne(NetworkConfig.class, criteria);
        if (config != null) {
            config.removeField(WAN_LOAD_BALANCE_WEIGHT_KEY);
            config.put(LOAD_BALANCE_TYPE_KEY, "failover-only");

            dbService.save(config);
            // Reported only after the save, and only when a config was changed.
            dbMigrationUtils.onWanConfigChanged(siteId);
        }
    }

    /**
     * Gives every WAN config a failover priority from its network group, e.g. WAN3 becomes 3, the
     * LTE failover group -1 and a config without a group 1.
     */
    public void assignFailoverPriorities(Site site) {
        dbMigrationUtils.findWanConfigs(site.getId())
                .forEach(config -> {
                    final Integer priority = config.getOptionalString(NETWORK_GROUP_KEY)
                            .map(this::priorityOf)
                            .orElse(1);
                    config.append(FAILOVER_PRIORITY_KEY, priority);
                    // The primary WAN group is always weighted; others stay weighted if already so
                    // and otherwise become failover-only, so an unparseable type is replaced too.
                    if (isPrimaryWan(config)) {
                        config.append(LOAD_BALANCE_TYPE_KEY, "weighted");
                    } else if (!isWeighted(config)) {
                        config.append(LOAD_BALANCE_TYPE_KEY, "failover-only");
                    }
                    // Saved whether or not anything changed.
                    dbService.save(config);
                });
    }

    /**
     * Makes weights of weighted WANs consistent: a single weighted WAN lacking a weight, or
     * holding 100, gets 99.
     */
    public void ensureWeightedWanWeights(Site site) {
        final String siteId = site.getId();
        final List<NetworkConfig> weightedWanConfigs = dbMigrationUtils.findWanConfigs(siteId)
                .stream()
                .filter(config -> StringUtils.equals(config.getString(LOAD_BALANCE_TYPE_KEY), "weighted"))
                .toList();
        if (weightedWanConfigs.size() == 1) {
            final NetworkConfig weightedWanConfig = weightedWanConfigs.get(0);
            if (weightedWanConfig.getOptionalInt(WAN_LOAD_BALANCE_WEIGHT_KEY).isEmpty()
                    || weightedWanConfig.getOptionalInt(WAN_LOAD_BALANCE_WEIGHT_KEY)
                    .map(weight -> weight == 100)
                    .orElse(false)
            ) {
                // set weight of the only weighted wan to 99
                weightedWanConfig.append(WAN_LOAD_BALANCE_WEIGHT_KEY, MAX_WEIGHT);
                dbService.save(weightedWanConfig);
            }
        } else {
            // With zero or several weighted WANs, only the first primary-group one lacking a
            // weight is repaired; with none weighted the stream is empty and nothing happens.
            weightedWanConfigs.stream()
                .filter(config -> StringUtils.equals(config.getString(NETWORK_GROUP_KEY), WanNetworkGroup.WAN.toString()))
                .filter(config -> config.getOptionalInt(WAN_LOAD_BALANCE_WEIGHT_KEY).isEmpty())
                .findFirst()
                // restore primary wan weight
                .ifPresent(config -> {
                    // sum up all weighted wan weights
                    final int weight = weightedWanConfigs.stream()
                        .mapToInt(e -> e.getOptionalInt(WAN_LOAD_BALANCE_WEIGHT_KEY).orElse(0))
                        .sum();

                    // The missing weight counts as 0 in the sum, so the primary gets the rest of
                    // 100, capped at 99: other weights 30 and 20 give 50, no weights give 99.
                    config.append(WAN_LOAD_BALANCE_WEIGHT_KEY, Math.min(100 - weight, MAX_WEIGHT));
                    dbService.save(config);
                });
        }
    }


    /**
     * Only configs with no load-balance type are touched; priority 1 makes them weighted, any
     * other value, including a missing priority read as 0, failover-only.
     */
    public void assignLoadBalanceType(Site site) {
        final String siteId = site.getId();
        dbMigrationUtils.findWanConfigs(siteId)
                .stream()
                .filter(config -> !config.containsField(LOAD_BALANCE_TYPE_KEY))
                .forEach(config -> {
                    // should be set to weighted mode if failover priority is 1
                    if (config.getInt(FAILOVER_PRIORITY_KEY, 0) == 1) {
                        config.append(LOAD_BALANCE_TYPE_KEY, "weighted");
                    } else {
                        config.append(LOAD_BALANCE_TYPE_KEY, "failover-only");
                    }
                    dbService.save(config);
                });
    }

    /**
     * Forces every LTE failover config to the LTE group index, -1, saving only those whose stored
     * priority differs.
     */
    public void fixLteFailoverPriority(Site site) {
        final String siteId = site.getId();
        dbMigrationUtils.findWanConfigs(siteId)
                .stream()
                .filter(config -> StringUtils.equals(config.getString(NETWORK_GROUP_KEY), WanNetworkGroup.WAN_LTE_FAILOVER.toString()))
                .filter(config -> config.getInt(FAILOVER_PRIORITY_KEY) != WanNetworkGroup.WAN_LTE_FAILOVER.getIndex())
                .forEach(config -> {
                    config.append(FAILOVER_PRIORITY_KEY, WanNetworkGroup.WAN_LTE_FAILOVER.getIndex());
                    dbService.save(config);
                });
    }

    /*
     * Promote the WAN with the highest priority as the first wan i.e weighted balance
     */
    public void promoteFirstWanToWeighted(Site site) {
        // All WAN configs of the site are read once and used both for the check and for choosing
        // the config to promote.
        final List<NetworkConfig> wanConfs = dbMigrationUtils.findWanConfigs(site.getId());

        // Nothing happens if any config is already weighted, so at most one config is promoted per
        // call.
        final boolean isWeightExists = wanConfs.stream()
                .anyMatch(conf -> StringUtils.equals(conf.getString(LOAD_BALANCE_TYPE_KEY), "weighted"));
        if (!isWeightExists) {
            // Positive priorities only, which leaves out the LTE failover at -1; the lowest number
            // wins, e.g. priorities -1, 2 and 3 promote the config with 2.
            wanConfs.stream()
                    .filter(conf -> conf.getInt(FAILOVER_PRIORITY_KEY) > 0)
                    .min(Comparator.comparing(conf -> conf.getInt(FAILOVER_PRIORITY_KEY, Integer.MAX_VALUE)))
                    .ifPresent(conf -> {
                        LOG.info("Update {} priority {} to weighted load balance type", conf.getString(NETWORK_GROUP_KEY), conf.getInt(FAILOVER_PRIORITY_KEY));
                        conf.append(LOAD_BALANCE_TYPE_KEY, "weighted");
                        dbService.save(conf);
                    });
        }
    }

    /**
     * True only when the network group is present and equals WAN; a missing group gives false.
     */
    private boolean isPrimaryWan(NetworkConfig wanNetworkConf) {
        return wanNetworkConf
                .getOptionalString(NETWORK_GROUP_KEY)
                .map(value -> StringUtils.equals(value, WanNetworkGroup.WAN.toString())).orElse(false);
    }

    /**
     * True only when the stored type parses through WanLoadBalanceType.fromValue to WEIGHTED; a
     * missing or unparseable value gives false.
     */
    private boolean isWeighted(NetworkConfig wanNetworkConf) {
        return wanNetworkConf
                .getOptionalString(LOAD_BALANCE_TYPE_KEY)
                .flatMap(WanLoadBalanceType::fromValue)
                .filter(type -> type == WanLoadBalanceType.WEIGHTED)
                .isPresent();
    }

    /**
     * The LTE group is matched by name first; other names use their enum index through EnumLookup,
     * and a name it does not resolve falls back to 1, e.g. WAN7 gives 7.
     */
    private int priorityOf(String networkGroup) {
        return StringUtils.equals(networkGroup, WanNetworkGroup.WAN_LTE_FAILOVER.toString())
                ? WanNetworkGroup.WAN_LTE_FAILOVER.getIndex()
                : EnumLookup
                    .find(WanNetworkGroup.class, networkGroup)
                    .map(WanNetworkGroup::getIndex)
                    .orElse(1);
    }
}

/*
 * Validates a WAN load balancing request against the WAN groups stored for its site and against
 * its own entries. validate runs the checks in a fixed order: gateway support, unknown groups,
 * missing groups, weighted entry count, LTE weights, weight total, regular priorities, LTE
 * priorities and the failover-only first priority. Later checks rely on earlier ones; for instance
 * weighted.get(0) only runs after an empty weighted list has thrown. Storage is read through
 * NetworkConfigService and WanLoadBalancingSupportService; nothing is written.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.data.NetworkConfig;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.model.network.wan.WanLoadBalanceType;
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
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * Checks a requested WAN load balancing configuration against the site's WANs, throwing the
 * error of the first rule it breaks.
 */
@VpnServiceComponent
@RequiredArgsConstructor
public class WanLoadBalancingValidator {

    /**
     * The LTE failover WAN's priority, below every positive priority.
     */
    private static final int LTE_FAILOVER_PRIORITY = -1;

    private final NetworkConfigService networkConfigService;
    private final WanLoadBalancingSupportService wanLoadBalancingSupportService;

    public void validate(WanLoadBalancingConfiguration configuration) {
        String siteId = configuration.getSiteId();
        boolean weightedMode = configuration.getLoadBalanceType() == WanLoadBalanceType.WEIGHTED;
        List<WanInterfaceConfiguration> entries = configuration.getWanInterfaces();
        // Gateway support is only required in weighted mode; a failover-only request skips this
        // check.
        if (weightedMode && !wanLoadBalancingSupportService.isWanLoadBalancingSupported(siteId)) {
            throw new DistributedModeNotSupportedError();
        }
        // Stored WANs without a group are left out of the set.
        Set<WanGroup> siteGroups = networkConfigService.findWanNetworks(siteId).stream()
                .map(NetworkConfig::getWanNetworkGroup)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
        // Entries are scanned in list order, so the first entry whose group no stored WAN has is
        // reported.
        entries.stream().filter(entry -> !siteGroups.contains(entry.getWanNetworkGroup())).findFirst().ifPresent(entry -> {
            throw new UnknownWanInterfaceError(entry.getName(), entry.getWanNetworkGroup());
        });
        Set<WanGroup> requestedGroups = entries.stream().map(WanInterfaceConfiguration::getWanNetworkGroup).collect(Collectors.toSet());
        // Every stored group but LTE_FAILOVER must be requested, so the LTE WAN alone may be
        // omitted; with several missing, the reported one depends on set iteration order.
        siteGroups.stream().filter(group -> group != WanGroup.LTE_FAILOVER && !requestedGroups.contains(group)).findFirst().ifPresent(group -> {
            throw new MissingWanNetworkGroupError(group);
        });
        // Weighted here means the entry's own type, not the configuration's mode.
        List<WanInterfaceConfiguration> weighted = entries.stream()
                .filter(entry -> entry.getLoadBalanceType() == WanLoadBalanceType.WEIGHTED)
                .toList();
        if (weighted.isEmpty()) {
            throw new MissingWeightedWanError();
        }
        // In failover-only mode at most one entry may be weighted; with the empty check above,
        // exactly one remains.
        if (!weightedMode && weighted.size() > 1) {
            throw new MultipleFailoverOnlyWanError();
        }
        List<WanInterfaceConfiguration> lte = entries.stream().filter(WanLoadBalancingValidator::isLte).toList();
        if (lte.stream().anyMatch(entry -> entry.getLoadBalanceWeight().isPresent())) {
            throw new WeightUnsupportedOnLteError();
        }
        // Entries without a weight add 0 to the total.
        int totalWeight = weighted.stream().mapToInt(entry -> entry.getLoadBalanceWeight().orElse(0)).sum();
        // Only weighted mode checks the total against
        // WanLoadBalancingService.MAX_LOAD_BALANCE_WEIGHT.
        if (weightedMode && totalWeight != WanLoadBalancingService.MAX_LOAD_BALANCE_WEIGHT) {
            throw new InvalidWeightDistributionError(totalWeight);
        }
        // Non-LTE priorities must sort to exactly 1 through n: [2, 1, 3] passes, while [1, 1, 2]
        // or [1, 3] fail on the duplicate or the gap.
        List<Integer> priorities = entries.stream().filter(entry -> !isLte(entry))
                .map(WanInterfaceConfiguration::getFailoverPriority)
                .sorted()
                .toList();
        if (!priorities.equals(IntStream.rangeClosed(1, priorities.size()).boxed().toList())) {
            throw new InvalidWanPriorityError();
        }
        // Each LTE entry must carry -1, keeping it below all regular priorities.
        if (lte.stream().anyMatch(entry -> entry.getFailoverPriority() != LTE_FAILOVER_PRIORITY)) {
            throw new InvalidLteWanPriorityError();
        }
        // Indexing is safe: the list is non-empty and, in this mode, holds one entry, which must
        // have priority 1.
        if (!weightedMode && weighted.get(0).getFailoverPriority() != 1) {
            throw new ActiveWanNotFirstPriorityError();
        }
    }

    /**
     * LTE is recognised by its group alone.
     */
    private static boolean isLte(WanInterfaceConfiguration entry) {
        return entry.getWanNetworkGroup() == WanGroup.LTE_FAILOVER;
    }
}

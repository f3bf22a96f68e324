/*
 * Reads and updates a site's WAN load-balancing settings, which are stored as fields of
 * NetworkConfig records. Reads drop LTE failover networks and derive the site type: WEIGHTED when
 * more than one network is weighted, otherwise FAILOVER_ONLY. applyConfiguration validates the
 * input, matches interface settings to stored networks by WAN group, rewrites only networks that
 * differ as merged copies, then re-reads the stored result. onNetworkRemoved moves lower-ranked
 * failover priorities up by one and lets the first-priority network take over a removed weighted
 * network's weight.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.data.Device;
import com.alvavia.data.NetworkConfig;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@VpnServiceComponent
@RequiredArgsConstructor
public class WanLoadBalancingService {

    /**
     * Absorbed weights are capped at one below this, so 60 plus 50 becomes 99.
     */
    public static final int MAX_LOAD_BALANCE_WEIGHT = 100;

    private final NetworkConfigService networkConfigService;
    private final WanInterfaceService wanInterfaceService;
    private final WanLoadBalancingValidator wanLoadBalancingValidator;
    private final WanLoadBalancingSupportService wanLoadBalancingSupportService;

    public boolean isLoadBalancingEnabled(final String siteId) {
        final List<NetworkConfig> wanConfigs = getActiveWanNetworks(siteId);
        // A single weighted network does not count as enabled; at least two must be WEIGHTED.
        return hasMultipleWeighted(wanConfigs);
    }

    public boolean canEnableLoadBalancing(final Device device, final List<NetworkConfig> wanNetworkConfs) {
        // Unlike isLoadBalancingEnabled, the given list is used as is, without dropping LTE
        // failover networks.
        return device.supportsWanLoadBalancing() && hasMultipleWeighted(wanNetworkConfs);
    }

    public boolean isLoadBalancingSupported(final String siteId) {
        return wanLoadBalancingSupportService.isWanLoadBalancingSupported(siteId);
    }

    public WanLoadBalancingConfiguration getLoadBalancingConfiguration(final String siteId) {
        final List<NetworkConfig> wanNetworkConfs = getActiveWanNetworks(siteId);
        return WanLoadBalancingConfiguration.builder()
                .siteId(siteId)
                .loadBalanceType(resolveLoadBalanceType(wanNetworkConfs))
                .wanInterfaces(wanInterfaceService.getWanInterfaceConfigurations(wanNetworkConfs))
                .build();
    }

    private WanLoadBalanceType resolveLoadBalanceType(final List<NetworkConfig> wanNetworks) {
        return hasMultipleWeighted(wanNetworks) ? WanLoadBalanceType.WEIGHTED : WanLoadBalanceType.FAILOVER_ONLY;
    }

    public WanLoadBalancingStatus getLoadBalancingStatus(final String siteId) {
        final List<NetworkConfig> wanNetworkConfs = getActiveWanNetworks(siteId);
        return WanLoadBalancingStatus.builder().siteId(siteId)
                .wanInterfaceStatuses(wanInterfaceService.getWanInterfaceStatuses(siteId, wanNetworkConfs))
                .build();
    }

    public WanLoadBalancingConfiguration applyConfiguration(final WanLoadBalancingConfiguration wanLoadBalancingConfiguration) {
        wanLoadBalancingValidator.validate(wanLoadBalancingConfiguration); // validate before applying changes
        // Collectors.toMap throws IllegalStateException if two interfaces share a WAN group.
        final Map<WanGroup, WanInterfaceConfiguration> wanInterfaceGroupMap = wanLoadBalancingConfiguration.getWanInterfaces().stream()
                .collect(Collectors.toMap(WanInterfaceConfiguration::getWanNetworkGroup, Function.identity()));
        networkConfigService.updateNetworkConfigs(
                wanLoadBalancingConfiguration.getSiteId(),
                NetworkConfig::isWanNetworkAndNotLteFailover,
                networkConf -> applyInterfaceGroup(networkConf, wanInterfaceGroupMap).orElse(networkConf));
        // The result is read back from storage, so the returned type is derived from the stored
        // weights rather than copied from the input.
        return getLoadBalancingConfiguration(wanLoadBalancingConfiguration.getSiteId());
    }

    public void onNetworkRemoved(final NetworkConfig removedNetwork) {
        networkConfigService.updateNetworkConfigs(removedNetwork.getSiteId(),
                NetworkConfig::isWanNetworkAndNotLteFailover,
                networkConf -> {
                    // Removing priority 2 turns priorities 3 and 4 into 2 and 3 and leaves 1
                    // alone; if the removed network has no priority, nothing shifts.
                    networkConf.getWanFailOverPriority()
                            .filter(priority -> isPriorityAbove(priority, removedNetwork))
                            .ifPresent(priority -> networkConf.setWanFailOverPriority(priority - 1));
                    // This path changes networkConf in place and returns the same object, while
                    // applyInterfaceGroup builds a copy.
                    absorbRemovedWeight(networkConf, removedNetwork);
                    return networkConf;
                });
    }

    private Optional<NetworkConfig> applyInterfaceGroup(final NetworkConfig wanNetworkConf, final Map<WanGroup, WanInterfaceConfiguration> wanInterfaceGroupMap) {

        // The result is empty when the group is absent, when the map has no entry for it (get
        // returns null and map yields empty), or when nothing differs.
        return wanNetworkConf.getWanNetworkGroup()
                .map(wanInterfaceGroupMap::get)
                .filter(interfaceConfig -> isOutOfSync(wanNetworkConf, interfaceConfig))
                .map(interfaceConfig -> {
                    final NetworkConfig updatedConf = new NetworkConfig();
                    // Merging first keeps fields not managed here; the setters below then override
                    // the managed ones.
                    updatedConf.mergeFrom(wanNetworkConf); // preserve existing configuration
                    updatedConf.setWanLoadBalanceType(interfaceConfig.getLoadBalanceType());
                    updatedConf.setWanFailOverPriority(interfaceConfig.getFailoverPriority());
                    // A missing weight or SLA in the input deletes the stored field instead of
                    // keeping the old value.
                    interfaceConfig.getLoadBalanceWeight()
                            .ifPresentOrElse(updatedConf::setWanLoadBalanceWeight,
                                    () -> updatedConf.removeField("wan_load_balance_weight"));
                    interfaceConfig.getWanSla()
                            .ifPresentOrElse(updatedConf::setWanSla,
                                    () -> updatedConf.removeField("wan_sla"));
                    return updatedConf;
                });
    }

    private boolean isOutOfSync(final NetworkConfig wanNetworkConf, final WanInterfaceConfiguration wanInterfaceConfiguration) {
        return hasDifferentLoadBalanceType(wanNetworkConf, wanInterfaceConfiguration)
                || hasDifferentWeight(wanNetworkConf, wanInterfaceConfiguration)
                || hasDifferentPriority(wanNetworkConf, wanInterfaceConfiguration)
                || hasDifferentSla(wanNetworkConf, wanInterfaceConfiguration);
    }

    private boolean hasDifferentLoadBalanceType(final NetworkConfig wanNetworkConf, final WanInterfaceConfiguration wanInterfaceConfiguration) {
        // A network with no stored type never counts as different on type alone.
        return wanNetworkConf.getWanLoadBalanceType()
                .map(loadBalanceType -> loadBalanceType != wanInterfaceConfiguration.getLoadBalanceType())
                .orElse(false);
    }

    private boolean hasDifferentWeight(final NetworkConfig wanNetworkConf, final WanInterfaceConfiguration wanInterfaceConfiguration) {
        // Optional equality treats two empty values as equal, but an incoming 50 against no stored
        // weight differs.
        return !wanInterfaceConfiguration.getLoadBalanceWeight().equals(wanNetworkConf.getWanLoadBalanceWeight());
    }

    private boolean hasDifferentPriority(final NetworkConfig wanNetworkConf, final WanInterfaceConfiguration wanInterfaceConfiguration) {
        return wanNetworkConf.getWanFailOverPriority()
                .map(priority -> priority != wanInterfaceConfiguration.getFailoverPriority())
                .orElse(true); // update when the current priority is missing
    }

    private boolean hasDifferentSla(final NetworkConfig wanNetworkConf, final WanInterfaceConfiguration wanInterfaceConfiguration) {
        // A blank stored SLA counts as none, so it differs only if the incoming SLA is non-blank;
        // a stored " " against an absent or empty input does not trigger an update.
        return wanNetworkConf.getOptionalWanSla()
                .filter(StringUtils::isNotBlank) // ignore empty/whitespace strings
                .map(wanSlaId -> hasNoMatchingSla(wanSlaId, wanInterfaceConfiguration))
                .orElseGet(() -> wanInterfaceConfiguration.getWanSla().filter(StringUtils::isNotBlank).isPresent());
    }

    private boolean hasNoMatchingSla(final String wanSlaId, final WanInterfaceConfiguration wanInterfaceConfiguration) { // empty Optional means no matching sla
        return wanInterfaceConfiguration.getWanSla()
                .filter(s -> s.equals(wanSlaId))
                .isEmpty();
    }

    /**
     * Networks with no type are skipped and only WEIGHTED ones are counted, so at least two are
     * needed.
     */
    private boolean hasMultipleWeighted(final List<NetworkConfig> wanNetworks) {
        return wanNetworks.stream()
                .map(NetworkConfig::getWanLoadBalanceType)
                .flatMap(Optional::stream)
                .filter(loadBalanceType -> loadBalanceType == WanLoadBalanceType.WEIGHTED)
                .count() > 1;
    }

    /**
     * Only LTE failover networks are dropped here; every other config the service returns for the
     * site is kept.
     */
    private List<NetworkConfig> getActiveWanNetworks(final String siteId) {
        return networkConfigService.getNetworkConfigs(siteId)
                .stream()
                .filter(Predicate.not(NetworkConfig::isLteWanFailoverNetwork))
                .toList();
    }

    private void absorbRemovedWeight(final NetworkConfig wanNetwork, final NetworkConfig removedNetwork) {

        if (canAbsorbWeight(wanNetwork, removedNetwork)) {
            // The weight is added only when both networks have one: with 60 current and 50
            // removed, min(110, 99) gives 99. The type becomes WEIGHTED even when no weight was
            // added.
            removedNetwork.getWanLoadBalanceWeight()
                    .ifPresent(removedWeight -> wanNetwork.getWanLoadBalanceWeight()
                            .ifPresent(currentWeight -> wanNetwork.setWanLoadBalanceWeight(Math.min(currentWeight + removedWeight, MAX_LOAD_BALANCE_WEIGHT - 1))));
            wanNetwork.setWanLoadBalanceType(WanLoadBalanceType.WEIGHTED);
        }
    }

    private boolean isPriorityAbove(final int priority, final NetworkConfig removedNetwork) {

        // If the removed network has no priority, no priority counts as above it.
        return removedNetwork.getWanFailOverPriority()
                .map(removedPriority -> priority > removedPriority)
                .orElse(false);
    }

    private boolean canAbsorbWeight(final NetworkConfig wanNetwork, final NetworkConfig removedNetwork) {
        // Only the first-priority failover network absorbs weight, and only from a removed network
        // that was weighted.
        return removedNetwork.isWanLoadBalanceWeighted() && wanNetwork.isWanFailoverFirstPriority();
    }

}

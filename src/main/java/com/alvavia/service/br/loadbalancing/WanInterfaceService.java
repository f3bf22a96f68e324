/*
 * Builds WAN views from a list of networks: configurations through WanInterfaceConfiguration.from,
 * and statuses by joining each grouped WAN with the gateway's last_wan_status map, keyed by the
 * group's toString. Non-WAN networks are skipped in both.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.common.util.EnumLookup;
import com.alvavia.data.NetworkConfig;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@VpnServiceComponent
@RequiredArgsConstructor
public class WanInterfaceService {

    private final NetworkConfigService networkConfigService;

    public List<WanInterfaceConfiguration> getWanInterfaceConfigurations(List<NetworkConfig> networks) {
        return networks.stream().filter(NetworkConfig::isWanNetwork).map(WanInterfaceConfiguration::from).toList();
    }

    /**
     * The state of each WAN of the list with a group, as the site's gateway last reported it in
     * its last_wan_status (group name to "online" or "offline").
     */
    public List<WanInterfaceStatus> getWanInterfaceStatuses(String siteId, List<NetworkConfig> networks) {
        // With no gateway, or a last_wan_status that is not a map, the empty map makes every state
        // UNKNOWN.
        Map<?, ?> lastWanStatus = networkConfigService.findDevice(siteId)
                .map(gateway -> gateway.get("last_wan_status") instanceof Map<?, ?> status ? status : null)
                .orElse(Map.of());
        // Ungrouped WANs are dropped; lookups use the group's text, so LTE_FAILOVER reads the key
        // "WAN_LTE_FAILOVER".
        return networks.stream()
                .filter(NetworkConfig::isWanNetwork)
                .filter(network -> network.getWanNetworkGroup().isPresent())
                .map(network -> ImmutableWanInterfaceStatus.builder()
                        .setName(network.getName())
                        .setWanNetworkGroup(network.getWanNetworkGroup().get())
                        .setState(stateOf(lastWanStatus.get(network.getWanNetworkGroup().get().toString())))
                        .build())
                .toList();
    }

    /**
     * The reported value is upper-cased, "offline" becoming "OFFLINE"; a missing value becomes
     * "NULL", and any empty lookup yields UNKNOWN.
     */
    private WanInterfaceState stateOf(Object reported) {
        return EnumLookup.find(WanInterfaceState.class, String.valueOf(reported).toUpperCase()).orElse(WanInterfaceState.UNKNOWN);
    }
}

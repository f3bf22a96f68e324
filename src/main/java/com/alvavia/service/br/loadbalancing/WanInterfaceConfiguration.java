/*
 * Holds one WAN interface's load-balancing settings as an immutable value. The from method starts
 * the generated builder with the network's name, then copies the group, balance type, weight, SLA
 * and failover priority only when the NetworkConfig has them. It sets nothing for a value the
 * network lacks.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.data.NetworkConfig;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.model.network.wan.WanGroup;

import java.util.Optional;

import org.immutables.value.Value;

@com.alvavia.style.ImmutableStyle
@Value.Immutable
public interface WanInterfaceConfiguration {

    String getName();

    WanGroup getWanNetworkGroup();

    WanLoadBalanceType getLoadBalanceType();

    /**
     * Empty means the interface has no weight, and applyConfiguration then removes the stored
     * weight field.
     */
    Optional<Integer> getLoadBalanceWeight();

    Optional<String> getWanSla();

    int getFailoverPriority();

    static ImmutableWanInterfaceConfiguration.WanInterfaceConfigurationBuilder builder() {
        return ImmutableWanInterfaceConfiguration.builder();
    }

    static WanInterfaceConfiguration from(final NetworkConfig wanNetworkConf) {
        final ImmutableWanInterfaceConfiguration.WanInterfaceConfigurationBuilder configBuilder = builder()
                .name(wanNetworkConf.getName());
        wanNetworkConf.getWanNetworkGroup().ifPresent(configBuilder::wanNetworkGroup);
        wanNetworkConf.getWanLoadBalanceType().ifPresent(configBuilder::loadBalanceType);
        wanNetworkConf.getWanLoadBalanceWeight().ifPresent(configBuilder::loadBalanceWeight);
        wanNetworkConf.getOptionalWanSla().ifPresent(configBuilder::wanSla);
        wanNetworkConf.getWanFailOverPriority().ifPresent(configBuilder::failoverPriority);
        return configBuilder.build();
    }
}

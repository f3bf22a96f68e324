/*
 * Holds a site's WAN load-balancing setup: one site-wide balance type and per-interface settings.
 * It is the input to applyConfiguration and the result of getLoadBalancingConfiguration.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.model.network.wan.WanLoadBalanceType;

import java.util.List;

import org.immutables.value.Value;

@com.alvavia.style.ImmutableStyle
@Value.Immutable
public interface WanLoadBalancingConfiguration {

    String getSiteId();

    WanLoadBalanceType getLoadBalanceType();

    List<WanInterfaceConfiguration> getWanInterfaces();

    static ImmutableWanLoadBalancingConfiguration.WanLoadBalancingConfigurationBuilder builder() {
        return ImmutableWanLoadBalancingConfiguration.builder();
    }

}

/*
 * Immutable value pairing a site id with its WAN interface statuses; builder returns the generated
 * ImmutableWanLoadBalancingStatus builder.
 */
package com.alvavia.service.br.loadbalancing;

import java.util.List;

import org.immutables.value.Value;

@com.alvavia.style.ImmutableStyle
@Value.Immutable
public interface WanLoadBalancingStatus {

    String getSiteId();

    List<WanInterfaceStatus> getWanInterfaceStatuses();

    static ImmutableWanLoadBalancingStatus.WanLoadBalancingStatusBuilder builder() {
        return ImmutableWanLoadBalancingStatus.builder();
    }
}

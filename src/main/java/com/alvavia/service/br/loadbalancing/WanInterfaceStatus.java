package com.alvavia.service.br.loadbalancing;

import com.alvavia.model.network.wan.WanGroup;

/**
 * Read view of one WAN's name, WAN group and last reported state.
 */
public interface WanInterfaceStatus {

    String getName();

    WanGroup getWanNetworkGroup();

    WanInterfaceState getState();
}

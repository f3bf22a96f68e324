/*
 * Answers whether a site's gateway device supports WAN load balancing, finding the gateway through
 * NetworkConfigService.
 */
package com.alvavia.service.br.loadbalancing;

import com.alvavia.data.Device;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import lombok.RequiredArgsConstructor;

@VpnServiceComponent
@RequiredArgsConstructor
public class WanLoadBalancingSupportService {

    private final NetworkConfigService networkConfigService;

    /**
     * True when the site's gateway supports WAN load balancing.
     */
    public boolean isWanLoadBalancingSupported(String siteId) {
        // A site with no gateway device counts as unsupported.
        return networkConfigService.findDevice(siteId).map(Device::supportsWanLoadBalancing).orElse(false);
    }
}

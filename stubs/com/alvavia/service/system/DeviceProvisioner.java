package com.alvavia.service.system;

import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.Arrays;

/**
 * Stand-in for the network devices (gateways, switches), which are not rebuilt here: a
 * provisioning request for them is only logged, with its site id and the MACs it names (none for
 * a request to the whole site).
 */
@VpnServiceComponent
public class DeviceProvisioner {

    public void request(String request, String siteId, String... deviceMacs) {
        AppLoggers.PROVISIONING.info("{} request: site_id {}, devices {}", request, siteId, Arrays.toString(deviceMacs));
    }
}

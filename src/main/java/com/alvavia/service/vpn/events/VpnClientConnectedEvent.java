/*
 * Event carrying a VpnClient as its payload, passed to AbstractEvent under the name
 * vpn_client_connected.
 */
package com.alvavia.service.vpn.events;

import com.alvavia.service.event.base.AbstractEvent;
import com.alvavia.service.vpnclient.model.VpnClient;

public class VpnClientConnectedEvent extends AbstractEvent<VpnClient> {

    public static final String EVENT_NAME = "vpn_client_connected";

    public VpnClientConnectedEvent(final VpnClient vpnClient) {
        super(EVENT_NAME, vpnClient);
    }

}

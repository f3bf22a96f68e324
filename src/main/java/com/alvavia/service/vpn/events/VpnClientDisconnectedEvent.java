/*
 * Counterpart of the connected event. It wraps a VpnClient payload and hands the name
 * vpn_client_disconnected to AbstractEvent.
 */
package com.alvavia.service.vpn.events;

import com.alvavia.service.event.base.AbstractEvent;
import com.alvavia.service.vpnclient.model.VpnClient;

public class VpnClientDisconnectedEvent extends AbstractEvent<VpnClient> {

    public static final String EVENT_NAME = "vpn_client_disconnected";

    public VpnClientDisconnectedEvent(final VpnClient vpnClient) {
        super(EVENT_NAME, vpnClient);
    }

}

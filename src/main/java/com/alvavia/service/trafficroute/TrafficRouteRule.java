package com.alvavia.service.trafficroute;

import com.alvavia.data.ConfigDocument;

/**
 * A document of the traffic_route collection: a policy-based route through a network.
 */
public class TrafficRouteRule extends ConfigDocument {

    public boolean isEnabled() {
        return is("enabled", false);
    }

    public String getNetworkId() {
        return getString("network_id");
    }
}

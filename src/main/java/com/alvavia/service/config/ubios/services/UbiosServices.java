package com.alvavia.service.config.ubios.services;

import com.alvavia.data.Device;

import java.util.Map;
import java.util.Optional;

/**
 * Services of a UniFi OS gateway, configured in the device's services sub-documents by name.
 */
public enum UbiosServices {
    SERVICES_IGMP_PROXY("igmp_proxy");

    private final String serviceName;

    UbiosServices(String serviceName) {
        this.serviceName = serviceName;
    }

    public Optional<Map<?, ?>> findConfig(Device device) {
        return device.get("services") instanceof Map<?, ?> services && services.get(serviceName) instanceof Map<?, ?> config
                ? Optional.of(config)
                : Optional.empty();
    }
}

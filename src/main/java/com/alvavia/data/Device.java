/*
 * Reads fields of one device document. Type and features are matched by their lower-case text, the
 * model by exact constant name, and capabilities by bits of an integer mask. The gateway, Ubios
 * and supports checks are built on these reads.
 */
package com.alvavia.data;

import com.alvavia.ace.IpUtils;
import com.alvavia.common.util.EnumLookup;
import com.alvavia.model.network.wan.WanGroup;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A document of the device collection.
 */
public class Device extends ConfigDocument {

    private static final Set<DeviceType> GATEWAY_TYPES = Set.of(DeviceType.UGW, DeviceType.UXG, DeviceType.UDM);

    public String getMAC() {
        return getString("mac");
    }

    public DeviceType getDeviceType() {
        // Null when type is missing or its text matches no DeviceType, ignoring case.
        return getEnum("type", DeviceType.class).orElse(null);
    }

    public DeviceModel getModel() {
        // The stored model must equal a constant name exactly, case included; a missing or
        // unlisted model gives UNKNOWN.
        return EnumLookup.find(DeviceModel.class, getString("model")).orElse(DeviceModel.UNKNOWN);
    }

    public String getFirmwareVersion() {
        return getString("version");
    }

    public boolean isGateway() {
        return GATEWAY_TYPES.contains(getDeviceType());
    }

    public boolean isUbios() {
        return getDeviceType() == DeviceType.UXG || getDeviceType() == DeviceType.UDM;
    }

    public boolean isUMBB() {
        return getDeviceType() == DeviceType.UMBB;
    }

    public boolean hasUsg2Capability(int capability) {
        // Bit test on usg2_caps: a stored 6 with capability 2 gives 6 & 2 = 2, so true. A missing
        // field reads as 0, so false.
        return (getInt("usg2_caps", 0) & capability) != 0;
    }

    public boolean hasFeature(DeviceFeature feature) {
        // Looks up the feature's lower-case name in the features list, such as layer3_routing.
        return getStringList("features").contains(feature.toString());
    }

    public boolean supportsLayer3Routing() {
        return hasFeature(DeviceFeature.LAYER3_ROUTING);
    }

    public boolean supportsDhcpv6Stateless() {
        return hasFeature(DeviceFeature.DHCPV6_STATELESS);
    }

    public boolean supportsWanLoadBalancing() {
        return hasFeature(DeviceFeature.WAN_LOAD_BALANCING);
    }

    public List<ConfigDocument> seedPortTable() {
        // getList writes its wrappers back under port_table, so edits to the returned entries stay
        // in this document.
        return getList("port_table");
    }

    /**
     * The WAN group a UMBB device is connected to.
     */
    public Optional<WanGroup> getConnectedWanGroup() {
        return getEnum("wan_networkgroup", WanGroup.class);
    }
}

package com.alvavia.service.mdns;

import com.alvavia.data.DeviceModel;

import java.util.Optional;
import java.util.Set;

/**
 * How many networks may have mDNS enabled on a gateway; none means no limit.
 */
public record MdnsLimit(Optional<Integer> maxNetworks) {

    public static final MdnsLimit DEFAULT = new MdnsLimit(Optional.empty());

    private static final Set<DeviceModel> SMALL_GATEWAYS = Set.of(DeviceModel.UGW3, DeviceModel.UDRULT);
    private static final int SMALL_GATEWAY_MAX_NETWORKS = 2;

    public static MdnsLimit fromModel(DeviceModel model) {
        return SMALL_GATEWAYS.contains(model) ? new MdnsLimit(Optional.of(SMALL_GATEWAY_MAX_NETWORKS)) : DEFAULT;
    }
}

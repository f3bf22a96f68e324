/*
 * Exception for a WAN interface not recognised in a WAN network group; getParameters returns both
 * stored values under the keys name and wan_networkgroup.
 */
package com.alvavia.service.br.wan.error;

import com.google.common.collect.ImmutableMap;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.net.api.error.ApiException;

import java.io.Serializable;
import java.util.Map;

public class UnknownWanInterfaceError extends ApiException {

    private final String wanInterfaceName;
    private final WanGroup wanNetworkGroup;

    public UnknownWanInterfaceError(String name, WanGroup wanNetworkGroup) {
        super("UnknownWanInterface", "api.err.UnknownWanInterface");
        this.wanInterfaceName = name;
        this.wanNetworkGroup = wanNetworkGroup;
    }

    @Override
    public Map<String, Serializable> getParameters() {
        // ImmutableMap.of rejects null values, so a null name or group throws here.
        return ImmutableMap.of("name", wanInterfaceName, "wan_networkgroup", wanNetworkGroup);
    }
}

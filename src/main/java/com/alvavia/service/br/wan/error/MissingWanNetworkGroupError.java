/*
 * Exception for a missing WAN network group; it stores the group concerned and, through
 * toApiError, reports the error code with that group under a fixed key.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class MissingWanNetworkGroupError extends ApiException implements ApiErrorProvider {
    /**
     * Key under which toApiError attaches the stored group.
     */
    private static final String WAN_NETWORK_GROUP_KEY = "wan_network_group";

    private final WanGroup wanNetworkGroup;

    public MissingWanNetworkGroupError(WanGroup wanNetworkGroup) {
        super("Missing WAN network group", "api.err.MissingWanNetworkGroup");
        this.wanNetworkGroup = wanNetworkGroup;
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode(), WAN_NETWORK_GROUP_KEY, wanNetworkGroup);
    }
}

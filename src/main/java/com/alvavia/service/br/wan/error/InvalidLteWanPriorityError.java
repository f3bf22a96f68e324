/*
 * Exception stating that the LTE failover WAN must have the lowest priority; toApiError wraps only
 * the inherited error code in an ApiError with no parameters.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class InvalidLteWanPriorityError extends ApiException implements ApiErrorProvider {
    public InvalidLteWanPriorityError() {
        super("LTE FAILOVER WAN should be the lowest priority", "api.err.InvalidLteWanInterfacePriority");
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode());
    }
}

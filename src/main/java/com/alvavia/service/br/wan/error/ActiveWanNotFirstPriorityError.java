/*
 * Signals that the active WAN does not hold first priority, and converts itself to an ApiError
 * carrying only the inherited error code.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class ActiveWanNotFirstPriorityError extends ApiException implements ApiErrorProvider {
    public ActiveWanNotFirstPriorityError() {
        super("Active WAN is not first priority WAN", "api.err.InvalidFirstPriorityWan");
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode());
    }
}

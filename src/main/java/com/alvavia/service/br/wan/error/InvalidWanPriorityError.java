/*
 * Exception for WAN interface priorities that do not form a continuous sequence; toApiError turns
 * it into a parameterless ApiError built from the inherited error code.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class InvalidWanPriorityError extends ApiException implements ApiErrorProvider {
    public InvalidWanPriorityError() {
        super("WAN interface priority is not in a continuous sequence", "api.err.InvalidWanInterfacePriority");
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode());
    }
}

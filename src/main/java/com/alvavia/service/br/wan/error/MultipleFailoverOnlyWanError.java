/*
 * Exception for failover-only mode having more than one active WAN; toApiError converts it to an
 * ApiError carrying just the inherited error code.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class MultipleFailoverOnlyWanError extends ApiException implements ApiErrorProvider {
    public MultipleFailoverOnlyWanError() {
        super("There should be only one active WAN on FAILOVER_ONLY mode", "api.err.MultipleDistriburedWanOnFailOverOnlyMode");
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode());
    }
}

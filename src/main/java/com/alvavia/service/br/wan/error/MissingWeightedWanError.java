/*
 * Exception requiring at least one weighted WAN network; toApiError yields an ApiError holding
 * only the inherited error code and no parameters.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.ace.api.ApiError;
import com.alvavia.net.api.error.ApiErrorProvider;
import com.alvavia.net.api.error.ApiException;

public class MissingWeightedWanError extends ApiException implements ApiErrorProvider {

    public MissingWeightedWanError() {
        super("There should be at least one weighted WAN network", "api.err.MissingWeightedWanNetwork");
    }

    @Override
    public ApiError toApiError() {
        return new ApiError(getErrorCode());
    }
}

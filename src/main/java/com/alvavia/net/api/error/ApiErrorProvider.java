/*
 * Implemented by types that can express themselves as an ApiError.
 */
package com.alvavia.net.api.error;

import com.alvavia.ace.api.ApiError;

public interface ApiErrorProvider {

    ApiError toApiError();
}

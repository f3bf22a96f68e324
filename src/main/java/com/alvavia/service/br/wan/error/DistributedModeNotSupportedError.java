/*
 * Exception raised when distributed mode is requested but not supported; it carries no extra
 * parameters.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.net.api.error.ApiException;

public class DistributedModeNotSupportedError extends ApiException {
    public DistributedModeNotSupportedError() {
        super("Distributed mode not supported", "api.err.DistributedModeNotSupported");
    }
}

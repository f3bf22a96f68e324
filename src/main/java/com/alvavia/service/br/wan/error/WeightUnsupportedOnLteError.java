/*
 * Exception raised when a weight is set on an LTE failover WAN, where weights are unsupported.
 */
package com.alvavia.service.br.wan.error;

import com.alvavia.net.api.error.ApiException;

public class WeightUnsupportedOnLteError extends ApiException {
    public WeightUnsupportedOnLteError() {
        super("Weight unsupported on LTE Failover", "api.err.WeightUnsupportedOnLteFailover");
    }
}

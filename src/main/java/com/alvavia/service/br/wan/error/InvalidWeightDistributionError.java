/*
 * Exception for a WAN weight distribution judged invalid; it keeps the total weight it was given
 * and exposes it as the single total_weight entry of getParameters.
 */
package com.alvavia.service.br.wan.error;

import com.google.common.collect.ImmutableMap;
import com.alvavia.net.api.error.ApiException;

import java.io.Serializable;
import java.util.Map;

public class InvalidWeightDistributionError extends ApiException {
    private final int totalWeight;

    public InvalidWeightDistributionError(int totalWeight) {
        super("Invalid weight distribution", "api.err.InvalidWeightDistribution");
        this.totalWeight = totalWeight;
    }

    @Override
    public Map<String, Serializable> getParameters() {
        return ImmutableMap.of("total_weight", totalWeight);
    }
}

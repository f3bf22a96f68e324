/*
 * WAN load balance types whose text is the lowercase name with hyphens, as "failover-only".
 */
package com.alvavia.model.network.wan;

import java.util.Arrays;
import java.util.Optional;

public enum WanLoadBalanceType {
    WEIGHTED, FAILOVER_ONLY;

    /**
     * Matches only the toString text, so "FAILOVER_ONLY" or null gives empty.
     */
    public static Optional<WanLoadBalanceType> fromValue(String value) {
        return Arrays.stream(values()).filter(type -> type.toString().equals(value)).findFirst();
    }

    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}

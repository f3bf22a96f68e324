/*
 * Maps a transaction retry percentage to one of six bands, each identified by its inclusive lower
 * bound in percent.
 */
package com.alvavia.service.retrystats;

public enum RetryCategory {

    ABOVE_25(25),
    FROM_20_TO_25(20),
    FROM_15_TO_20(15),
    FROM_10_TO_15(10),
    FROM_5_TO_10(5),
    FROM_0_TO_5(0);

    private final int categoryId;

    RetryCategory(final int startsWithInclusive) {
        this.categoryId = startsWithInclusive;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    /**
     * Thresholds are tested in ascending order, so 12.5 returns FROM_10_TO_15; negatives give
     * FROM_0_TO_5, while 25 and above, and NaN, give ABOVE_25.
     */
    public static RetryCategory fromRetryPercent(final double txRetryPercent) {
        if (txRetryPercent < 5)
            return RetryCategory.FROM_0_TO_5;
        if (txRetryPercent < 10)
            return RetryCategory.FROM_5_TO_10;
        if (txRetryPercent < 15)
            return RetryCategory.FROM_10_TO_15;
        if (txRetryPercent < 20)
            return RetryCategory.FROM_15_TO_20;
        if (txRetryPercent < 25)
            return RetryCategory.FROM_20_TO_25;
        return RetryCategory.ABOVE_25;
    }
}

package com.alvavia.service.br.wan.migration;

/*
 * Use custom index in {@code WanNetworkGroup} to represent network group priority
 */
public enum WanNetworkGroup {
    /**
     * Stored network group strings are matched against these constant names, so renaming a
     * constant stops older records from matching.
     */
    WAN(1),
    WAN2(2),
    WAN3(3),
    WAN4(4),
    WAN5(5),
    WAN6(6),
    WAN7(7),
    WAN8(8),
    WAN9(9),

    /**
     * A negative index keeps LTE out of the filters that accept only priorities above zero.
     */
    WAN_LTE_FAILOVER(-1);

    private final int index;

    WanNetworkGroup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

package com.alvavia.model.network.wan;

/**
 * A WAN network group. toString() is the stored wan_networkgroup value.
 */
public enum WanGroup {
    WAN(1), WAN2(2), WAN3(3), WAN4(4), WAN5(5), WAN6(6), WAN7(7), WAN8(8), WAN9(9),
    LTE_FAILOVER(0);

    private final int index;

    WanGroup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The group's default display name.
     */
    public String getAlias() {
        return this == LTE_FAILOVER ? "LTE Failover WAN" : "Internet " + index;
    }

    @Override
    public String toString() {
        return this == LTE_FAILOVER ? "WAN_LTE_FAILOVER" : name();
    }
}

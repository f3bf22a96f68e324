/*
 * WAN connection types, rendered by toString as lowercase names such as "pppoe".
 */
package com.alvavia.model.config.wan;

public enum WanType {
    DHCP, STATIC, PPPOE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

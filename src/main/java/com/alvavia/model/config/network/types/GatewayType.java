/*
 * A single gateway type whose toString yields the lowercase "switch".
 */
package com.alvavia.model.config.network.types;

public enum GatewayType {
    SWITCH;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

/*
 * Device types, stored and matched by their lower-case names.
 */
package com.alvavia.data;

public enum DeviceType {
    UGW, UXG, UDM, USW, UMBB;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

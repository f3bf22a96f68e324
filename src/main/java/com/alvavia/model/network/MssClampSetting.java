/*
 * A single MSS clamp setting whose toString yields the lowercase "auto".
 */
package com.alvavia.model.network;

public enum MssClampSetting {
    AUTO;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

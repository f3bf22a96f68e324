/*
 * IGMP proxy modes; toString gives the lowercase name, for example "none".
 */
package com.alvavia.model.config.igmp.proxy.types;

public enum IgmpProxyMode {
    ALL, SOME, NONE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

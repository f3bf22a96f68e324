package com.alvavia.service.br.loadbalancing;

/**
 * A WAN's state as the gateway last reported it; UNKNOWN when it reports nothing.
 */
public enum WanInterfaceState {
    ONLINE, OFFLINE, UNKNOWN
}

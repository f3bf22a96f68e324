/*
 * A checked exception whose message says why a WireGuard configuration text could not be parsed.
 */
package com.alvavia.service.wireguard.config.exception;

public class WireguardConfigException extends Exception {

    public WireguardConfigException(String message) {
        super(message);
    }
}

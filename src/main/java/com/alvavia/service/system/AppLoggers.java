/*
 * Shared SLF4J loggers, one per named channel: migration, vpn and provisioning; the private
 * constructor keeps the class to constants only.
 */
package com.alvavia.service.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLoggers {

    public static final Logger MIGRATION = LoggerFactory.getLogger("migration");
    public static final Logger vpnLogger = LoggerFactory.getLogger("vpn");
    public static final Logger PROVISIONING = LoggerFactory.getLogger("provisioning");

    private AppLoggers() {
    }
}

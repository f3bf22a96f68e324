/*
 * Migrates the WireGuard server networks of a site in three independent passes. The first derives
 * a VPN binding mode from the WAN each server uses, the second forces IPv4 for interface binding,
 * and the third resets MTU and MSS. Each pass filters the site's networks with
 * isWireguardVpnServer and saves each changed network. It then notifies the site once if any
 * network matched.
 */
package com.alvavia.service.vpn.settings;

import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.db.common.repository.LegacyGenericRepository;
import com.alvavia.model.config.wan.WanType;
import com.alvavia.model.network.MssClampSetting;
import com.alvavia.model.network.vpn.VpnBindingMode;
import com.alvavia.net.IpVersion;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

@VpnServiceComponent
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"dbMigrationUtils", "dbService", "legacyGenericRepository"}))
public class WireguardServerSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    public void updateWireguardServerBinding(final Site site) {
        val siteId = site.getId();
        // WAN networks are loaded once and reused for every server network in the loop.
        val wanNetworks = dbMigrationUtils.getWanNetworksBySiteId(siteId);
        val serverNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isWireguardVpnServer)
                .toList();

        serverNetworks.forEach(net -> {
            // Compares the server's WireGuard interface, lowercased, with each WAN's network
            // group, ignoring case; the first match's WAN type decides. No matching WAN, or a WAN
            // without a type, gives false.
            val isPppoe = wanNetworks.stream()
                    .filter(wan -> StringUtils.equalsIgnoreCase(wan.getNetworkGroup(), net.getWireguardInterface().map(String::toLowerCase).orElse("")))
                    .findFirst()
                    .flatMap(NetworkConfig::getWanTypeOptional)
                    .map(wanType -> wanType == WanType.PPPOE)
                    .orElse(false);

            if (isPppoe) {
                net.setVpnBindingMode(
                        net.getWireguardLocalWanIp()
                                .filter(StringUtils::isNotEmpty)
                                .filter(ip -> !"any".equals(ip))
                                .map(ip -> VpnBindingMode.STATIC)
                                .orElse(VpnBindingMode.INTERFACE)
                );
            } else {
                // Any non-PPPoE or unmatched WAN binds to ANY, overwriting whatever mode was
                // stored.
                net.setVpnBindingMode(VpnBindingMode.ANY);
            }

            dbService.saveNetwork(net);
        });

        if (!serverNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }

    }

    public void updateWireguardServerIpVersion(final Site site) {
        val siteId = site.getId();
        val serverNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isWireguardVpnServer)
                .toList();

        serverNetworks.forEach(net -> {
            // Every server network is set to IPv4, regardless of its previous value.
            net.setWireguardInterfaceBindingModeIpVersion(IpVersion.VERSION_4);
            dbService.saveNetwork(net);
        });

        if (!serverNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

    public void updateWireguardServerMtu(final Site site) {
        val siteId = site.getId();
        val serverNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isWireguardVpnServer)
                .toList();

        // Disable the interface MTU override and set MSS clamping to automatic.
        serverNetworks.forEach(net -> {
            // Example: a server with the MTU override enabled at 1380 is saved with the override
            // off; the value 1380 stays stored but is no longer enabled.
            net.setInterfaceMtuEnabled(false)
                    .setMssClampSettingPreference(MssClampSetting.AUTO);
            dbService.saveNetwork(net);
        });

        if (!serverNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

}

/*
 * Applies one combined reset to every OpenVPN server network of a site. The interface MTU override
 * is disabled and MSS clamping is set to automatic, with a single save per network.
 */
package com.alvavia.service.vpn.settings;

import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.db.common.repository.LegacyGenericRepository;
import com.alvavia.model.network.MssClampSetting;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;
import lombok.val;

@VpnServiceComponent
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"dbMigrationUtils", "dbService", "legacyGenericRepository"}))
public class OpenVpnServerSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    public void updateOpenVpnServerNetworks(final Site site) {
        val siteId = site.getId();
        val openVpnServerNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isOpenVpnServer)
                .toList();

        openVpnServerNetworks.forEach(net -> {
            // The setters chain, so both fields change on the same object before saveNetwork
            // persists them together.
            net.setInterfaceMtuEnabled(false)
                    .setMssClampSettingPreference(MssClampSetting.AUTO);
            dbService.saveNetwork(net);
        });

        // The site is notified once, after all saves, and only when at least one server network
        // was found.
        if (!openVpnServerNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

}

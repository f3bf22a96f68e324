/*
 * Resets the OpenVPN client networks of a site in two separate passes: one sets MSS clamping to
 * automatic, and the other turns off the interface MTU override. Each pass reloads the site's
 * networks and saves every matching one. It then notifies the site change once if any network
 * matched.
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
public class OpenVpnClientSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    // Only the MSS preference is touched; the MTU fields of these networks are left as they are.
    public void updateOpenVpnClientMss(final Site site) {
        val siteId = site.getId();
        val clientNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isOpenVpnClientNetwork)
                .toList();

        clientNetworks.forEach(net -> {
            net.setMssClampSettingPreference(MssClampSetting.AUTO);
            dbService.saveNetwork(net);
        });

        if (!clientNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

    // Same selection as updateOpenVpnClientMss, but it only disables the MTU override; the stored
    // MTU value itself is not changed.
    public void updateOpenVpnClientMtu(final Site site) {
        val siteId = site.getId();
        val clientNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isOpenVpnClientNetwork)
                .toList();

        clientNetworks.forEach(net -> {
            net.setInterfaceMtuEnabled(false);
            dbService.saveNetwork(net);
        });

        // With no OpenVPN client networks on the site, nothing is saved and no notice is sent.
        if (!clientNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

}

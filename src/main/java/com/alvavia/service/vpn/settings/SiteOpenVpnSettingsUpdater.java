/*
 * Puts every site OpenVPN network of a site back to defaults: the interface MTU override is turned
 * off and MSS clamping is set to automatic.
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
public class SiteOpenVpnSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    public void updateOpenVpnSiteNetworks(final Site site) {
        val siteId = site.getId();
        // Selection is by isSiteOpenVpnNetwork alone; all other networks of the site are neither
        // changed nor saved.
        val siteOpenVpnNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isSiteOpenVpnNetwork)
                .toList();

        siteOpenVpnNetworks.forEach(net -> {
            // Both setters run on the same instance, so one saveNetwork call stores the MTU and
            // MSS change together.
            net.setInterfaceMtuEnabled(false)
                    .setMssClampSettingPreference(MssClampSetting.AUTO);
            dbService.saveNetwork(net);
        });

        // An empty selection means no saves and no site change notice.
        if (!siteOpenVpnNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

}

/*
 * Switches every site IPsec VPN network on a site that uses dynamic routing to automatic MSS
 * clamping. The site's networks are loaded and filtered, then each match is changed and saved in
 * turn. The site change notice is sent once, after all saves.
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
public class IpsecVpnSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    public void updateIpsecDynamicRoutingMss(final Site site) {
        val siteId = site.getId();
        // Both filters must pass, so a site IPsec network with static routing keeps its current
        // MSS setting.
        val dynamicRoutingVpnNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isSiteIpsecVpnNetwork)
                .filter(NetworkConfig::isIpsecDynamicRouting)
                .toList();

        dynamicRoutingVpnNetworks.forEach(net -> {
            net.setMssClampSettingPreference(MssClampSetting.AUTO);
            dbService.saveNetwork(net);
        });

        // Skipped when nothing matched, so a site without such networks triggers no change notice.
        if (!dynamicRoutingVpnNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

}

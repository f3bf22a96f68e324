/*
 * Aligns the stored MTU of each WireGuard client network of a site with the MTU found in its
 * attached configuration file. The file is parsed with WireguardConfigParser. When the parse
 * yields an MTU, that value is stored with the override enabled; in every other case the override
 * is disabled. MSS clamping ends up automatic on all paths, and each network is saved before a
 * single site change notice.
 */
package com.alvavia.service.vpn.settings;

import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.db.common.repository.LegacyGenericRepository;
import com.alvavia.model.network.MssClampSetting;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;
import com.alvavia.service.wireguard.config.WireguardConfigParser;
import com.alvavia.service.wireguard.config.exception.WireguardConfigException;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;
import lombok.val;

@VpnServiceComponent
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"dbMigrationUtils", "dbService", "legacyGenericRepository", "wireguardConfigParser"}))
public class WireguardClientSettingsUpdater {

    private final NetworkConfigService dbMigrationUtils;
    private final DbService dbService;
    private final LegacyGenericRepository legacyGenericRepository;

    private final WireguardConfigParser wireguardConfigParser;

    public void updateWireguardClientMtu(final Site site) {
        val siteId = site.getId();
        val clientNetworks = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isWireguardClient)
                .toList();

        clientNetworks.forEach(net -> {
            // Three cases fall back to disableMtuAndSetMssClamp: there is no configuration file,
            // the parsed config has no interface MTU, or parsing fails.
            net.getWireguardClientConfigurationFile()
                    .ifPresentOrElse(
                            configFile -> {
                                try {
                                    val config = wireguardConfigParser.parse(configFile);
                                    // Example: a config whose interface MTU is 1420 stores 1420
                                    // with the override enabled. An empty Optional becomes null
                                    // and takes the else branch.
                                    val clientMtu = config.getInterface().getMtu().orElse(null);
                                    if (clientMtu != null) {
                                        net.setInterfaceMtuEnabled(true)
                                                .setInterfaceMtu(clientMtu)
                                                .setMssClampSettingPreference(MssClampSetting.AUTO);
                                    } else {
                                        this.disableMtuAndSetMssClamp(net);
                                    }
                                } catch (WireguardConfigException e) {
                                    this.disableMtuAndSetMssClamp(net);
                                }

                            },
                            () -> this.disableMtuAndSetMssClamp(net)
                    );

            // Runs for every client network, whichever branch set the fields.
            dbService.saveNetwork(net);
        });

        if (!clientNetworks.isEmpty()) {
            dbMigrationUtils.notifySiteChanged(siteId);
        }
    }

    private void disableMtuAndSetMssClamp(final NetworkConfig wireguardNetwork) {
        wireguardNetwork.setInterfaceMtuEnabled(false)
                .setMssClampSettingPreference(MssClampSetting.AUTO);
    }

}

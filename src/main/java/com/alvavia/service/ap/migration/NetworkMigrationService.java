/*
 * Applies individual network migrations to networkconf documents and tracks, through the site
 * document's network_services_migrated flag, whether a site still needs them. Each network method
 * edits the passed NetworkConfig in place and persists it straight away through DbService, so the
 * caller's object and the stored document stay equal. The flag is read and set directly with
 * MongoTemplate on the site collection. migrateCombinedVpn and finishCombinedVpn act on the same
 * combined VPN: the first inserts a PPTP copy, the second strips the combined flag from the
 * original.
 */
package com.alvavia.service.ap.migration;

import com.alvavia.ace.IpUtils;
import com.alvavia.data.Device;
import com.alvavia.data.NetworkConfig;
import com.alvavia.enums.SettingPreference;
import com.alvavia.model.config.igmp.proxy.types.IgmpProxyMode;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The network changes that the steps of SiteNetworkMigrator make, one a method; each saves what
 * it changed.
 */
@VpnServiceComponent
@RequiredArgsConstructor
public class NetworkMigrationService {

    /**
     * Site field that completeMigration sets to true and isMigrationRequired checks.
     */
    private static final String SERVICES_MIGRATED_KEY = "network_services_migrated";
    private static final String SETTING_PREFERENCE_KEY = "setting_preference";
    private static final String VPN_COMBINED_KEY = "vpn_combined_enabled";
    private static final String MDNS_KEY = "mdns_enabled";
    private static final String LAN_GROUP = "LAN";

    private final DbService dbService;
    private final MongoTemplate mongoTemplate;

    /**
     * Appends the field to the in-memory document and saves the whole document, so any earlier
     * unsaved edits on it are stored too.
     */
    private void save(NetworkConfig network, String key, Object value) {
        dbService.saveNetwork(network.append(key, value));
    }

    /**
     * Removing the keys before the save matters because DbService replaces the stored document
     * whole, which drops the fields from storage too.
     */
    private void saveWithout(NetworkConfig network, String... keys) {
        network.removeFields(keys);
        dbService.saveNetwork(network);
    }

    /**
     * Site ids that are valid ObjectId hex strings are matched as ObjectId, others as plain
     * strings, so sites stored under either form are found.
     */
    private Query siteQuery(String siteId) {
        return Query.query(Criteria.where("_id").is(ObjectId.isValid(siteId) ? new ObjectId(siteId) : siteId));
    }

    /**
     * True also when the site document does not exist, since only a site with the flag set to true
     * counts as migrated.
     */
    public boolean isMigrationRequired(String siteId) {
        return !mongoTemplate.exists(siteQuery(siteId).addCriteria(Criteria.where(SERVICES_MIGRATED_KEY).is(true)), "site");
    }

    /**
     * Local networks serve DHCP unless they say otherwise; other networks do not.
     */
    public void migrateNetwork(NetworkConfig network) {
        // Only a missing field is filled; an explicit true or false is kept.
        if (!network.containsField("dhcpd_enabled")) {
            save(network, "dhcpd_enabled", network.isLocalSiteNetwork());
        }
    }

    /**
     * Only an existing site document is updated; updateFirst inserts nothing when the query
     * matches none.
     */
    public void completeMigration(String siteId) {
        mongoTemplate.updateFirst(siteQuery(siteId), Update.update(SERVICES_MIGRATED_KEY, true), "site");
    }

    public void migrateRemoteUserL2tp(NetworkConfig network) {
        save(network, "vpn_type", "l2tp-server");
    }

    /**
     * Splits the PPTP server out of a combined remote-user VPN into a network of its own.
     */
    public void migrateCombinedVpn(String siteId, NetworkConfig combinedVpn) {
        // The copy takes every field of the combined VPN, then the site id and the PPTP server
        // type.
        NetworkConfig pptpServer = new NetworkConfig().mergeFrom(combinedVpn)
                .setSiteId(siteId)
                .append("vpn_type", "pptp-server");
        // Dropping the flag keeps the copy from looking combined; the _id goes so the copy never
        // points at the original, and insertNetwork assigns a fresh one.
        pptpServer.removeFields("_id", VPN_COMBINED_KEY);
        dbService.insertNetwork(pptpServer);
    }

    public void finishCombinedVpn(NetworkConfig combinedVpn) {
        saveWithout(combinedVpn, VPN_COMBINED_KEY);
    }

    /**
     * The network no longer matches its auto settings, so its settings become manual.
     */
    public void migrateAutoSettingNetwork(NetworkConfig network) {
        save(network, SETTING_PREFERENCE_KEY, SettingPreference.MANUAL);
    }

    public void migrateCorporateNetwork(NetworkConfig network) {
        save(network, SETTING_PREFERENCE_KEY, SettingPreference.AUTO);
    }

    public void migrateMdns(NetworkConfig network) {
        save(network, MDNS_KEY, false);
    }

    /**
     * PPPoE WANs get the same change as migrateMdns: mdns_enabled saved as false.
     */
    public void migratePppoeWan(NetworkConfig wan) {
        migrateMdns(wan);
    }

    public void migrateDynamicRouting(NetworkConfig network) {
        saveWithout(network, "wan_dslite_remote_host");
    }

    public void migrateAutoScale(NetworkConfig network) {
        save(network, "auto_scale_enabled", false);
    }

    public void migrateTeleport(NetworkConfig network) {
        saveWithout(network, "teleport_enabled");
    }

    public void migrateDhcpGateway(NetworkConfig network) {
        saveWithout(network, "gateway_device");
    }

    public void migrateWanVlan(NetworkConfig wan) {
        save(wan, "wan_egress_qos", 1);
    }

    public void assignOpenVpnIndex(NetworkConfig network, int index) {
        save(network, "openvpn_index", index);
    }

    /**
     * Gateways whose firmware version IpUtils rates at least "2.0" qualify.
     */
    public boolean supportsUbiosMigration(Device gateway) {
        return IpUtils.isFirmwareAtLeast(gateway.getFirmwareVersion(), "2.0");
    }

    /**
     * Local networks bound to a network group other than LAN.
     */
    public List<NetworkConfig> findOrphanedLanNetworks(List<NetworkConfig> networks) {
        // Networks with no network group are not counted as orphaned; only a group other than
        // "LAN" is.
        return networks.stream()
                .filter(NetworkConfig::isLocalSiteNetwork)
                .filter(n -> n.getNetworkGroup() != null && !LAN_GROUP.equals(n.getNetworkGroup()))
                .toList();
    }

    /**
     * WANs without a known WAN group.
     */
    public List<NetworkConfig> findOrphanedWanNetworks(List<NetworkConfig> networks) {
        // A WAN whose getWanNetworkGroup is empty is orphaned; non-WAN networks are ignored.
        return networks.stream().filter(NetworkConfig::isWanNetwork).filter(n -> n.getWanNetworkGroup().isEmpty()).toList();
    }

    /**
     * The downstream IGMP field is removed in memory only; the following save stores its removal
     * along with the LAN group.
     */
    public void migrateLanNetwork(NetworkConfig network) {
        network.removeField("igmp_proxy_downstream");
        save(network, "networkgroup", LAN_GROUP);
    }

    public void removeOrphanedWan(NetworkConfig wan) {
        dbService.deleteNetwork(wan);
    }

    /**
     * Drops the network's own IPv6 subnet and DHCPv6 range, so that the merged defaults stand.
     */
    public void rollbackNetwork(NetworkConfig network) {
        saveWithout(network, "ipv6_subnet", "dhcpdv6_start", "dhcpdv6_stop");
    }

    /**
     * Persists the network as the caller already changed it.
     */
    public void migrateIpv6Network(NetworkConfig network) {
        dbService.saveNetwork(network);
    }

    /**
     * An upstream WAN whose igmp_proxy_for is missing or not a mode.
     */
    public boolean needsProxyReset(NetworkConfig wan) {
        // Non-upstream WANs never need a reset, whatever their igmp_proxy_for.
        return wan.isIgmpProxyUpstream() && wan.getIgmpProxyEnabledFor() == null;
    }

    /**
     * The two appends are not saved on their own; the save below stores them with the emptied
     * downstream list in one write.
     */
    public void resetProxy(NetworkConfig wan) {
        wan.append("igmp_proxy_for", IgmpProxyMode.NONE)
                .append("igmp_proxy_upstream", false);
        save(wan, "igmp_proxy_downstream_networkconf_ids", List.of());
    }
}

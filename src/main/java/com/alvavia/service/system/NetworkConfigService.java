/*
 * Site-scoped lookups and updates over DbService, with provisioning requests handed to
 * DeviceProvisioner. Every query filters on site_id, either in the database filter or by loading
 * all of a site's networks or devices and filtering in memory. Several public finders are plain
 * aliases for findAllNetworks or findWanNetworks and return the same results. Writes go through
 * DbService.saveNetwork or saveDevice; provisioning methods pass a request text and the site id,
 * plus MACs where a method names devices.
 */
package com.alvavia.service.system;

import com.alvavia.data.ConfigDocument;
import com.alvavia.data.Device;
import com.alvavia.data.NetworkConfig;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;
import com.alvavia.service.trafficroute.TrafficRouteRule;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds a site's networks and devices, saves network changes and hands provisioning requests to
 * the site's devices.
 */
@VpnServiceComponent
@RequiredArgsConstructor
public class NetworkConfigService {

    /**
     * Field by which every lookup here restricts to one site.
     */
    private static final String SITE_ID = "site_id";

    private final DbService dbService;
    private final DeviceProvisioner deviceProvisioner;

    /**
     * Every network of the site.
     */
    public List<NetworkConfig> findAllNetworks(String siteId) {
        // Filters in the database; no match gives an empty list.
        return dbService.findNetworks(Filters.eq(SITE_ID, siteId));
    }

    /**
     * This and the next two methods are aliases of findAllNetworks with the same result.
     */
    public List<NetworkConfig> findNetworks(String siteId) {
        return findAllNetworks(siteId);
    }

    public List<NetworkConfig> getNetworksBySiteId(String siteId) {
        return findAllNetworks(siteId);
    }

    public List<NetworkConfig> getNetworkConfigs(String siteId) {
        return findAllNetworks(siteId);
    }

    /**
     * Purpose is matched as stored text, such as the "wan" that Purpose.WAN's toString gives.
     */
    public List<NetworkConfig> findNetworksByPurpose(String siteId, String purpose) {
        return dbService.findNetworks(Filters.and(Filters.eq(SITE_ID, siteId), Filters.eq("purpose", purpose)));
    }

    public List<NetworkConfig> findWanNetworks(String siteId) {
        return findNetworksByPurpose(siteId, "wan");
    }

    /**
     * This and findWanConfigs are aliases of findWanNetworks.
     */
    public List<NetworkConfig> getWanNetworksBySiteId(String siteId) {
        return findWanNetworks(siteId);
    }

    public List<NetworkConfig> findWanConfigs(String siteId) {
        return findWanNetworks(siteId);
    }

    public List<NetworkConfig> findWanSlaNetworks(String siteId) {
        // A WAN whose wan_sla text is null, empty or only whitespace is left out.
        return findWanNetworks(siteId).stream().filter(n -> StringUtils.isNotBlank(n.getString("wan_sla"))).toList();
    }

    public List<NetworkConfig> findIpsecNetworks(String siteId) {
        // Loads every network of the site and keeps the site IPsec VPNs in memory.
        return findAllNetworks(siteId).stream().filter(NetworkConfig::isSiteIpsecVpnNetwork).toList();
    }

    /**
     * The site's default LAN, or null.
     */
    public NetworkConfig findInternalNetwork(String siteId) {
        // First match in load order; null, not an empty Optional, when the site has none.
        return findAllNetworks(siteId).stream().filter(NetworkConfig::isDefaultLocalAreaNetwork).findFirst().orElse(null);
    }

    public List<ConfigDocument> findDhcpOptions(String siteId) {
        return dbService.find("dhcp_option", Filters.eq(SITE_ID, siteId), ConfigDocument::new);
    }

    public List<TrafficRouteRule> findTrafficRoutes(String siteId) {
        return dbService.find("traffic_route", Filters.eq(SITE_ID, siteId), TrafficRouteRule::new);
    }

    public List<Device> findSiteDevices(String siteId) {
        return dbService.findSiteDevices(siteId);
    }

    public List<Device> findDevices(String siteId, Predicate<Device> predicate) {
        // Loads all the site's devices, then filters in memory.
        return findSiteDevices(siteId).stream().filter(predicate).toList();
    }

    /**
     * The site's gateway.
     */
    public Optional<Device> findDevice(String siteId) {
        // First gateway in load order; empty when the site has none.
        return findDevices(siteId, Device::isGateway).stream().findFirst();
    }

    /**
     * Saves each network of the site that the predicate selects, as the function returns it.
     */
    public void updateNetworkConfigs(String siteId, Predicate<NetworkConfig> predicate, Function<NetworkConfig, NetworkConfig> update) {
        // The function's return value is what gets saved, so it may edit and return the same
        // object; unselected networks are neither changed nor saved, and no provisioning request
        // follows.
        findAllNetworks(siteId).stream().filter(predicate).map(update).forEach(dbService::saveNetwork);
    }

    /**
     * Each provisioning method passes a fixed request text with the site id.
     */
    public void refreshSite(String siteId) {
        deviceProvisioner.request("refresh", siteId);
    }

    public void reprovisionSite(String siteId) {
        deviceProvisioner.request("reprovision", siteId);
    }

    public void notifySiteChanged(String siteId) {
        deviceProvisioner.request("site changed", siteId);
    }

    public void onWanConfigChanged(String siteId) {
        deviceProvisioner.request("WAN config changed", siteId);
    }

    /**
     * Saves the gateway document first, so that edits made to it reach the device.
     */
    public void reprovisionGateway(Device gateway) {
        dbService.saveDevice(gateway);
        deviceProvisioner.request("reprovision", gateway.getSiteId(), gateway.getMAC());
    }

    public void updateLayer3Switches(String siteId, Set<String> switchMacs) {
        // Only MACs of this site's devices are passed on; a MAC no site device has is dropped, and
        // if none match an empty array is sent.
        deviceProvisioner.request("layer3 switches", siteId, findDevices(siteId, d -> switchMacs.contains(d.getMAC()))
                .stream().map(Device::getMAC).toArray(String[]::new));
    }
}

/*
 * Runs per-site data migrations over stored network configurations. Most public methods take a
 * Site, read its networks, devices or settings through NetworkConfigService, and rewrite, insert
 * or delete matching documents through DbService or directly through MongoTemplate. Many then
 * refresh or reprovision the site or its gateway once something has changed. Several per-network
 * rewrites are handed to NetworkMigrationService. The static templates DEFAULT_IPV6_CONFIG and
 * LTE_FAILOVER_WAN_CONF are merged into networks by more than one migration. A few flows depend on
 * call order, such as moving an old WAN3 before creating the cellular WAN3, or collecting IGMP
 * downstream flags before computing the proxy mode.
 */
package com.alvavia.service.ap.migration;

import com.google.common.base.Predicates;
import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6Network;
import com.googlecode.ipv6.IPv6NetworkMask;
import com.alvavia.ace.IpUtils;
import com.alvavia.ace.Mergers;
import com.alvavia.data.ConfigDocument;
import com.alvavia.data.DeviceType;
import com.alvavia.data.Priority;
import com.alvavia.data.DeviceModel;
import com.alvavia.data.Site;
import com.alvavia.data.CollectionDocument;
import com.alvavia.data.NetworkConfig;
import com.alvavia.data.ExternalIdGenerator;
import com.alvavia.data.DeviceFeature;
import com.alvavia.data.Device;
import com.alvavia.data.query.QueryBuilder;
import com.alvavia.enums.SettingPreference;
import com.alvavia.model.config.network.types.Purpose;
import com.alvavia.model.config.network.types.DnsPreference;
import com.alvavia.model.config.network.types.GatewayType;
import com.alvavia.model.network.wan.WanLoadBalanceType;
import com.alvavia.model.config.wan.WanType;
import com.alvavia.model.config.wan.WanTypeV6;
import com.alvavia.model.network.wan.WanGroup;
import com.alvavia.model.config.wan.Ipv6WanDelegationType;
import com.alvavia.service.system.DbService;
import com.alvavia.service.system.AppLoggers;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.db.DbCollection;
import com.alvavia.service.mdns.MdnsLimit;
import com.alvavia.service.trafficroute.TrafficRouteRule;
import com.alvavia.service.wireguard.config.WireguardConfigParser;
import com.alvavia.service.wireguard.config.exception.WireguardConfigException;
import com.alvavia.service.firewallzone.FirewallZone;
import com.alvavia.service.br.wan.migration.WanNetworkGroup;
import com.alvavia.service.config.ubios.services.UbiosServices;
import com.alvavia.net.ipv6.Ipv6Subnets;
import com.alvavia.model.ipv6.types.Ipv6InterfaceType;
import com.alvavia.model.ipv6.types.ClientAddressAssignment;
import com.alvavia.model.config.igmp.proxy.types.IgmpProxyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

@VpnServiceComponent
public class SiteNetworkMigrator {

    /**
     * DHCP option codes whose stored option must have the type "integer"; isInvalidSettingType
     * flags an option with one of these codes and any other type.
     */
    private static final Set<Integer> INTEGER_OPTION_CODES = Set.of(22, 23, 26, 35, 38, 53, 93);
    /**
     * DHCP option codes whose stored option must have the type "ipaddress"; the two sets share no
     * code, so each code is held to at most one required type.
     */
    private static final Set<Integer> IP_ADDRESS_OPTION_CODES = Set.of(
            7, 9, 16, 28, 32, 33, 41, 45, 48, 49, 54, 65, 68, 69, 70, 74, 150);

    private static final Logger log = AppLoggers.MIGRATION;

    /**
     * ESP and IKE lifetimes written by applyIpsecDefaults, in seconds: 3600 is one hour and 28800
     * is eight hours.
     */
    private static final int IPSEC_ESP_LIFETIME_SECONDS = 3600;
    private static final int IPSEC_IKE_LIFETIME_SECONDS = 28800;

    /**
     * Used as the DHCPv6 prefix-delegation size that disableWanIpv6 writes, and as the fixed
     * prefix length when masking DHCPv6 range bounds of prefix-delegation networks.
     */
    private static final int DHCPV6_PD_PREFIX_LENGTH = 64;
    /**
     * Option numbers that removeDhcpv6Options23And24 filters out of each WAN's DHCPv6 option list.
     */
    private static final int DHCPV6_OPTION_23 = 23;
    private static final int DHCPV6_OPTION_24 = 24;
    private static final String DOUBLE_COLON = "::";
    private static final String ANY_VALUE = "any";
    private static final String IGMP_PROXY_DOWNSTREAM_KEY = "igmp_proxy_downstream";
    private static final String FIREWALL_ZONE_ID_KEY = "firewall_zone_id";
    private static final String NAT_OUTBOUND_IP_ADDRESSES_KEY = "nat_outbound_ip_addresses";
    private static final String WAN_TYPE_KEY = "wan_type";
    private static final String WAN_SLA_KEY = "wan_sla";
    /**
     * Package-private key of the field holding a WAN's group name, such as "WAN2" or "WAN3"; most
     * WAN lookups in this class compare that field as a plain string.
     */
    static final String WAN_NETWORKGROUP_KEY = "wan_networkgroup";

    private static final String ATTR_HIDDEN_ID_KEY = "attr_hidden_id";
    private static final String PURPOSE_KEY = "purpose";
    private static final String SITE_ID_KEY = "site_id";
    private static final String WAN_DHCPV6_OPTIONS_KEY = "wan_dhcpv6_options";
    private static final String OPTION_NUMBER_KEY = "optionNumber";
    private static final String ENABLED_KEY = "enabled";
    private static final String WAN_5G_HIDDEN_ID = "WAN_5G";
    private static final String WAN3_CELLULAR_NAME = "Internet 3 (Cellular)";
    private static final String WAN_5G_INDEX_KEY = "wan_5g_index";
    private static final String WAN_GROUP_ALIAS_KEY = "wan_group_alias";
    private static final String NAME_KEY = "name";
    private static final String IFNAME_KEY = "ifname";
    private static final int FIRST_WAN_5G_INDEX = 1;
    private static final String WAN_5G_ALIAS_PREFIX = "5G ";
    private static final String WAN_5G_NAME_PREFIX = "UniFi 5G ";
    private static final char LAST_5G_SUFFIX_LETTER = 'I';
    private static final String LTE_FAILOVER_HIDDEN_ID = "WAN_LTE_FAILOVER";
    /**
     * Six colon-separated hex pairs; matches() is used, so the whole string must fit, with no
     * leading or trailing text.
     */
    private static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}");

    /**
     * Baseline IPv6 settings merged into networks by applyIpv6Defaults and
     * removeIpv6SubnetForDisabled. The IPv6 interface is off and addressing is SLAAC. Router
     * advertisements are on with high priority and a 4*3600 = 14400 second (four hour) preferred
     * lifetime. DHCPv6 is off with an 86400 second (one day) lease, and the prefix-delegation pool
     * runs from ::2 to ::7d1.
     */
    static final NetworkConfig DEFAULT_IPV6_CONFIG = new NetworkConfig()
            .setIpV6InterfaceType(Ipv6InterfaceType.NONE)
            .setIpv6SettingPreference(SettingPreference.AUTO)
            .setClientAddressAssignment(ClientAddressAssignment.SLAAC)
            .setDhcpdV6Enabled(false)
            .setIpv6RaPreferredLifetime(4 * 3600)
            .setIpV6RaEnabled(true)
            .setIpv6RaPriority(Priority.HIGH)
            .setDhcpdV6DnsAuto(true)
            .setDhcpdV6Leasetime(86400)
            .setIpv6PdStart(DOUBLE_COLON + "2")
            .setIpv6PdStop(DOUBLE_COLON + "7d1");

    /**
     * Template for the static, failover-only LTE WAN that ensureLteFailoverWan creates. It is
     * merged into a fresh NetworkConfig together with the site id. It uses the hidden id and group
     * that several other methods look for.
     */
    static final NetworkConfig LTE_FAILOVER_WAN_CONF = new NetworkConfig()
            .setHiddenId(LTE_FAILOVER_HIDDEN_ID)
            .setSettingPreference(SettingPreference.AUTO)
            .setWanNetworkGroup(WanGroup.LTE_FAILOVER)
            .setPurpose(Purpose.WAN)
            .setName("LTE Failover WAN")
            .setWanType(WanType.STATIC.toString())
            .setReportWanEvent(true)
            .setWanLoadBalanceType(WanLoadBalanceType.FAILOVER_ONLY)
            .setWanIp("100.127.125.129")
            .setWanGateway("100.127.125.128")
            .setWanNetmask("255.255.255.254")
            .setWanDnsPreference(DnsPreference.AUTO)
            .setIpv6WanDelegationType(Ipv6WanDelegationType.NONE);

    /**
     * Upper-case port group names counted by countWanPorts; a gateway with more than one port in
     * these groups passes isGatewayWithWanPorts.
     */
    private static final Set<String> WAN_GROUP_NAMES = Set.of("WAN", "WAN2");
    /**
     * Models for which removeWan2OnUnsupportedDevice deletes WAN2 networks when
     * isGatewayWithWanPorts rejects the device.
     */
    private static final Set<DeviceModel> WAN2_CAPABLE_MODELS = Set.of(DeviceModel.UDRULT, DeviceModel.UXGB);

    /**
     * zone_key values looked up in FirewallZone documents to find a site's internal and external
     * zone ids.
     */
    private static final String ZONE_INTERNAL = "internal";
    private static final String ZONE_EXTERNAL = "external";

    private static final String ETHERNET_OVERRIDES_KEY = "ethernet_overrides";
    private static final String NETWORKGROUP_KEY = "networkgroup";

    /**
     * Source of the site's networks, devices, settings and traffic routes, and the entry point for
     * site refresh and gateway or site reprovisioning.
     */
    private final NetworkConfigService migrationUtils;
    private final DbService dbService;
    /**
     * Performs the per-network rewrites that many migrations here select networks for and then
     * hand off.
     */
    private final NetworkMigrationService networkMigrationService;
    /**
     * Used for raw queries: firewall zone lookups, removing the usw setting and the multi-document
     * DHCPv6 update.
     */
    private final MongoTemplate mongoTemplate;

    public SiteNetworkMigrator(NetworkConfigService dbMigrationUtils,
                               DbService dbService,
                               NetworkMigrationService networkMigrationService,
                               MongoTemplate mongoTemplate) {
        this.migrationUtils = dbMigrationUtils;
        this.dbService = dbService;
        this.networkMigrationService = networkMigrationService;
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Entry point for the cellular WAN3 migration. It acts only when findDeviceForWan3 returns a
     * device, so sites whose UDMA6B9 gateway already has an undeletable cellular WAN3 are left
     * alone, as are sites with any other gateway model.
     */
    public void ensureWan3Network(Site site) {
        var siteId = site.getId();
        findDeviceForWan3(siteId).ifPresent(device -> ensureWan3Network(siteId, device));
    }

    /**
     * Repairs the site's current WAN3 network when one is in the WAN3 group; otherwise it creates
     * a cellular WAN3 from scratch.
     */
    private void ensureWan3Network(String siteId, Device udr5g) {
        findWan3Network(siteId).ifPresentOrElse(
                wan3 -> updateExistingWan3(siteId, udr5g, wan3),
                () -> createWan3Network(siteId, udr5g));
    }

    private void updateExistingWan3(String siteId, Device udr5g, NetworkConfig wan3) {
        // A WAN3 that already matches all four cellular fields is kept and only re-saved as a copy
        // flagged no-delete. On later runs this lets it pass the isNotDeletable check in
        // findDeviceForWan3.
        if (isWan3Cellular(wan3)) {
            var clone = new NetworkConfig()
                    .mergeFrom(wan3)
                    .setNoDelete(true);
            dbService.saveNetwork(clone);
        } else {
            // The existing non-cellular WAN3 must be moved to another group, or deleted, before
            // createWan3Network runs, because that method deletes every document of the site in
            // the WAN3 group. Reversing the order would delete the user's WAN along with it.
            assignWan3Index(siteId, udr5g, wan3);
            createWan3Network(siteId, udr5g);
        }
    }

    /**
     * Picks a WAN network whose group resolves to WanGroup.WAN3; if several exist, findAny does
     * not fix which one is returned.
     */
    private Optional<NetworkConfig> findWan3Network(String siteId) {
        return migrationUtils.findWanNetworks(siteId).stream()
                .filter(network -> network.getWanNetworkGroup().filter(WanGroup.WAN3::equals).isPresent())
                .findAny();
    }

    /**
     * Moves a non-cellular WAN3 to the lowest free WAN group index from 4 upward, then retargets
     * the device's matching ethernet override. For example, with indexes 1 to 4 taken, the network
     * becomes WAN5 and the override's networkgroup becomes "WAN5".
     */
    private void assignWan3Index(String siteId, Device udr5g, NetworkConfig wan3) {
        // One flag per group index 0 to 9, set for every index that a WAN group on the site
        // reports through getIndex.
        var usedWanIndexes = new boolean[10];
        migrationUtils.findWanNetworks(siteId)
                .stream()
                .map(NetworkConfig::getWanNetworkGroup)
                .flatMap(Optional::stream)
                .forEach(group -> usedWanIndexes[group.getIndex()] = true);
        // Scanning starts at 4, so indexes below 4 are never chosen, even when free.
        int index = 4;
        while (index < usedWanIndexes.length && usedWanIndexes[index]) {
            index++;
        }
        // index reaches the array length only when every index from 4 to 9 is taken, leaving no
        // group to move to.
        boolean reachedMax = index == usedWanIndexes.length;

        if (reachedMax) {
            // WAN is turned into a LAN. This is a destructive operation
            dbService.deleteNetwork(wan3);
        } else {
            setWanGroupIndex(wan3, index);
        }

        // Only the first override whose networkgroup is exactly "WAN3" is retargeted: to "LAN"
        // when the network was deleted, otherwise to the new WAN group name. Overrides without a
        // networkgroup read as empty and are skipped.
        List<ConfigDocument> overrides = udr5g.getList("ethernet_overrides");
        for (var override : overrides) {
            if ("WAN3".equals(override.getString("networkgroup", ""))) {
                override.append("networkgroup", reachedMax ? "LAN" : "WAN" + index);
                break;
            }
        }
    }

    /**
     * Saves a merged copy of the network with only its wan_networkgroup replaced by "WAN" plus the
     * index; index 5 gives "WAN5".
     */
    private void setWanGroupIndex(NetworkConfig wan3, int wanIndex) {
        dbService.saveNetwork(new NetworkConfig().mergeFrom(wan3).append(WAN_NETWORKGROUP_KEY, "WAN" + wanIndex));
    }

    /**
     * Returns the site's device only when its model is UDMA6B9 and no WAN network on the device's
     * site is a cellular WAN3 that is also not deletable.
     */
    private Optional<Device> findDeviceForWan3(String siteId) {
        Predicate<Device> hasWan3Cellular = d ->
                migrationUtils.findWanNetworks(d.getSiteId())
                        .stream()
                        .filter(this::isWan3Cellular)
                        .anyMatch(NetworkConfig::isNotDeletable);

        return migrationUtils.findDevice(siteId)
                .filter(d -> d.getModel() == DeviceModel.UDMA6B9)
                .filter(Predicate.not(hasWan3Cellular));
    }

    /**
     * Moves the five site-wide relay server fields of the USG setting onto each local or VLAN-only
     * network that has DHCP relay enabled. Only values IpUtils.isValidIp accepts are kept, in slot
     * order, so valid addresses in slots 1 and 3 give a two-element list with slot 1 first.
     */
    public void migrateDhcpRelayServers(Site site) {
        var siteId = site.getId();
        var usgSettings = dbService.getSetting(DbCollection.USG, siteId);
        var dhcpRelayServers = Stream.of(
                usgSettings.getString("dhcp_relay_server_1"),
                usgSettings.getString("dhcp_relay_server_2"),
                usgSettings.getString("dhcp_relay_server_3"),
                usgSettings.getString("dhcp_relay_server_4"),
                usgSettings.getString("dhcp_relay_server_5")
        ).filter(IpUtils::isValidIp).toList();
        // When no slot holds a valid address, nothing is written and the old fields stay in the
        // setting. Otherwise the fields are removed only after every selected network has been
        // saved.
        if (!dhcpRelayServers.isEmpty()) {
            migrationUtils.findAllNetworks(siteId).stream()
                    .filter(network -> network.isLocalSiteNetwork() || network.isVlanOnlyNetwork())
                    .filter(NetworkConfig::isDhcpRelayEnabled)
                    .forEach(network -> {
                        network.append("dhcp_relay_servers", dhcpRelayServers);
                        dbService.saveNetwork(network);
                    });
            usgSettings.removeFields("dhcp_relay_server_1", "dhcp_relay_server_2", "dhcp_relay_server_3", "dhcp_relay_server_4", "dhcp_relay_server_5");
            dbService.saveSetting(usgSettings);
        }
    }

    /**
     * Strips entries with optionNumber 23 or 24 from each WAN's wan_dhcpv6_options list. Entries
     * with no optionNumber are kept, because the predicate rejects only a present value of 23 or
     * 24.
     */
    public void removeDhcpv6Options23And24(Site site) {
        var siteId = site.getId();
        Predicate<ConfigDocument> isNotDhcpv6Opt23Or24 = doc -> doc.getOptionalInt(OPTION_NUMBER_KEY)
                .filter(opt -> opt == DHCPV6_OPTION_23 || opt == DHCPV6_OPTION_24)
                .isEmpty();
        migrationUtils.findWanNetworks(siteId)
                .forEach(network -> {
                    var dhcp6Options = network.getList(WAN_DHCPV6_OPTIONS_KEY, ConfigDocument.EmptyList);
                    var filtered = dhcp6Options.stream()
                            .filter(isNotDhcpv6Opt23Or24)
                            .toList();
                    // A shorter filtered list means something was removed, and only then is the
                    // network touched. An emptied list removes the field rather than storing an
                    // empty list: options [23, 24, 17] become [17], while [23] removes the field.
                    // The site is refreshed once per changed WAN.
                    if (filtered.size() < dhcp6Options.size()) {
                        if (filtered.isEmpty()) {
                            network.removeField(WAN_DHCPV6_OPTIONS_KEY);
                        } else {
                            network.put(WAN_DHCPV6_OPTIONS_KEY, filtered);
                        }
                        dbService.saveNetwork(network);
                        log.info("Removed DHCPv6 options 23 and 24 from WAN network: {}", network.getId());
                        migrationUtils.refreshSite(siteId);
                    }
                });
    }

    /**
     * Gives every layer-3 network with a gateway MAC a gateway_index_for_intervlan_routing. A MAC
     * reuses the slot position it had in the usw setting's layer3_switches list, and a MAC without
     * one gets the lowest free index. Networks sharing a MAC get the same index, because
     * computeIfAbsent stores the first allocation.
     */
    public void assignInterVlanRoutingIndexes(Site site) {
        var siteId = site.getId();
        var layer3Networks = migrationUtils.findNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isLayer3Network)
                .toList();
        // Read before the usw setting is removed below; after that removal the old slot positions
        // are gone.
        var gatewayIndexes = gatewayIndexesForMacs(siteId, layer3Networks);
        layer3Networks
                .stream()
                .filter(network -> network.getGatewayDeviceMac() != null)
                .forEach(network -> {
                    // Example: layer3_switches ["", "aa:bb:cc:dd:ee:01"] maps that MAC to 2. A new
                    // gateway MAC then gets nextFreeIndex([2]) = 1, and a third gets
                    // nextFreeIndex([2, 1]) = 3.
                    network.append("gateway_index_for_intervlan_routing", gatewayIndexes.computeIfAbsent(network.getGatewayDeviceMac(), s -> nextFreeIndex(gatewayIndexes.values())));
                    network.removeField("inter_vlan_routing_ip");
                    dbService.saveNetwork(network);
                });
        // Deletes the site's usw document in the setting collection, then hands every gateway MAC
        // in the index map to updateLayer3Switches.
        mongoTemplate.remove(Query.query(Criteria.where(SITE_ID_KEY).is(siteId).and("key").is("usw")), "setting");
        migrationUtils.updateLayer3Switches(siteId, gatewayIndexes.keySet());
    }

    /**
     * Returns the smallest positive integer missing from the collection by walking it in ascending
     * order: {1, 2, 4} gives 3, {2, 3} gives 1 and an empty collection gives 1. A repeated value
     * such as {1, 1} gives 2, since the second 1 no longer equals the counter.
     */
    private int nextFreeIndex(Collection<Integer> occupiedIndices) {
        var i = 1;
        var it = occupiedIndices.stream()
                .sorted()
                .iterator();
        while (it.hasNext()) {
            var occupiedIndex = it.next();
            if (occupiedIndex != i) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Builds the MAC-to-index map from the usw setting, keeping only MACs that are the gateway of
     * at least one given layer-3 network. With no usw setting the map starts empty, so every
     * gateway gets a fresh index.
     */
    private Map<String, Integer> gatewayIndexesForMacs(String siteId, List<NetworkConfig> siteLayer3Networks) {
        var gatewayMacs = siteLayer3Networks
                .stream()
                .map(NetworkConfig::getGatewayDeviceMac)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return dbService
                .findSetting(DbCollection.USW, siteId)
                .map(settings -> settings.getStringList("layer3_switches"))
                .map(this::macIndexes)
                .orElseGet(Map::of)
                .entrySet()
                .stream()
                .filter(entry -> gatewayMacs.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Maps each well-formed MAC to its 1-based position in the list, where blank entries still
     * take up positions, so ["", mac] gives the MAC index 2. Entries that fail the hex-pair
     * pattern are dropped. A MAC listed twice keeps the position of its first occurrence, since
     * indexOf returns that position for both.
     */
    private Map<String, Integer> macIndexes(List<String> layer3MacsOrEmptySlots) {
        return layer3MacsOrEmptySlots
                .stream()
                .filter(StringUtils::isNotBlank)
                .filter(mac -> MAC_ADDRESS_PATTERN.matcher(mac).matches())
                .collect(Collectors.toMap(Function.identity(), mac -> layer3MacsOrEmptySlots.indexOf(mac) + 1, Mergers.firstWins()));
    }

    /**
     * Writes the given SLA id onto every WAN except the LTE failover WAN whose wan_sla is missing
     * or blank; WANs that already have an id keep it. If at least one WAN changed, the site is
     * refreshed once after all saves.
     */
    public void setWanSla(Site site, String persistedWanSlaId) {
        var siteId = site.getId();
        var notLteFailover = Predicate.not(NetworkConfig::isLteWanFailoverNetwork);
        Predicate<NetworkConfig> wanSlaIdNotSet = n -> n.getOptionalString(WAN_SLA_KEY).filter(StringUtils::isNotBlank).isEmpty();
        var reprovisioningRequired = new AtomicBoolean(false);
        migrationUtils.findWanNetworks(siteId)
                .stream()
                .filter(notLteFailover)
                .filter(wanSlaIdNotSet)
                .forEach(wan -> {
                    wan.append(WAN_SLA_KEY, persistedWanSlaId);
                    dbService.saveNetwork(wan);
                    reprovisioningRequired.set(true);
                });
        if (reprovisioningRequired.get()) {
            migrationUtils.refreshSite(siteId);
        }
    }

    /**
     * Runs only on sites with no usw setting yet. It clears the old inter-VLAN routing fields from
     * layer-3 networks, then creates the setting with the MACs of all site devices that support
     * layer-3 routing. The list has no blank slots, so macIndexes later reads these MACs as
     * indexes 1 to n in findSiteDevices order.
     */
    public void resetInterVlanRoutingForSwitches(Site site) {
        var siteId = site.getId();
        var uswSettings = dbService.findSetting(DbCollection.USW, siteId);
        if (uswSettings.isEmpty()) {
            // no layer3 switch setup
            migrationUtils.findNetworks(siteId)
                    .stream()
                    .filter(NetworkConfig::isLayer3Network)
                    .forEach(network -> {
                        network.removeField("inter_vlan_routing_ip");
                        network.removeField("inter_vlan_routing_ip_order");
                        dbService.saveNetwork(network);
                    });
            var layer3Switches = migrationUtils.findSiteDevices(siteId)
                    .stream()
                    .filter(Device::supportsLayer3Routing)
                    .map(Device::getMAC)
                    .toList();
            var uswSetting = new CollectionDocument(DbCollection.USW)
                    .append(SITE_ID_KEY, siteId)
                    .append("layer3_switches", layer3Switches);
            dbService.insertSetting(uswSetting);
            migrationUtils.updateLayer3Switches(siteId, new HashSet<>(layer3Switches));
        }
    }

    /**
     * Drops firewall_zone_id from the WAN SLA networks that carry it, saving only those networks.
     */
    public void removeFirewallZoneIdFromWan(Site site) {
        migrationUtils.findWanSlaNetworks(site.getId())
                .stream()
                .filter(network -> network.containsField(FIREWALL_ZONE_ID_KEY))
                .forEach(network -> {
                    network.remove(FIREWALL_ZONE_ID_KEY);
                    dbService.saveNetwork(network);
                });
    }

    /**
     * On gateways where isUbios is true, replaces 3des site-to-site IPsec settings with aes256,
     * sha1 and DH group 14 for both IKE and ESP. Networks using any other cipher are untouched.
     */
    public void upgradeIpsecEncryptionForUbios(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(siteId)
                .filter(Device::isUbios)
                .ifPresent(gateway -> {
                    migrationUtils.findAllNetworks(siteId).stream()
                            .filter(NetworkConfig::isSiteIpsecVpnNetwork)
                            .filter(network -> "3des".equals(network.getString("ipsec_encryption")))
                            .forEach(siteVpn -> {
                                siteVpn.put("ipsec_encryption", "aes256");
                                siteVpn.put("ipsec_hash", "sha1");
                                siteVpn.put("ipsec_ike_dh_group", 14);
                                siteVpn.put("ipsec_esp_dh_group", 14);

                                // Profile, key exchange and PFS follow the dynamic-routing check.
                                // Dynamic routing selects the dynamic profile with IKEv2 and PFS;
                                // otherwise the static profile with IKEv1 and no PFS is used.
                                if (siteVpn.is("ipsec_dynamic_routing", false)) {
                                    siteVpn.put("ipsec_profile", "azure_dynamic");
                                    siteVpn.put("ipsec_key_exchange", "ikev2");
                                    siteVpn.put("ipsec_pfs", true);
                                } else {
                                    siteVpn.put("ipsec_profile", "azure_static");
                                    siteVpn.put("ipsec_key_exchange", "ikev1");
                                    siteVpn.put("ipsec_pfs", false);
                                }

                                dbService.saveNetwork(siteVpn);
                                // The gateway is reprovisioned after each upgraded VPN, not once
                                // per site.
                                migrationUtils.reprovisionGateway(gateway);
                            });
                });
    }

    /**
     * Groups enabled site-to-site IPsec networks with a non-empty peer IP by that IP and keeps one
     * running in each group of two or more. For example, three VPNs to the same peer leave one
     * enabled and two disabled. The site is reprovisioned once if anything was disabled.
     */
    public void disableDuplicateSiteToSiteVpns(Site site) {
        var siteId = site.getId();
        var updated = new AtomicBoolean(false);

        migrationUtils.findIpsecNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isSiteIpsecVpnNetwork)
                .filter(NetworkConfig::isEnabled)
                .filter(vpn -> StringUtils.isNotEmpty(vpn.getString("ipsec_peer_ip")))
                .collect(Collectors.groupingBy(site2SiteVpn -> site2SiteVpn.getString("ipsec_peer_ip")))
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(Map.Entry::getValue)
                .forEach(duplicatedSiteToSiteVpns -> disableDuplicateVpns(duplicatedSiteToSiteVpns, updated));

        if (updated.get()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Caps the networks with mDNS on at the limit MdnsLimit gives for the gateway model, or at
     * MdnsLimit.DEFAULT when there is no gateway. Networks are ordered by id and those past the
     * limit are switched off: with a limit of 4 and 6 enabled networks, the two highest ids lose
     * mDNS. When maxNetworks has no value, nothing changes.
     */
    public void disableExcessMdnsNetworks(Site site) {
        var siteId = site.getId();
        var mDnsEnabledNetworks = migrationUtils.findNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isMulticastDnsEnabled)
                .sorted(Comparator.comparing(NetworkConfig::getId))
                .toList();

        var mdnsLimit = migrationUtils.findDevice(siteId)
                .map(Device::getModel)
                .map(MdnsLimit::fromModel)
                .orElse(MdnsLimit.DEFAULT);

        mdnsLimit.maxNetworks()
                .filter(max -> mDnsEnabledNetworks.size() > max)
                .ifPresent(max -> {
                    mDnsEnabledNetworks
                            .subList(max, mDnsEnabledNetworks.size())
                            .stream()
                            .map(network -> network.setMulticastDnsEnabled(false))
                            .forEach(dbService::saveNetwork);
                    migrationUtils.refreshSite(siteId);
                });
    }

    /**
     * Disables every enabled dynamic-routing IPsec network whose local IP is absent or the literal
     * "any", then refreshes the site once. With no such network, nothing is saved.
     */
    public void disableDynamicRoutingWithoutLocalIp(Site site) {
        var siteId = site.getId();
        var networks = migrationUtils.findIpsecNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isEnabled)
                .filter(NetworkConfig::isIpsecDynamicRouting)
                .filter(n -> n.getIpsecLocalIp().isEmpty() || ANY_VALUE.equals(n.getIpsecLocalIp().get()))
                .toList();

        if (!networks.isEmpty()) {
            networks
                    .stream()
                    .map(network -> network.setEnabled(false))
                    .forEach(dbService::saveNetwork);

            migrationUtils.refreshSite(siteId);
        }
    }

    /**
     * On a UXG gateway, only reprovisions the site, and only when at least one network is a guest
     * network; no network is modified here.
     */
    public void disableGuestNetworksOnUxg(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(siteId)
                .map(Device::getDeviceType)
                .filter(type -> type == DeviceType.UXG)
                .ifPresent(type -> reprovisionIfAnyMatch(siteId, NetworkConfig::isGuestNetwork));
    }

    /**
     * On gateways where isUbios is true, fills the separate IKE and ESP fields of every
     * site-to-site IPsec network from its single hash and encryption fields through
     * applyIpsecDefaults.
     */
    public void applyIpsecVpnGatewayRules(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(siteId)
                .filter(Device::isUbios)
                .ifPresent(gateway -> {
                    migrationUtils.findAllNetworks(siteId)
                            .stream()
                            .filter(NetworkConfig::isSiteIpsecVpnNetwork)
                            .forEach(siteVpn -> {
                                applyIpsecDefaults(gateway, siteVpn);
                            });
                });
    }

    /**
     * Takes a site id rather than a Site. completeMigration is called whether or not
     * isMigrationRequired reported work, so the service is told the step ended even when no
     * network was migrated.
     */
    public void migrateNetworkServices(String siteId) {
        if (networkMigrationService.isMigrationRequired(siteId)) {
            migrationUtils.findNetworks(siteId).forEach(networkMigrationService::migrateNetwork);
        }
        networkMigrationService.completeMigration(siteId);
    }

    /**
     * Hands every L2TP remote-user VPN, and every network whose vpn_combined_enabled check passes,
     * to migrateRemoteUserL2tp.
     */
    public void migrateRemoteUserL2tpVpns(Site site) {
        migrationUtils.findAllNetworks(site.getId())
                .stream()
                .filter(network -> network.isRemoteUserL2tpVpnNetwork() || network.is("vpn_combined_enabled", false))
                .forEach(networkMigrationService::migrateRemoteUserL2tp);
    }

    /**
     * Only the first network in findNetworks order whose combined-VPN check passes is migrated and
     * then finished; any further such networks are not touched here.
     */
    public void migrateCombinedVpn(Site site) {
        var siteId = site.getId();
        migrationUtils.findNetworks(siteId)
                .stream()
                .filter(network -> network.is("vpn_combined_enabled", false))
                .findFirst()
                .ifPresent(network -> {
                    networkMigrationService.migrateCombinedVpn(siteId, network);
                    networkMigrationService.finishCombinedVpn(network);
                });
    }

    /**
     * Both mDNS migrations share applyToAutoSettingNetworks and differ only in the predicate. This
     * one selects auto networks whose mdns_enabled check fails, the next one those whose check
     * passes, and both send them to migrateAutoSettingNetwork.
     */
    public void ensureMdnsEnabledOnNetworks(Site site) {
        applyToAutoSettingNetworks(site, n -> !n.is("mdns_enabled", false));
    }

    public void ensureMdnsDisabledOnNetworks(Site site) {
        applyToAutoSettingNetworks(site, n -> n.is("mdns_enabled", false));
    }

    /**
     * Selects networks whose setting_preference is exactly "auto", skipping missing or other
     * values, and that pass the predicate.
     */
    private void applyToAutoSettingNetworks(Site site, Predicate<NetworkConfig> predicate) {
        var siteId = site.getId();
        migrationUtils.findNetworks(siteId).stream()
                .filter(n -> "auto".equals(n.getString("setting_preference")))
                .filter(predicate)
                .forEach(networkMigrationService::migrateAutoSettingNetwork);
    }

    /**
     * For each network, compares the fields that define a default corporate network with the
     * network's own values. An exact match goes to migrateCorporateNetwork; any difference goes to
     * migrateAutoSettingNetwork. Networks of any other purpose already differ in the purpose
     * field.
     */
    public void normalizeCorporateNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils.findNetworks(siteId)
                .forEach(networkConf -> {
                    // doc representing 'normalized' corporate network
                    var corporateDoc = new NetworkConfig()
                            .append(PURPOSE_KEY, Purpose.CORPORATE.toString())
                            .append("auto_scale_enabled", true)
                            .append("dhcpd_enabled", true)
                            .append("dhcpdv6_enabled", false)
                            .append("dhcpguard_enabled", false)
                            .append("domain_name", domainNameFor(networkConf))
                            .append("igmp_snooping", false)
                            .append("ipv6_interface_type", Ipv6InterfaceType.NONE.toString())
                            .append("is_nat", true)
                            .append("ipv6_ra_enabled", false)
                            .append("mdns_enabled", true);
                    // doc representing existing corporate network
                    var existingDoc = new NetworkConfig()
                            .append(PURPOSE_KEY, networkConf.getString(PURPOSE_KEY))
                            .append("auto_scale_enabled", networkConf.is("auto_scale_enabled", false))
                            .append("dhcpd_enabled", networkConf.is("dhcpd_enabled", false))
                            .append("dhcpdv6_enabled", networkConf.is("dhcpdv6_enabled", false))
                            .append("dhcpguard_enabled", networkConf.is("dhcpguard_enabled", false))
                            .append("domain_name", networkConf.getString("domain_name", domainNameFor(networkConf)))
                            .append("igmp_snooping", networkConf.is("igmp_snooping", false))
                            .append("ipv6_interface_type", networkConf.getString("ipv6_interface_type", Ipv6InterfaceType.NONE.toString()))
                            .append("is_nat", networkConf.is("is_nat", true))
                            .append("ipv6_ra_enabled", networkConf.is("ipv6_ra_enabled", false))
                            .append("mdns_enabled", networkConf.is("mdns_enabled", false));
                    // Both documents are built with the same keys in the same order, so the
                    // comparison comes down to the values. A missing domain_name or
                    // ipv6_interface_type falls back to the normalized value and still matches.
                    // For example, a non-VLAN network with no domain_name compares as
                    // "localdomain" on both sides.
                    if (corporateDoc.equals(existingDoc)) {
                        networkMigrationService.migrateCorporateNetwork(networkConf);
                    } else {
                        networkMigrationService.migrateAutoSettingNetwork(networkConf);
                    }
                });
    }

    /**
     * Sends only networks with no mdns_enabled value to migrateMdns; networks with an explicit
     * true or false keep it.
     */
    public void disableMdnsWhenUnset(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> !n.getOptionalBoolean("mdns_enabled").isPresent())
                .forEach(networkMigrationService::migrateMdns);
    }

    /**
     * Matches a DS-Lite remote host of exactly "auto"; a missing host reads as empty and is
     * skipped.
     */
    public void disableAutoDsliteRouting(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> n.getString("wan_dslite_remote_host", "").equals("auto"))
                .forEach(networkMigrationService::migrateDynamicRouting);
    }

    /**
     * For dslite WANs whose remote host is one of the two auto keys, replaces wan_type with the
     * paired value. Host "auto-map-e-ntt" turns wan_type into "map-e,ntt". The remote host field
     * itself is left as it is.
     */
    public void mapDsliteAutoHosts(Site site) {
        var autoHosts = Map.of(
                "auto-map-e-jpix", "map-e,jpix",
                "auto-map-e-ntt", "map-e,ntt"
        );
        migrationUtils.findWanNetworks(site.getId())
                .stream()
                .filter(n -> "dslite".equals(n.getString("wan_type", "")))
                .filter(n -> autoHosts.containsKey(n.getString("wan_dslite_remote_host", "")))
                .forEach(n -> {
                    n.append("wan_type", autoHosts.get(n.getString("wan_dslite_remote_host", "")));
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Only networks with no auto_scale_enabled value at all are handed over; explicit values are
     * kept.
     */
    public void setAutoScaleDefault(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> !n.getOptionalBoolean("auto_scale_enabled").isPresent())
                .forEach(networkMigrationService::migrateAutoScale);
    }

    /**
     * Expected corporate domain: empty for a network whose vlan_enabled check passes,
     * "localdomain" otherwise.
     */
    private String domainNameFor(NetworkConfig network) {
        return network.is("vlan_enabled", false) ? "" : "localdomain";
    }

    /**
     * Selects networks where teleport_enabled holds any boolean, true or false.
     */
    public void migrateTeleportNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId)
                .stream()
                .filter(n -> n.getOptionalBoolean("teleport_enabled").isPresent())
                .forEach(networkMigrationService::migrateTeleport);
    }

    /**
     * Selects networks with a gateway_device whose gateway_type is not the switch type; a missing
     * gateway_type passes the first filter.
     */
    public void migrateGatewayDhcp(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> !GatewayType.SWITCH.toString().equals(n.getString("gateway_type")))
                .filter(n -> n.getOptionalString("gateway_device").isPresent())
                .forEach(networkMigrationService::migrateDhcpGateway);
    }

    /**
     * Targets WANs with VLAN tagging on, a VLAN id of 0, and an egress QoS that is outside 1 to 7
     * or missing. VLAN 0 with QoS 0 or no QoS is migrated, VLAN 0 with QoS 5 is not, and a missing
     * VLAN id never matches.
     */
    public void fixWanVlanQos(Site site) {
        migrationUtils.findWanNetworks(site.getId())
                .stream()
                .filter(NetworkConfig::isWanVlanEnabled)
                .filter(n -> n.getWanVlan().map(vlan -> vlan == 0).orElse(false))
                .filter(n -> n.getWanEgressQos().map(qos -> qos < 1 || qos > 7).orElse(true))
                .forEach(networkMigrationService::migrateWanVlan);
    }

    /**
     * Numbers OpenVPN servers and site OpenVPN networks 1, 2, 3 and so on in findAllNetworks
     * order. The counter also serves as the change flag: a value above 0 means something was
     * numbered, and the site is reprovisioned.
     */
    public void assignOpenVpnIndexes(Site site) {
        var index = new AtomicInteger();
        migrationUtils.findAllNetworks(site.getId())
                .stream()
                .filter(n -> n.isOpenVpnServer() || n.isSiteOpenVpnNetwork())
                .forEach(n -> networkMigrationService.assignOpenVpnIndex(n, index.incrementAndGet()));
        if (index.get() > 0) {
            migrationUtils.reprovisionSite(site.getId());
        }
    }

    /**
     * Applies only to gateways where isUbios is true and supportsUbiosMigration is false. Orphaned
     * LANs are migrated and orphaned WANs removed, with one gateway reprovision when either list
     * is non-empty.
     */
    public void migrateUbiosWanNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(siteId)
                .filter(Device::isUbios)
                .filter(gateway -> !networkMigrationService.supportsUbiosMigration(gateway))
                .ifPresent(gateway -> {
                    var siteNetworks = migrationUtils.findAllNetworks(siteId);
                    var orphanedLanNetworks = networkMigrationService.findOrphanedLanNetworks(siteNetworks);
                    var orphanedWanNetworks = networkMigrationService.findOrphanedWanNetworks(siteNetworks);
                    if (!orphanedLanNetworks.isEmpty() || !orphanedWanNetworks.isEmpty()) {
                        orphanedLanNetworks.forEach(networkMigrationService::migrateLanNetwork);
                        orphanedWanNetworks.forEach(networkMigrationService::removeOrphanedWan);
                        migrationUtils.reprovisionGateway(gateway);
                    }
                });
    }

    /**
     * Gives WAN1-group networks without an attr_hidden_id the hidden id of WanGroup.WAN; existing
     * hidden ids are not overwritten.
     */
    public void setWan1HiddenIdToWan(Site site) {
        migrationUtils.findWanNetworks(site.getId())
                .stream()
                .filter(NetworkConfig::hasWan1NetworkGroup)
                .filter(n -> n.getOptionalString(ATTR_HIDDEN_ID_KEY).isEmpty())
                .forEach(n -> {
                    n.setHiddenId(WanGroup.WAN.toString());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Changes nothing in storage; it only reprovisions the site when some WAN is a 4in6 network.
     */
    public void refreshWanNetworks4in6(Site site) {
        var siteId = site.getId();
        var hasWan4in6 = migrationUtils.findWanNetworks(siteId)
                .stream()
                .anyMatch(NetworkConfig::is4in6Network);

        if (hasWan4in6) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Removes dhcpdv6_enabled and ipv6_subnet from networks that have a non-blank IPv6 value while
     * their interface type is NONE or a standard-prefix-length type. The site is reprovisioned
     * once if any network changed.
     */
    public void removeDhcpv6ForInvalidIpv6(Site site) {
        var siteId = site.getId();
        var refreshSite = new AtomicBoolean(false);
        migrationUtils
                .findNetworks(siteId)
                .stream()
                .filter(this::hasInvalidIpv6Config)
                .forEach(invalidIpv6Config -> {
                    invalidIpv6Config.remove("dhcpdv6_enabled");
                    invalidIpv6Config.remove("ipv6_subnet");
                    dbService.saveNetwork(invalidIpv6Config);
                    refreshSite.set(true);
                });
        if (refreshSite.get()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    private boolean hasInvalidIpv6Config(NetworkConfig networkConf) {
        return StringUtils.isNotBlank(networkConf.getIpv6()) &&
                (networkConf.getIpV6InterfaceType() == Ipv6InterfaceType.NONE || networkConf.isIpv6StandardPrefixLengthInterfaceType());
    }

    /**
     * A missing setting preference counts as MANUAL. Auto networks and networks with IPv6 off get
     * all of DEFAULT_IPV6_CONFIG merged in and go to rollbackNetwork. Manual networks with IPv6 on
     * keep their own values and go to migrateIpv6Network.
     */
    public void applyIpv6Defaults(Site site) {
        migrationUtils
                .findNetworks(site.getId())
                .forEach(networkConf -> {
                    var settingPreference = networkConf
                            .getSettingPreference()
                            .orElse(SettingPreference.MANUAL);
                    var ipv6Disabled = networkConf.getIpV6InterfaceType() == Ipv6InterfaceType.NONE;
                    if (settingPreference == SettingPreference.AUTO || ipv6Disabled) {
                        networkConf.mergeFrom(DEFAULT_IPV6_CONFIG);
                        networkMigrationService.rollbackNetwork(networkConf);
                    } else {
                        // The merge runs network, then defaults, then network again. The defaults
                        // are layered under the network's own fields, and the network's values are
                        // applied last.
                        var changedDefaults = new NetworkConfig()
                                .mergeFrom(networkConf)
                                .mergeFrom(DEFAULT_IPV6_CONFIG)
                                .mergeFrom(networkConf);
                        if (networkConf.isDhcpdV6Enabled()) {
                            // when DHCPv6 is disabled, the default device assignment is used
                            changedDefaults.setClientAddressAssignment(ClientAddressAssignment.DHCPV6);
                        }
                        networkMigrationService.migrateIpv6Network(changedDefaults);
                    }
                });
    }

    /**
     * For DHCPv6-enabled networks with an IPv6 interface and two valid range bounds, cuts each
     * bound down to its host part below the prefix length from dhcpv6PrefixLength. A range stored
     * as full addresses becomes one relative to the prefix.
     */
    public void fixDhcpv6Ranges(Site site) {
        var refreshSite = new AtomicBoolean(false);
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(network -> network.getIpV6InterfaceType() != Ipv6InterfaceType.NONE)
                .filter(this::hasDhcpv6Range)
                .filter(NetworkConfig::isDhcpdV6Enabled)
                .forEach(network -> {
                    // Example with prefix length 64: start 2001:db8:0:1::10 becomes ::10 and stop
                    // 2001:db8:0:1::ff becomes ::ff. A bound already in that short form comes out
                    // unchanged.
                    network.setDhcpdv6Start(maskIpv6Address(network.getDhcpdv6Start(), dhcpv6PrefixLength(network)));
                    network.setDhcpdv6Stop(maskIpv6Address(network.getDhcpdv6Stop(), dhcpv6PrefixLength(network)));
                    dbService.saveNetwork(network);
                    refreshSite.set(true);
                });
        if (refreshSite.get()) {
            migrationUtils.refreshSite(site.getId());
        }
    }

    /**
     * Handles the DHCPv6-enabled IPv6 networks that fixDhcpv6Ranges skips because at least one
     * bound is not a valid IPv6 address. Each bound is repaired on its own through
     * maskIpv6AddressIfValid, and a bound it cannot repair keeps its old value. The network is
     * still saved and the site refresh flagged.
     */
    public void fixDhcpv6RangeOutside(Site site) {
        var refreshSite = new AtomicBoolean(false);
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(network -> network.getIpV6InterfaceType() != Ipv6InterfaceType.NONE)
                .filter(NetworkConfig::isDhcpdV6Enabled)
                .filter(Predicate.not(this::hasDhcpv6Range))
                .forEach(network -> {
                    var prefixLength = dhcpv6PrefixLength(network);
                    var start = network.getDhcpdv6Start();
                    var stop = network.getDhcpdv6Stop();
                    maskIpv6AddressIfValid(start, prefixLength)
                            .ifPresent(network::setDhcpdv6Start);
                    maskIpv6AddressIfValid(stop, prefixLength)
                            .ifPresent(network::setDhcpdv6Stop);
                    dbService.saveNetwork(network);
                    refreshSite.set(true);
                });
        if (refreshSite.get()) {
            migrationUtils.refreshSite(site.getId());
        }
    }

    /**
     * Handles a bound that fails the IPv6 check only because of two extra leading characters: when
     * the full string fails but the string after its first two characters passes, that tail is
     * masked. With prefix 64, "::2001:db8:0:1::20" is invalid, its tail is valid, and the result
     * is ::20. Anything else gives an empty Optional.
     */
    private Optional<String> maskIpv6AddressIfValid(String addressString, int prefixLen) {
        var doubleColonLen = DOUBLE_COLON.length();
        if (!(IpUtils.isIpv6(addressString)) && IpUtils.isIpv6(StringUtils.substring(addressString, doubleColonLen))) {
            return Optional.of(maskIpv6Address(addressString.substring(doubleColonLen), prefixLen));
        }
        return Optional.empty();
    }

    /**
     * Overwrites the DHCPv6 range of every auto-IPv6 network with ::2 to ::7d1, whatever its
     * current values. A missing IPv6 preference counts as MANUAL and is skipped. No refresh
     * follows the saves.
     */
    public void resetAutoDhcpv6Range(Site site) {
        migrationUtils
                .findNetworks(site.getId())
                .stream()
                .filter(network -> network.getIpv6SettingPreference().orElse(SettingPreference.MANUAL) == SettingPreference.AUTO)
                .forEach(network -> {
                    network.setDhcpdv6Start("::2");
                    network.setDhcpdv6Stop("::7d1");
                    dbService.saveNetwork(network);
                });
    }

    /**
     * Limited to auto-IPv6 networks with a static IPv6 interface and a subnet, whose current
     * DHCPv6 range fails the subnet check as a whole.
     */
    public void fixDhcpv6RangeForSubnet(Site site) {
        var siteId = site.getId();
        var reprovision = new AtomicBoolean(false);
        migrationUtils
                .findNetworks(siteId)
                .stream()
                .filter(network -> network.getIpv6SettingPreference().orElse(SettingPreference.MANUAL) == SettingPreference.AUTO)
                .filter(network -> network.isIpv6StaticInterfaceType() && network.getIpV6Subnet().isPresent())
                .filter(network -> !Ipv6Subnets.isInSubnet(
                        network.getDhcpdv6Start(), network.getDhcpdv6Stop(), network.getIpV6Subnet().get()))
                .forEach(network -> {
                    var updated = false;
                    var subnet = network.getIpV6Subnet().get();
                    var ipv6Network = IPv6Network.fromString(subnet);
                    var subnetFirst = ipv6Network.getFirst().toString();
                    var subnetLast = ipv6Network.getLast().toString();
                    // Each bound is tested on its own by pairing it with the subnet's opposite
                    // end: start is checked with the last subnet address as stop, and stop with
                    // the first as start. A failing start becomes the clamped first address and a
                    // failing stop the clamped last address, so a range with only its stop outside
                    // keeps its start.
                    if (!Ipv6Subnets.isInSubnet(network.getDhcpdv6Start(), subnetLast, subnet)) {
                        network.setDhcpdv6Start(Ipv6Subnets.clampToSubnet(subnetFirst, subnet));
                        updated = true;
                    }
                    if (!Ipv6Subnets.isInSubnet(subnetFirst, network.getDhcpdv6Stop(), subnet)) {
                        network.setDhcpdv6Stop(Ipv6Subnets.clampToSubnet(subnetLast, subnet));
                        updated = true;
                    }
                    // Saved, with a reprovision flagged, only when at least one bound changed.
                    if (updated) {
                        dbService.saveNetwork(network);
                        reprovision.set(true);
                    }
                });
        if (reprovision.get()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Every network with IPv6 disabled gets DEFAULT_IPV6_CONFIG merged in and loses ipv6_subnet.
     * It is saved whether or not those fields differed, so any IPv6-disabled network triggers the
     * site reprovision.
     */
    public void removeIpv6SubnetForDisabled(Site site) {
        var siteId = site.getId();
        var reprovision = new AtomicBoolean(false);
        migrationUtils
                .findNetworks(siteId)
                .stream()
                .filter(n -> !n.isIpv6Enabled())
                .forEach(n -> {
                    n
                            .mergeFrom(DEFAULT_IPV6_CONFIG)
                            .remove("ipv6_subnet");
                    dbService.saveNetwork(n);
                    reprovision.set(true);
                });
        if (reprovision.get()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * The trigger is site-wide: if any network reports IPv6 disabled, every WAN whose IPv6 type is
     * not already DISABLED is changed. Each such WAN gets IPv6 off, loses wan_ipv6, wan_gateway_v6
     * and wan_prefixlen, and gets type DISABLED with a 64-bit PD size. The site is refreshed once
     * if any WAN changed.
     */
    public void disableWanIpv6(Site site) {
        var siteId = site.getId();
        var reprovision = new AtomicBoolean(false);
        if (migrationUtils.findNetworks(siteId)
                .stream()
                .anyMatch(n -> !n.isIpv6Enabled())) {
            migrationUtils
                    .findWanNetworks(siteId)
                    .stream()
                    .filter(n -> !n.isWanTypeV6(WanTypeV6.DISABLED))
                    .forEach(wan -> {
                        wan.setIpv6Enabled(false);
                        wan.remove("wan_ipv6");
                        wan.remove("wan_gateway_v6");
                        wan.remove("wan_prefixlen");
                        wan.setWanTypeV6(WanTypeV6.DISABLED).setDhcpv6PdSize(DHCPV6_PD_PREFIX_LENGTH);
                        dbService.saveNetwork(wan);
                        reprovision.set(true);
                    });

            if (reprovision.get()) {
                migrationUtils.refreshSite(siteId);
            }
        }
    }

    /**
     * Runs only when the site's gateway lacks DHCPv6 stateless support; without a gateway nothing
     * happens.
     */
    public void migrateDhcpv6Stateless(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(site.getId())
                .filter(Predicate.not(Device::supportsDhcpv6Stateless))
                .ifPresent(gateway -> ensureDhcpv6PdSize(siteId, gateway));
    }

    /**
     * Removes wan_dhcpv6_pd_size_enabled from each WAN that has it. The saved results are
     * collected only so their count can decide on the single site reprovision.
     */
    public void removeDhcpv6PdSizeEnabled(Site site) {
        var siteId = site.getId();
        var autoDhcpv6PdSizeRemoved = migrationUtils.findWanNetworks(siteId)
                .stream()
                .filter(n -> n.containsField("wan_dhcpv6_pd_size_enabled"))
                .map(n -> {
                    n.remove("wan_dhcpv6_pd_size_enabled");
                    return n;
                }).map(dbService::saveNetwork)
                .toList();

        if (!autoDhcpv6PdSizeRemoved.isEmpty()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * With a gateway present, sets every WAN's delegation type: PD when its IPv6 WAN type is SLAAC
     * or DHCPV6, otherwise NONE, with a missing type read as DISABLED. Each WAN is saved and the
     * gateway reprovisioned after every one.
     */
    public void setDelegationTypes(Site site) {
        var siteId = site.getId();
        migrationUtils.findDevice(siteId)
                .ifPresent(gateway -> migrationUtils.findWanNetworks(siteId)
                        .forEach(network -> {
                            var delegate = network.getWanTypeV6Optional().orElse(WanTypeV6.DISABLED) == WanTypeV6.SLAAC
                                    || network.getWanTypeV6Optional().orElse(WanTypeV6.DISABLED) == WanTypeV6.DHCPV6;
                            network.setIpv6WanDelegationType(delegate ? Ipv6WanDelegationType.PD : Ipv6WanDelegationType.NONE);
                            dbService.saveNetwork(network);
                            migrationUtils.reprovisionGateway(gateway);
                        }));
    }

    /**
     * Reprovisions once when any network from findAllNetworks matches. anyMatch stops at the first
     * hit, and a site with no networks never reprovisions.
     */
    public void reprovisionIfAnyMatch(String siteId, Predicate<NetworkConfig> predicate) {
        if (migrationUtils.findAllNetworks(siteId).stream().anyMatch(predicate)) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Covers remote-user, site-to-site and VPN client networks alike.
     */
    public void reprovisionForVpnNetworks(Site site) {
        reprovisionIfAnyMatch(site.getId(),
                n -> n.isRemoteUserVpnNetwork() || n.isSiteToSiteVpnNetwork() || n.isVpnClientNetwork());
    }

    /**
     * For WireGuard clients in "file" mode, parses the stored configuration file and copies its
     * interface subnet into ip_subnet. A file that fails to parse is logged and that network
     * dropped from the stream. A file that parses without a subnet is still saved with its old
     * ip_subnet.
     */
    public void populateWireguardClientIp(Site site) {
        var siteId = site.getId();
        migrationUtils.findNetworksByPurpose(siteId, "wireguard-client")
                .stream()
                .filter(n -> StringUtils.equals("file",
                        n.getString("wireguard_client_mode")))
                .flatMap(n -> {
                    try {
                        var cfg = new WireguardConfigParser()
                                .parse(n.getString("wireguard_client_configuration_file"));
                        cfg.getInterface()
                                .getSubnet()
                                .ifPresent(subnet -> n.put("ip_subnet", subnet));
                        return Stream.of(n);
                    } catch (WireguardConfigException ignore) {
                        log.warn("Cannot parse Wireguard configuration file for network '{}'", n.getId());
                        return Stream.<NetworkConfig>empty();
                    }
                })
                .forEach(n -> {
                    log.info("Populating IP '{}' of Wireguard Client '{}' from configuration file", n.getIpSubnetOrNull(), n.getId());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Acts only when isGatewayWithWanPorts rejects the gateway, and then deletes every WAN outside
     * the WAN and LTE failover groups. WANs with no resolvable group are kept, because the filter
     * falls back to false.
     */
    public void ensureEthernetOverrides(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(Predicate.not(this::isGatewayWithWanPorts))
                .ifPresent(gw -> deleteNonPrimaryWans(siteId));
    }

    /**
     * Removes PPTP servers only when the site's gateway is not a UGW; a site without a gateway is
     * skipped.
     */
    public void removePptpServerIfNotUgw(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(Predicate.not(this::isUgwDevice))
                .ifPresent(pptpGw -> removePptpServers(siteId));
    }

    /**
     * Same gateway test as removePptpServerIfNotUgw, here removing Auto IPsec on this site and its
     * remote peers.
     */
    public void removeAutoIpsecIfNotUgw(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(Predicate.not(this::isUgwDevice))
                .ifPresent(gateway -> removeAutoIpsec(siteId));
    }

    /**
     * Creates a WAN2 that is DHCP-typed, failover-only and marked attr_no_delete. This happens
     * when the gateway is not a UGW but passes isGatewayWithWanPorts and no WAN is in the WAN2
     * group yet. A second run finds the new WAN2 and does nothing.
     */
    public void ensureWan2Network(Site site) {
        var siteId = site.getId();
        var wan2CapableHardware =
                migrationUtils
                        .findDevice(siteId)
                        .filter(device -> device.getDeviceType() != DeviceType.UGW)
                        .filter(this::isGatewayWithWanPorts)
                        .isPresent();
        var wan2NetworkMissing =
                migrationUtils
                        .findWanNetworks(siteId)
                        .stream()
                        .noneMatch(network ->
                                network
                                        .getWanNetworkGroup()
                                        .filter(group -> group == WanGroup.WAN2)
                                        .isPresent());

        // Both conditions are computed before the insert, so one call adds at most one WAN2.
        if (wan2CapableHardware && wan2NetworkMissing) {
            var wan2 = NetworkConfig.createWanNetworkConfFromConfigNetworkWan(
                    new ConfigDocument().append("type", WanType.DHCP.toString()), siteId, WanGroup.WAN2);
            wan2.put("wan_load_balance_type", WanLoadBalanceType.FAILOVER_ONLY.toString());
            wan2.put("attr_no_delete", true);
            dbService.insertNetwork(wan2);
        }
    }

    /**
     * Reprovisions the site at most once, on the first DHCP option whose type does not suit its
     * code according to isInvalidSettingType.
     */
    public void reprovisionOnInvalidSetting(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDhcpOptions(siteId)
                .stream()
                .filter(opt -> isInvalidSettingType(opt.getString("type"), opt.getInt("code")))
                .findAny()
                .ifPresent(opt -> migrationUtils.reprovisionSite(siteId));
    }

    /**
     * For gateways of the WAN2-capable models that isGatewayWithWanPorts rejects, deletes all
     * WAN2-group networks and refreshes the site. Other models keep their WAN2.
     */
    public void removeWan2OnUnsupportedDevice(Site site) {
        var siteId = site.getId();
        var invalidWan2 =
                migrationUtils
                        .findDevice(siteId)
                        .filter(device -> WAN2_CAPABLE_MODELS.contains(device.getModel()))
                        .filter(Predicate.not(this::isGatewayWithWanPorts))
                        .isPresent();
        var wan2Networks =
                migrationUtils
                        .findWanNetworks(siteId)
                        .stream()
                        .filter(network -> network.getWanNetworkGroup().filter(group -> group == WanGroup.WAN2).isPresent())
                        .toList();

        if (invalidWan2 && !wan2Networks.isEmpty()) {
            wan2Networks.forEach(dbService::deleteNetwork);
            migrationUtils.refreshSite(siteId);
        }
    }

    /**
     * Hands every PPPoE WAN to migratePppoeWan.
     */
    public void disableMdnsForPppoe(Site site) {
        migrationUtils
                .findWanNetworks(site.getId())
                .stream()
                .filter(n -> n.hasWanType(WanType.PPPOE))
                .forEach(networkMigrationService::migratePppoeWan);
    }

    /**
     * An option is invalid when its code is in the IP-address set without type "ipaddress", or in
     * the integer set without type "integer"; codes in neither set are never invalid. Code 54 with
     * type "text" is invalid, code 54 with "ipaddress" is valid, and code 1 is valid with any
     * type.
     */
    private boolean isInvalidSettingType(String type, int code) {
        return (IP_ADDRESS_OPTION_CODES.contains(code) && !"ipaddress".equals(type)) ||
                (INTEGER_OPTION_CODES.contains(code) && !"integer".equals(type));
    }

    /**
     * On gateways where isUbios is true, drops ipv6_pd_prefixid from networks that use an
     * automatic PD prefix id, leaving the automatic flag in place.
     */
    public void removeIpv6PdPrefixId(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(Device::isUbios)
                .ifPresent(gateway -> {
                    migrationUtils.findNetworks(siteId)
                            .stream()
                            .filter(NetworkConfig::isIPv6PdAutoPrefixIdEnabled)
                            .forEach(network -> {
                                network.removeField("ipv6_pd_prefixid");
                                dbService.saveNetwork(network);
                            });
                });
    }

    /**
     * On UGW gateways, turns the automatic flag off on networks that have both a non-empty
     * ipv6_pd_prefixid and that flag, so the stored prefix id is what remains set.
     */
    public void disableAutoPrefixIdOnUgw(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(device -> device.getDeviceType() == DeviceType.UGW)
                .ifPresent(ugw -> {
                    migrationUtils.findNetworks(siteId)
                            .stream()
                            .filter(network -> !StringUtils.isEmpty(network.getString("ipv6_pd_prefixid")))
                            .filter(network -> network.is("ipv6_pd_auto_prefixid_enabled", true))
                            .forEach(network -> {
                                network.put("ipv6_pd_auto_prefixid_enabled", false);
                                dbService.saveNetwork(network);
                            });
                });
    }

    /**
     * Works across all sites in one call rather than per site. It hands updateNetworks a
     * multi-document query over corporate networks, built from both network_isolation_enabled
     * conditions.
     */
    public void ensureCorporateIsolation() {
        dbService.updateNetworks(NetworkConfig.class,
                QueryBuilder.start()
                        .eq(PURPOSE_KEY, "corporate")
                        .andEq("network_isolation_enabled", true)
                        .orEq("network_isolation_enabled", false)
                        .multi(true)
                        .build()
        );
    }

    public void reprovisionOnNatOutboundIp(Site site) {
        var siteId = site.getId();
        // A field path ending in ".0" exists in MongoDB only when the array has an element at
        // position 0, so this counts the site's networks with a non-empty
        // nat_outbound_ip_addresses.
        long allNatOutboundForIpEnabled = dbService.countNetworks(NetworkConfig.class,
                QueryBuilder
                        .start()
                        .andEq(SITE_ID_KEY, siteId)
                        .exists(NAT_OUTBOUND_IP_ADDRESSES_KEY + ".0", true)
                        .build());
        if (allNatOutboundForIpEnabled > 0) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Turns conflict checking on only where the field is absent; an explicit false is kept.
     */
    public void enableDhcpdConflictChecking(Site site) {
        migrationUtils
                .findNetworks(site.getId())
                .stream()
                .filter(conf -> !conf.containsField("dhcpd_conflict_checking"))
                .forEach(conf -> {
                    conf.append("dhcpd_conflict_checking", true);
                    dbService.saveNetwork(conf);
                });
    }

    /**
     * Sets ipv6_enabled to true on every local-site or WAN network whose ipv6_enabled check does
     * not already pass.
     */
    public void enableIpv6OnLocalAndWanNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findAllNetworks(siteId)
                .stream()
                .filter(c -> !c.is("ipv6_enabled", false))
                .filter(c ->
                        c.isLocalSiteNetwork() || c.isWanNetwork()
                )
                .forEach(c -> {
                    c.put("ipv6_enabled", true);
                    dbService.saveNetwork(c);
                });
    }

    /**
     * On a UGW, removes the no-delete mark from WAN2 networks; ensureWan2NoDelete, the
     * counterpart, never sets that mark on UGW gateways.
     */
    public void removeWan2NoDeleteOnUgw(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(device -> device.getDeviceType() == DeviceType.UGW)
                .ifPresent(device ->
                        migrationUtils
                                .findWanNetworks(siteId)
                                .stream()
                                .filter(network -> "WAN2".equals(network.getString(WAN_NETWORKGROUP_KEY)))
                                .forEach(wan2Net -> {
                                    wan2Net.remove("attr_no_delete");
                                    dbService.saveNetwork(wan2Net);
                                }));
    }

    /**
     * Keeps only entries of nat_outbound_ip_addresses that hold two or more fields, so [{a}, {a,
     * b}] becomes [{a, b}]. Networks with no single-field entry are not saved, and a result with
     * nothing left is stored as an empty list.
     */
    public void flattenNatOutboundIps(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findNetworks(siteId)
                .stream()
                .filter(networkConf -> !networkConf.getList(NAT_OUTBOUND_IP_ADDRESSES_KEY).isEmpty())
                .forEach(networkConf -> {
                    var natOutboundIps = networkConf.getList(NAT_OUTBOUND_IP_ADDRESSES_KEY);
                    if (natOutboundIps.stream().anyMatch(conf -> conf.size() == 1)) {
                        networkConf.append(
                                NAT_OUTBOUND_IP_ADDRESSES_KEY,
                                natOutboundIps
                                        .stream()
                                        .filter(conf -> conf.size() > 1)
                                        .toList());
                        dbService.saveNetwork(networkConf);
                    }
                });
    }

    /**
     * Deletes this site's Auto VPN networks and, for each one that names a remote site, the
     * matching network on that remote site. The list is built with toList before deleting, so the
     * deletions do not run while the source stream is still being read.
     */
    private void removeAutoIpsec(String siteId) {
        log.warn("Removing Auto IPSec from site {}", siteId);
        migrationUtils
                .findAllNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isSiteAutoVpnNetwork)
                .filter(networkConf -> StringUtils.equals(siteId, networkConf.getSiteId()))
                .toList()
                .forEach(networkConf -> {
                    dbService.deleteNetwork(networkConf);
                    networkConf
                            .getRemoteSiteId()
                            .ifPresent(remoteSiteId -> removeAutoIpsecFromRemote(siteId, remoteSiteId));
                    log.warn("Site Auto VPN has been deleted from site {}", siteId);
                });
    }

    /**
     * On the remote site, deletes only Auto VPN networks whose remote site id points back to
     * siteId, leaving its links to other sites in place.
     */
    private void removeAutoIpsecFromRemote(String siteId, String remoteSiteId) {
        migrationUtils
                .findAllNetworks(remoteSiteId)
                .stream()
                .filter(NetworkConfig::isSiteAutoVpnNetwork)
                .filter(networkConf -> networkConf.getRemoteSiteId().isPresent())
                .filter(networkConf -> StringUtils.equals(siteId, networkConf.getRemoteSiteId().get()))
                .forEach(networkConf -> {
                    dbService.deleteNetwork(networkConf);
                    log.warn("Site Auto VPN has been removed from remote site {}", remoteSiteId);
                });
    }

    /**
     * Deletes every PPTP remote-user VPN network of the site.
     */
    private void removePptpServers(String siteId) {
        log.warn("Removing PPTP Server from site {}", siteId);
        migrationUtils
                .findAllNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isRemoteUserPptpVpnNetwork)
                .forEach(dbService::deleteNetwork);
    }

    private boolean isUgwDevice(Device device) {
        return device.getDeviceType() == DeviceType.UGW;
    }

    /**
     * True for a gateway that is a UGW, reports usg2 capability 1024, or has more than one port in
     * the WAN or WAN2 group. Non-gateway devices are always false, and countWanPorts is evaluated
     * only when the first two checks fail.
     */
    private boolean isGatewayWithWanPorts(Device device) {
        return device.isGateway() &&
                (device.getDeviceType() == DeviceType.UGW ||
                        device.hasUsg2Capability(1024) ||
                        countWanPorts(device) > 1
                );
    }

    /**
     * Counts ports from the seeded port table whose group, upper-cased, is WAN or WAN2; blank
     * groups are skipped. Ports grouped "wan", "wan2" and "lan" give 2.
     */
    private long countWanPorts(Device device) {
        return device
                .seedPortTable()
                .stream()
                .map(this::portNetworkGroup)
                .filter(StringUtils::isNotBlank)
                .map(String::toUpperCase)
                .filter(WAN_GROUP_NAMES::contains)
                .count();
    }

    /**
     * A port with no networkgroup falls back to its name, and to an empty string when that is also
     * missing.
     */
    private String portNetworkGroup(ConfigDocument port) {
        return Optional
                .ofNullable(port.getString(NETWORKGROUP_KEY))
                .orElseGet(() -> port.getString("name", ""));
    }

    private void deleteNonPrimaryWans(String siteId) {
        migrationUtils
                .findWanNetworks(siteId)
                .stream()
                .filter(n -> n.getWanNetworkGroup().map(this::isNotPrimaryWanGroup).orElse(false))
                .forEach(dbService::deleteNetwork);
    }

    /**
     * Only WAN and LTE failover count as primary; every other group, WAN2 included, is deleted by
     * deleteNonPrimaryWans.
     */
    private boolean isNotPrimaryWanGroup(WanGroup wanNetworkGroup) {
        return (wanNetworkGroup != WanGroup.WAN && wanNetworkGroup != WanGroup.LTE_FAILOVER);
    }

    /**
     * Switches WANs to DHCPv6 with the PD-size flag set, selecting those in SLAAC mode or whose
     * wan_dhcpv6_pd_size_enabled check fails. The gateway is reprovisioned after each WAN.
     */
    private void ensureDhcpv6PdSize(String siteId, Device gateway) {
        migrationUtils.findWanNetworks(siteId)
                .stream()
                .filter(network -> network.isWanTypeV6(WanTypeV6.SLAAC) || !network.is("wan_dhcpv6_pd_size_enabled", true))
                .forEach(wan -> {
                    wan.setWanTypeV6(WanTypeV6.DHCPV6);
                    wan.append("wan_dhcpv6_pd_size_enabled", true);
                    dbService.saveNetwork(wan);
                    migrationUtils.reprovisionGateway(gateway);
                });
    }

    /**
     * Both bounds must be valid IPv6; one invalid bound sends the network to fixDhcpv6RangeOutside
     * instead of fixDhcpv6Ranges.
     */
    private boolean hasDhcpv6Range(NetworkConfig networkConf) {
        return IpUtils.isIpv6(networkConf.getDhcpdv6Start()) && IpUtils.isIpv6(networkConf.getDhcpdv6Stop());
    }

    /**
     * Clears the network bits: the prefix mask has its top prefixLength bits set, and andNot keeps
     * only the bits below them. With prefix 64 the upper 64 bits are zeroed, so 2001:db8::1:2
     * becomes ::1:2. With prefix 128 every bit is cleared and the result is ::.
     */
    private String maskIpv6Address(String ipv6AddressString, int prefixLength) {
        var address = IPv6Address.fromString(ipv6AddressString);
        var mask = IPv6NetworkMask.fromPrefixLength(prefixLength);
        var maskBits = mask.asAddress().toBigInteger();
        var clampedBits = address.toBigInteger().andNot(maskBits);
        return IPv6Address.fromBigInteger(clampedBits).toString();
    }

    /**
     * Prefix-delegation networks always use 64; all others use their stored prefix length.
     */
    private int dhcpv6PrefixLength(NetworkConfig networkConf) {
        return networkConf.getIpV6InterfaceType() == Ipv6InterfaceType.PREFIX_DELEGATION
                ? DHCPV6_PD_PREFIX_LENGTH
                : networkConf.getPrefixLength();
    }

    /**
     * Copies the network's single hash and encryption values into both the ESP and IKE fields,
     * defaulting to sha1 and aes128 when they are missing, and sets fixed lifetimes. It then saves
     * and reprovisions the gateway once per VPN.
     */
    private void applyIpsecDefaults(Device ubiosGateway, NetworkConfig siteVpn) {
        var hash = siteVpn.getString("ipsec_hash", "sha1");
        var encryption = siteVpn.getString("ipsec_encryption", "aes128");

        siteVpn.put("ipsec_esp_encryption", encryption);
        siteVpn.put("ipsec_esp_hash", hash);
        siteVpn.put("ipsec_esp_lifetime", IPSEC_ESP_LIFETIME_SECONDS);

        siteVpn.put("ipsec_ike_encryption", encryption);
        siteVpn.put("ipsec_ike_hash", hash);
        siteVpn.put("ipsec_ike_lifetime", IPSEC_IKE_LIFETIME_SECONDS);

        dbService.saveNetwork(siteVpn);
        migrationUtils.reprovisionGateway(ubiosGateway);
    }

    /**
     * Sorts one peer's VPNs by id, skips the first and disables the rest, so the lowest id stays
     * enabled. Each disabled network is saved and logged, and it sets the shared flag that
     * triggers the site reprovision.
     */
    private void disableDuplicateVpns(List<NetworkConfig> duplicatedSiteToSiteVpns, AtomicBoolean updated) {
        duplicatedSiteToSiteVpns
                .stream()
                // keep first VPN running, disable all of the others
                .sorted(Comparator.comparing(NetworkConfig::getId))
                .skip(1)
                .map(network -> network.setEnabled(false))
                .forEach(network -> {
                    dbService.saveNetwork(network);
                    log.warn("Disabling Site to Site IPSec network '{}' because of duplicated peer IP '{}'.", network.getId(), network.getString("ipsec_peer_ip"));
                    updated.set(true);
                });
    }

    /**
     * Runs the two layer-3 steps in order: IGMP proxy downstream networks first, then mDNS-enabled
     * networks.
     */
    public void ensureIgmpProxyAndMdns(Site site) {
        disableIgmpProxyDownstream(site);
        enableMdnsOnLayer3(site);
    }

    /**
     * Sends layer-3 and inter-VLAN routing networks whose igmp_proxy_downstream check passes to
     * migrateLanNetwork.
     */
    private void disableIgmpProxyDownstream(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> n.isLayer3Network() || n.isInterVlanRoutingNetwork())
                .filter(n -> n.is(IGMP_PROXY_DOWNSTREAM_KEY, false))
                .forEach(networkMigrationService::migrateLanNetwork);
    }

    /**
     * Sends layer-3 and inter-VLAN routing networks with mDNS on to migrateMdns.
     */
    private void enableMdnsOnLayer3(Site site) {
        migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> n.isLayer3Network() || n.isInterVlanRoutingNetwork())
                .filter(NetworkConfig::isMulticastDnsEnabled)
                .forEach(networkMigrationService::migrateMdns);
    }

    /**
     * Turns per-network igmp_proxy_downstream flags into one mode on a WAN. collectIgmpDownstream
     * must run first, because it returns the flagged ids and also strips the flag, and the mode is
     * computed from those ids. Only one upstream WAN, chosen by findAny, gets the result, and the
     * id list is stored only for SOME.
     */
    public void setIgmpProxyFor(Site site) {
        var igmpDownstream = collectIgmpDownstream(site);
        var igmpProxyMode = computeIgmpProxyMode(site, igmpDownstream);
        migrationUtils.findWanNetworks(site.getId())
                .stream()
                .filter(NetworkConfig::isIgmpProxyUpstream)
                .findAny().ifPresent(wan -> {
                    wan.put("igmp_proxy_for", igmpProxyMode.toString());
                    if (igmpProxyMode == IgmpProxyMode.SOME) {
                        wan.put("igmp_proxy_downstream_networkconf_ids", igmpDownstream);
                    }
                    dbService.saveNetwork(wan);
                });
    }

    /**
     * When no gateway has IGMP proxy capability, including a site with no gateway, resets every
     * WAN with an active upstream proxy. Each gets mode NONE, upstream off and an empty downstream
     * list.
     */
    public void addIgmpProxyDefaults(Site site) {
        var siteId = site.getId();

        var hasIgmpProxyCapability = migrationUtils
                .findDevice(siteId)
                .stream()
                .anyMatch(this::hasIgmpProxyCapability);

        if (!hasIgmpProxyCapability) {
            migrationUtils.findWanNetworks(siteId)
                    .stream()
                    .filter(this::isIgmpProxyUpstreamEnabled)
                    .forEach(net -> {
                        net.append("igmp_proxy_for", IgmpProxyMode.NONE);
                        net.append("igmp_proxy_upstream", false);
                        net.append("igmp_proxy_downstream_networkconf_ids", List.of());
                        dbService.saveNetwork(net);
                    });
        }
    }

    /**
     * Splits the ids of the site's networks that are neither layer-3 nor inter-VLAN routing into
     * those in the collected downstream list and the rest. resolveIgmpProxyMode then decides,
     * taking the gateway's capability into account.
     */
    private IgmpProxyMode computeIgmpProxyMode(Site site, List<String> downstreamNetworkIds) {
        var igmpProxySupportedForSite = migrationUtils
                .findDevice(site.getId())
                .stream()
                .anyMatch(this::hasIgmpProxyCapability);
        var userSetting = migrationUtils
                .findNetworks(site.getId())
                .stream()
                .filter(n -> !(n.isLayer3Network() || n.isInterVlanRoutingNetwork()))
                .map(NetworkConfig::getId)
                .collect(Collectors.partitioningBy(downstreamNetworkIds::contains));

        return resolveIgmpProxyMode(igmpProxySupportedForSite, userSetting.get(true), userSetting.get(false));
    }

    /**
     * Returns the ids of ordinary networks whose igmp_proxy_downstream check passes. It removes
     * the field, true or false, from every ordinary network that has it and saves each one;
     * networks without the field are not saved.
     */
    private List<String> collectIgmpDownstream(Site site) {
        var siteNetworksWithIgmpDownstream = migrationUtils.findNetworks(site.getId())
                .stream()
                .filter(n -> !(n.isLayer3Network() || n.isInterVlanRoutingNetwork()))
                .filter(n -> n.getOptionalBoolean(IGMP_PROXY_DOWNSTREAM_KEY).isPresent())
                .toList();

        var igmpDownstream = siteNetworksWithIgmpDownstream
                .stream()
                .filter(n -> n.is(IGMP_PROXY_DOWNSTREAM_KEY, false))
                .map(NetworkConfig::getId)
                .toList();

        siteNetworksWithIgmpDownstream.forEach(n -> {
            n.remove(IGMP_PROXY_DOWNSTREAM_KEY);
            dbService.saveNetwork(n);
        });

        return igmpDownstream;
    }

    /**
     * Without capability the mode is NONE. With capability, no disabled networks gives ALL, even
     * for a site with no networks; enabled plus disabled gives SOME; only disabled gives NONE.
     * Enabled [a] with disabled [b, c] gives SOME, and enabled [a, b] with none disabled gives
     * ALL.
     */
    private IgmpProxyMode resolveIgmpProxyMode(boolean igmpProxySupportedForSite,
                                               List<String> networkIdsWithConfigEnabled,
                                               List<String> networkIdsWithConfigDisabled) {
        if (igmpProxySupportedForSite) {
            if (networkIdsWithConfigDisabled.isEmpty()) {
                return IgmpProxyMode.ALL;
            } else if (!networkIdsWithConfigEnabled.isEmpty()) {
                return IgmpProxyMode.SOME;
            }
        }
        return IgmpProxyMode.NONE;
    }

    /**
     * Hands each WAN with an active IGMP proxy upstream to migrateAutoSettingNetwork.
     */
    public void disableRouting(Site site) {
        migrationUtils.findWanNetworks(site.getId())
                .stream()
                .filter(this::isIgmpProxyUpstreamEnabled)
                .forEach(networkMigrationService::migrateAutoSettingNetwork);
    }

    /**
     * Reprovisions when any entry in any WAN's wan_dhcp_options list has no string value.
     */
    public void reprovisionOnMissingDhcpOption(Site site) {
        String siteId = site.getId();
        var found = migrationUtils
                .findWanNetworks(siteId)
                .stream()
                .map(wan -> wan.getList("wan_dhcp_options"))
                .flatMap(List::stream)
                .anyMatch(option -> option.getString("value") == null);

        if (found) {
            log.info("Re-provisioning site[{}] gateway due to missing DHCP option value", siteId);
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * WAN2 creation runs first, so the no-delete mark and the external firewall zone also reach a
     * WAN2 created in the same call.
     */
    public void ensureWanDefaults(Site site) {
        String siteId = site.getId();
        ensureWan2Network(site);
        ensureWan2NoDelete(siteId);
        assignExternalFirewallZone(siteId);
    }

    /**
     * Sets wan_failover_priority to -1 on WANs whose group string is WAN_LTE_FAILOVER, and
     * reprovisions once if any matched.
     */
    public void setLteFailoverPriority(Site site) {
        var siteId = site.getId();
        var reprovision = new AtomicBoolean(false);
        migrationUtils
                .findWanNetworks(siteId)
                .stream()
                .filter(n -> "WAN_LTE_FAILOVER".equals(n.getString("wan_networkgroup")))
                .forEach(wan -> {
                    wan.append("wan_failover_priority", -1);
                    dbService.saveNetwork(wan);
                    reprovision.set(true);
                });
        if (reprovision.get()) {
            migrationUtils.reprovisionSite(siteId);
        }
    }

    /**
     * Creates the LTE failover WAN from LTE_FAILOVER_WAN_CONF when some site device has an LTE
     * modem and no WAN has purpose "wan" with hidden id WAN_LTE_FAILOVER. The new network also
     * takes the site's external firewall zone if one exists.
     */
    public void ensureLteFailoverWan(Site site) {
        var siteId = site.getId();
        var hasLteModem = migrationUtils.findSiteDevices(siteId)
                .stream()
                .anyMatch(d -> d.hasFeature(DeviceFeature.LTE_MODEM));
        var hasLteFailoverWan = migrationUtils
                .findWanNetworks(siteId)
                .stream()
                .anyMatch(n ->
                        "wan".equals(n.getString(PURPOSE_KEY))
                                && "WAN_LTE_FAILOVER".equals(n.getString(ATTR_HIDDEN_ID_KEY))
                );

        if (hasLteModem && !hasLteFailoverWan) {
            var newLteWan = new NetworkConfig()
                    .mergeFrom(LTE_FAILOVER_WAN_CONF)
                    .setSiteId(siteId);
            setFirewallZoneFromExternal(siteId, newLteWan);
            dbService.insertNetwork(newLteWan);
            migrationUtils.refreshSite(siteId);
        }
    }

    /**
     * Looks up the site's firewall zone with zone_key external and writes its id into the given
     * network. Without such a zone the network is left unchanged, and callers still save or insert
     * it.
     */
    private void setFirewallZoneFromExternal(String siteId, NetworkConfig newLteNetworkConf) {
        var criteria = Criteria.where("zone_key").is(ZONE_EXTERNAL).and(SITE_ID_KEY).is(siteId);
        var externalZone = mongoTemplate.findOne(Query.query(criteria), FirewallZone.class);
        if (externalZone != null) {
            newLteNetworkConf.append(FIREWALL_ZONE_ID_KEY, externalZone.getId());
        }
    }

    /**
     * Uses the same hardware test as ensureWan2Network and marks each WAN2 whose attr_no_delete
     * check does not already pass.
     */
    private void ensureWan2NoDelete(String siteId) {
        var gatewayCapableOfWan2 =
                migrationUtils.findDevice(siteId)
                        .filter(gateway -> gateway.getDeviceType() != DeviceType.UGW)
                        .filter(this::isGatewayWithWanPorts)
                        .isPresent();
        if (gatewayCapableOfWan2) {
            migrationUtils.findWanNetworks(siteId)
                    .stream()
                    .filter(wan -> StringUtils.equals("WAN2", wan.getString(WAN_NETWORKGROUP_KEY)))
                    .filter(wan -> !wan.is("attr_no_delete", false))
                    .forEach(wan -> {
                        wan.append("attr_no_delete", true);
                        dbService.saveNetwork(wan);
                    });
        }
    }

    /**
     * Gives the external zone id to the first WAN2 without a firewall_zone_id; other WANs, and a
     * WAN2 with any zone already set, are not touched.
     */
    private void assignExternalFirewallZone(String siteId) {
        var criteria = Criteria.where("zone_key").is(ZONE_EXTERNAL).and(SITE_ID_KEY).is(siteId);
        var externalZone = mongoTemplate.findOne(Query.query(criteria), FirewallZone.class);
        if (externalZone != null) {
            migrationUtils.findWanNetworks(siteId)
                    .stream()
                    .filter(wan -> StringUtils.equals("WAN2", wan.getString(WAN_NETWORKGROUP_KEY)))
                    .filter(wan -> !wan.containsField(FIREWALL_ZONE_ID_KEY))
                    .findFirst()
                    .ifPresent(wan2 -> {
                        wan2.append(FIREWALL_ZONE_ID_KEY, externalZone.getId());
                        dbService.saveNetwork(wan2);
                    });
        }
    }

    /**
     * Needs both an internal firewall zone and an internal network. The network's firewall_zone_id
     * is overwritten even if already set, and the site is reprovisioned.
     */
    public void assignInternalFirewallZone(Site site) {
        var siteId = site.getId();
        var criteria = Criteria.where("zone_key").is(ZONE_INTERNAL).and(SITE_ID_KEY).is(siteId);
        var internalZone = mongoTemplate.findOne(Query.query(criteria), FirewallZone.class);
        if (internalZone != null) {
            var lan = migrationUtils.findInternalNetwork(siteId);
            if (lan != null) {
                lan.put(FIREWALL_ZONE_ID_KEY, internalZone.getId());
                dbService.saveNetwork(lan);
                migrationUtils.reprovisionSite(siteId);
            }
        }
    }

    /**
     * Renames igmp_forward_unknown_multicast to igmp_flood_unknown_multicast on local, VLAN-only
     * and inter-VLAN routing networks, copying the boolean before removing the old field.
     */
    public void migrateIgmpFloodUnknownMulticast(Site site) {
        var oldField = "igmp_forward_unknown_multicast";
        com.google.common.base.Predicate<NetworkConfig> isLocalNetwork = Predicates
                .or(NetworkConfig::isLocalSiteNetwork,
                        NetworkConfig::isVlanOnlyNetwork,
                        NetworkConfig::isInterVlanRoutingNetwork);

        migrationUtils.findAllNetworks(site.getId())
                .stream()
                .filter(isLocalNetwork)
                .filter(network -> network.containsField(oldField))
                .forEach(network -> {
                    network.put("igmp_flood_unknown_multicast", network.getBoolean(oldField));
                    network.removeField(oldField);
                    dbService.saveNetwork(network);
                });
    }

    /**
     * On a UGW3, looks at one WAN2. If its wan_type is "disabled", it derives a working type with
     * setWanTypeFromSettings, saves and reprovisions the gateway.
     */
    public void setWan2DisabledOnUgw3(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(d -> d.getModel() == DeviceModel.UGW3)
                .ifPresent(gw -> {
                    migrationUtils
                            .findWanNetworks(siteId)
                            .stream()
                            .filter(wan -> StringUtils.equals(wan.getString(WAN_NETWORKGROUP_KEY), "WAN2"))
                            .findAny()
                            .filter(wan -> StringUtils.equals(wan.getString("wan_type"), "disabled"))
                            .ifPresent(wan -> {
                                setWanTypeFromSettings(wan);
                                dbService.saveNetwork(wan);
                                migrationUtils.reprovisionGateway(gw);
                            });
                });
    }

    /**
     * Reshapes each WAN_LTE1 network into the fields isWan3Cellular checks: group WAN3, hidden id
     * WAN_5G and interface wwan0, plus the name WAN3. Purpose is not set here, so it counts as
     * cellular only if its purpose is already "wan".
     */
    public void renameLteWanToWan3(Site site) {
        migrationUtils
                .findWanNetworks(site.getId())
                .stream()
                .filter(n -> StringUtils.equals(n.getString(WAN_NETWORKGROUP_KEY), "WAN_LTE1"))
                .forEach(wan -> {
                    wan.append(WAN_NETWORKGROUP_KEY, "WAN3");
                    wan.append(ATTR_HIDDEN_ID_KEY, "WAN_5G");
                    wan.append(NAME_KEY, "WAN3");
                    wan.append(IFNAME_KEY, "wwan0");
                    dbService.saveNetwork(wan);
                });
    }

    /**
     * Assigns fixed routing tables to enabled WANs by group, then gives each enabled VPN that an
     * enabled traffic route rule points at the lowest free id from 178 to 240. Only ids assigned
     * in this call count as used; ids stored earlier on other networks are not consulted. The site
     * is refreshed even when nothing changed.
     */
    public void assignRoutingTableIds(Site site) {
        var siteId = site.getId();
        var trafficRouteRules = migrationUtils.findTrafficRoutes(siteId);
        var usedRoutingTableIds = new ArrayList<Integer>();
        // Define routing table assignments for primary WAN interfaces
        // WAN 201, WAN2 202, ... WAN8 208, WAN_LTE_FAILOVER 209
        var routingTablesByName = Map.of(
                WanGroup.WAN.toString(), 201,
                WanGroup.WAN2.toString(), 202,
                WanGroup.WAN3.toString(), 203,
                WanGroup.WAN4.toString(), 204,
                WanGroup.WAN5.toString(), 205,
                WanGroup.WAN6.toString(), 206,
                WanGroup.WAN7.toString(), 207,
                WanGroup.WAN8.toString(), 208,
                WanGroup.LTE_FAILOVER.toString(), 209);

        var allNetworks = migrationUtils.findAllNetworks(siteId);

        allNetworks.stream()
                .filter(NetworkConfig::isWanNetwork)
                .filter(NetworkConfig::isEnabled)
                .filter(n -> routingTablesByName.containsKey(n.getString(WAN_NETWORKGROUP_KEY, "")))
                .forEach(wan -> {
                    // Example: with WAN and WAN2 assigned 201 and 202, the first matching VPN gets
                    // 178 and the second 179.
                    int rtId = routingTablesByName.get(wan.getString(WAN_NETWORKGROUP_KEY, ""));
                    wan.append("routing_table_id", rtId);
                    usedRoutingTableIds.add(rtId);
                    dbService.saveNetwork(wan);
                });

        allNetworks.stream()
                .filter(NetworkConfig::isAnyVpn)
                .filter(NetworkConfig::isEnabled)
                .filter(n -> trafficRouteRules
                        .stream()
                        .filter(TrafficRouteRule::isEnabled)
                        .anyMatch(rule -> n.getId().equals(rule.getNetworkId())))
                .forEach(n -> {
                    // A VPN with no free id left in 178 to 240 gets no routing table and is only
                    // logged.
                    var routingTableId = IntStream.rangeClosed(178, 240).filter(j -> !usedRoutingTableIds.contains(j)).findFirst();
                    if (routingTableId.isPresent()) {
                        n.append("routing_table_id", routingTableId.getAsInt());
                        usedRoutingTableIds.add(routingTableId.getAsInt());
                        dbService.saveNetwork(n);
                    } else {
                        log.warn("Failed to assign a routing table for network {} used in PBR", n.getId());
                    }
                });
        migrationUtils.refreshSite(siteId);
    }

    /**
     * Unlike assignRoutingTableIds, seeds the used set with every routing_table_id already stored
     * on the site. It touches only enabled WireGuard or OpenVPN clients that have no id yet, then
     * refreshes the site.
     */
    public void assignRoutingTableIdsToClientNetworks(Site site) {
        var siteId = site.getId();
        var usedRoutingTableIds = usedRoutingTableIds(siteId);
        migrationUtils.findAllNetworks(siteId).stream()
                .filter(Predicate.not(NetworkConfig::hasRoutingTableId))
                .filter(n -> n.isWireguardClient() || n.isOpenVpnClientNetwork())
                .filter(NetworkConfig::isEnabled)
                .forEach(network -> nextRoutingTableId(usedRoutingTableIds)
                        .ifPresent(routingTableId -> {
                            network.append("routing_table_id", routingTableId);
                            dbService.saveNetwork(network);
                        }));
        migrationUtils.refreshSite(siteId);
    }

    private Set<Integer> usedRoutingTableIds(String siteId) {
        return migrationUtils.findAllNetworks(siteId)
                .stream()
                .filter(NetworkConfig::hasRoutingTableId)
                .map(NetworkConfig::getRoutingTableId)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the lowest id from 178 to 240 missing from currentlyUsed and adds it to that set, so
     * consecutive calls never hand out the same id: used {178, 201} gives 179, then 180. When all
     * 63 ids are taken it returns empty and leaves the set unchanged.
     */
    private OptionalInt nextRoutingTableId(Set<Integer> currentlyUsed) {
        var nextRoutingTableId = IntStream.rangeClosed(178, 240)
                .filter(i -> !currentlyUsed.contains(i))
                .findFirst();
        nextRoutingTableId.ifPresent(currentlyUsed::add);
        return nextRoutingTableId;
    }

    /**
     * Only the first wan_magic network found gets ifname wmbond0, followed by a site reprovision.
     */
    public void setWanMagicInterfaceName(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId).stream()
                .filter(n -> StringUtils.equals(n.getString(PURPOSE_KEY), "wan_magic"))
                .findFirst()
                .ifPresent(network -> {
                    network.append(IFNAME_KEY, "wmbond0");
                    dbService.saveNetwork(network);
                    migrationUtils.reprovisionSite(siteId);
                });
    }

    /**
     * Same selection as setWanMagicInterfaceName. The network is saved and the site reprovisioned
     * even when no external zone exists.
     */
    public void assignExternalFirewallZoneToWanMagic(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId).stream()
                .filter(n -> StringUtils.equals(n.getString(PURPOSE_KEY), "wan_magic"))
                .findFirst()
                .ifPresent(network -> {
                    setFirewallZoneFromExternal(siteId, network);
                    dbService.saveNetwork(network);
                    migrationUtils.reprovisionSite(siteId);
                });
    }

    /**
     * Numbers 5G WANs from 1 in findWanNetworks order. A WAN qualifies by the WAN_5G hidden id, or
     * by being the group that a UMBBE630 device reports as connected. Index n gets alias "5G "
     * plus the n-th letter, so the third matching WAN is "5G C".
     */
    public void assign5gIndexes(Site site) {
        var siteId = site.getId();
        Predicate<Device> hasUmbb = d -> d.getModel() == DeviceModel.UMBBE630;
        var umbbNetworkGroups =
                migrationUtils
                        .findDevices(siteId, hasUmbb)
                        .stream()
                        .map(Device::getConnectedWanGroup)
                        .flatMap(Optional::stream)
                        .collect(Collectors.toSet());
        var nextIndex = new AtomicInteger(FIRST_WAN_5G_INDEX);
        migrationUtils
                .findWanNetworks(siteId)
                .stream()
                .filter(network -> isConnectedWan(network, umbbNetworkGroups))
                .forEach(network -> {
                    var index = nextIndex.getAndIncrement();
                    var alias = WAN_5G_ALIAS_PREFIX + ((char) ('A' + (index - 1)));
                    var name = "UniFi " + alias;

                    network
                            .append(WAN_5G_INDEX_KEY, index)
                            .append(WAN_GROUP_ALIAS_KEY, alias);
                    // The name is replaced only while it still equals its WAN group's alias, so
                    // names the user changed are kept.
                    if (hasMatchingWanName(network)) {
                        network.append(NAME_KEY, name);
                    }
                    dbService.saveNetwork(network);
                });
    }

    private boolean hasMatchingWanName(NetworkConfig wanNetwork) {
        return wanNetwork
                .getWanNetworkGroup()
                .map(WanGroup::getAlias)
                .filter(alias -> StringUtils.equals(alias, wanNetwork.getName()))
                .isPresent();
    }

    private boolean isConnectedWan(NetworkConfig wanNetwork, Set<WanGroup> connectedWanNetworkGroup) {
        return hasWan5gHiddenId(wanNetwork) || wanNetwork.getWanNetworkGroup().filter(connectedWanNetworkGroup::contains).isPresent();
    }

    /**
     * On a UDMA6B9, the built-in cellular WAN3 always takes 5G index 1. Other WANs with a 5G index
     * are renumbered from 2, in index order, only when one of them also holds 1. Others at 1 and 3
     * become 2 and 3; others at 2 and 3 are left alone.
     */
    public void migrateUdma6Wan5gIndexes(Site site) {
        var siteId = site.getId();
        var udma6 = migrationUtils
                .findDevice(siteId)
                .filter(d -> d.getModel() == DeviceModel.UDMA6B9);
        if (udma6.isEmpty()) {
            return; //Not UDMA6_B
        }

        var wanNetworks = migrationUtils.findWanNetworks(siteId);
        var wan3Cellular = findWan3Cellular(wanNetworks);
        if (wan3Cellular.isEmpty()) {
            return; // no cellular WAN
        }

        var wan = wan3Cellular.get();
        var otherCellularWanList = sortedOther5gWans(wanNetworks);

        setFirst5gIndex(wan);

        // assign indexes to others only if one of them already has index 1
        if (hasWan5gIndexOne(otherCellularWanList)) {
            assignOther5gIndexes(otherCellularWanList);
        }
    }

    private boolean hasWan5gIndexOne(List<NetworkConfig> other5gWans) {
        return other5gWans.stream()
                .anyMatch(
                        n -> n.getOptionalInt(WAN_5G_INDEX_KEY)
                                .orElse(-1) == FIRST_WAN_5G_INDEX);
    }

    private Optional<NetworkConfig> findWan3Cellular(List<NetworkConfig> wanNetworks) {
        return wanNetworks
                .stream()
                .filter(this::isWan3Cellular)
                .findFirst();
    }

    /**
     * Other WANs that carry a wan_5g_index field, ordered by that index with ties broken by id, so
     * renumbering keeps their relative order.
     */
    private List<NetworkConfig> sortedOther5gWans(List<NetworkConfig> wanNetworks) {
        return wanNetworks
                .stream()
                .filter(this::hasWan5gIndex)
                .filter(Predicate.not(this::isWan3Cellular))
                .sorted(
                        Comparator
                                .comparing((NetworkConfig n) -> n.getOptionalInt(WAN_5G_INDEX_KEY).orElse(Integer.MAX_VALUE))
                                .thenComparing(NetworkConfig::getId))
                .toList();
    }

    private boolean hasWan5gIndex(NetworkConfig wanNetwork) {
        return wanNetwork.containsField(WAN_5G_INDEX_KEY);
    }

    /**
     * The name is rewritten only while it is still the default WAN3 cellular name that
     * createWan3Network gives.
     */
    private void setFirst5gIndex(NetworkConfig builtin) {
        set5gIndexAndAlias(builtin, FIRST_WAN_5G_INDEX);
        if (isWan3CellularName(builtin.getString(NAME_KEY))) {
            builtin.append(NAME_KEY, unifi5gName(FIRST_WAN_5G_INDEX));
        }
        dbService.saveNetwork(builtin);
    }

    /**
     * The first list entry gets index 2, the second 3, and so on.
     */
    private void assignOther5gIndexes(List<NetworkConfig> other5gWans) {
        for (var i = 0; i < other5gWans.size(); i++) {
            var index = FIRST_WAN_5G_INDEX + 1 + i;
            var other = other5gWans.get(i);
            set5gIndexAndAlias(other, index);
            if (isUnifi5gName(other.getString(NAME_KEY))) {
                other.append(NAME_KEY, unifi5gName(index));
            }
            dbService.saveNetwork(other);
        }
    }

    private void set5gIndexAndAlias(NetworkConfig wanNetwork, int wan5gIndex) {
        wanNetwork
                .append(WAN_5G_INDEX_KEY, wan5gIndex)
                .append(WAN_GROUP_ALIAS_KEY, wan5gAlias(wan5gIndex));
    }

    private boolean isWan3CellularName(String name) {
        return Objects.equals(name, WAN3_CELLULAR_NAME);
    }

    /**
     * True for a missing name, or for the 5G name prefix followed by exactly one letter from A to
     * I. Prefix plus "C" is true; prefix plus "J" or "AB" is false. Only names that pass are
     * renumbered by assignOther5gIndexes.
     */
    private boolean isUnifi5gName(String name) {
        if (name == null) {
            return true;
        }
        if (!name.startsWith(WAN_5G_NAME_PREFIX)) {
            return false;
        }
        if (name.length() != WAN_5G_NAME_PREFIX.length() + 1) {
            return false;
        }
        var lastChar = name.charAt(name.length() - 1);
        return lastChar >= 'A' && lastChar <= LAST_5G_SUFFIX_LETTER;
    }

    /**
     * Index 1 gives "5G A", 2 gives "5G B", and 9 gives "5G I".
     */
    private static String wan5gAlias(int wan5gIndex) {
        return WAN_5G_ALIAS_PREFIX + ((char) ('A' + (wan5gIndex - 1)));
    }

    private static String unifi5gName(int wan5gIndex) {
        return WAN_5G_NAME_PREFIX + ((char) ('A' + (wan5gIndex - 1)));
    }

    /**
     * Needs a non-UGW gateway, a UMBB device without a wan_networkgroup field, and an existing LTE
     * failover WAN. That WAN is then reshaped into a GRE WAN tied to the UMBB device; without an
     * LTE failover WAN nothing happens.
     */
    public void migrateUmbbWanNetwork(Site site) {
        var siteId = site.getId();

        var gateway = migrationUtils.findDevice(siteId);
        if (gateway.isEmpty() || gateway.filter(g -> g.getDeviceType() == DeviceType.UGW).isPresent()) {
            return; // no gateway, or a UGW
        }

        var umbb = migrationUtils
                .findSiteDevices(siteId)
                .stream()
                .filter(Device::isUMBB)
                .filter(d -> !d.containsField(WAN_NETWORKGROUP_KEY))
                .findAny();

        if (umbb.isPresent()) {
            var wanNetworks = migrationUtils.findWanNetworks(siteId);

            // Group names of all current WANs; both the free-group search and the failover
            // priority in createGreWan read this set.
            var usedWanNg = wanNetworks
                    .stream()
                    .map(n -> n.getString(WAN_NETWORKGROUP_KEY))
                    .collect(Collectors.toSet());

            var lteWanNetwork = wanNetworks
                    .stream()
                    .filter(n -> StringUtils.equals(n.getString(ATTR_HIDDEN_ID_KEY), LTE_FAILOVER_HIDDEN_ID))
                    .findAny();

            lteWanNetwork.ifPresent(lteWan -> {
                createGreWan(gateway.get(), umbb.get(), lteWan, usedWanNg);
            });
        }
    }

    /**
     * Sets wan_dhcpv6_pd_size_auto to false on every document of the site in the networkconf
     * collection with one multi-update, not only on WANs, and with no refresh.
     */
    public void disableDhcpv6PdSizeAuto(Site site) {
        var query = new Query(Criteria.where(SITE_ID_KEY).is(site.getId()));
        var update = new Update().set("wan_dhcpv6_pd_size_auto", false);
        mongoTemplate.updateMulti(query, update, "networkconf");
    }

    /**
     * Calls createWan3Network directly, without findDeviceForWan3, so a UDMA6B9 gets a cellular
     * WAN3 unless one already exists.
     */
    public void createWan3NetworkOnUdma6(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findDevice(siteId)
                .filter(d -> d.getModel() == DeviceModel.UDMA6B9)
                .ifPresent(gw -> {
                    createWan3Network(siteId, gw);
                });
    }

    /**
     * For each WAN without a firewall zone, tries the external zone, saves, and reprovisions the
     * site after every such WAN, even when no external zone was found.
     */
    public void assignExternalZoneToWan(Site site) {
        var siteId = site.getId();
        migrationUtils.findWanNetworks(siteId)
                .stream()
                .filter(n -> n.getOptionalString(FIREWALL_ZONE_ID_KEY).isEmpty())
                .forEach(wan -> {
                    setFirewallZoneFromExternal(siteId, wan);
                    dbService.saveNetwork(wan);
                    migrationUtils.reprovisionSite(siteId);
                });
    }

    /**
     * Resets the proxy on each WAN that needsProxyReset accepts.
     */
    public void resetProxyForNetworks(Site site) {
        migrationUtils
                .findWanNetworks(site.getId())
                .stream()
                .filter(networkMigrationService::needsProxyReset)
                .forEach(networkMigrationService::resetProxy);
    }

    /**
     * Gives generated external ids to local and VLAN-only networks that lack one; existing ids are
     * kept.
     */
    public void assignExternalIdToLocalNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils
                .findAllNetworks(siteId)
                .stream()
                .filter(n -> n.isLocalSiteNetwork() || n.isVlanOnlyNetwork())
                .filter((n) -> n.getExternalId() == null)
                .forEach(n -> {
                    n.setExternalId(ExternalIdGenerator.generate());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Same as assignExternalIdToLocalNetworks, limited to the default LAN.
     */
    public void assignExternalIdToDefaultLan(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isDefaultLocalAreaNetwork)
                .filter((n) -> n.getExternalId() == null)
                .forEach(n -> {
                    n.setExternalId(ExternalIdGenerator.generate());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Gives a generated external id to every network of the site that has none.
     */
    public void assignExternalIdToAll(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId)
                .stream()
                .filter((n) -> n.getExternalId() == null)
                .forEach(n -> {
                    n.setExternalId(ExternalIdGenerator.generate());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Deletes one wan_magic network, found through its enabled check, only when no WAN has a
     * passing wan_magic_enabled check.
     */
    public void removeWanMagicIfUnused(Site site) {
        var siteId = site.getId();
        var networks = migrationUtils.findAllNetworks(siteId);
        networks.stream()
                .filter(n -> StringUtils.equals(n.getString(PURPOSE_KEY), "wan_magic"))
                .filter(n -> n.is(ENABLED_KEY, false))
                .findAny()
                .ifPresent(n -> {
                    var noWanHasMagic = networks
                            .stream()
                            .filter(w -> StringUtils.equals(w.getString(PURPOSE_KEY), "wan"))
                            .noneMatch(w -> w.is("wan_magic_enabled", false));

                    if (noWanHasMagic) {
                        dbService.deleteNetwork(n);
                    }
                });
    }

    /**
     * Unlike the other external-id migrations, overwrites the id of every WAN network, including
     * WANs that already have one.
     */
    public void assignExternalIdToWanNetworks(Site site) {
        var siteId = site.getId();
        migrationUtils.findAllNetworks(siteId)
                .stream()
                .filter(NetworkConfig::isWanNetwork)
                .forEach(n -> {
                    n.setExternalId(ExternalIdGenerator.generate());
                    dbService.saveNetwork(n);
                });
    }

    /**
     * Returns at once when a cellular WAN3 exists. Otherwise it deletes every WAN3-group document
     * of the site and inserts a new failover-only, no-delete cellular WAN3 on wwan0, with failover
     * priority 3. Its routing table 203 is the id assignRoutingTableIds maps to WAN3. The gateway
     * is then reprovisioned.
     */
    private void createWan3Network(String siteId, Device device) {
        if (migrationUtils.findWanNetworks(siteId).stream().anyMatch(this::isWan3Cellular)) {
            return;
        }

        // delete any other WAN3 and create an undeletable cellular WAN3
        dbService.deleteNetworks(NetworkConfig.class, QueryBuilder.start().andEq(SITE_ID_KEY, siteId).andEq(WAN_NETWORKGROUP_KEY, "WAN3").build());
        var wan3 = new NetworkConfig()
                .append(SITE_ID_KEY, siteId)
                .append(PURPOSE_KEY, "wan")
                .append(WAN_NETWORKGROUP_KEY, "WAN3")
                .append(ENABLED_KEY, true)
                .append("name", WAN3_CELLULAR_NAME)
                .append("setting_preference", "auto")
                .append(ATTR_HIDDEN_ID_KEY, WAN_5G_HIDDEN_ID)
                .append(IFNAME_KEY, "wwan0")
                .append("attr_no_delete", true)
                // load balancing
                .append("wan_load_balance_type", "failover-only")
                .append("wan_failover_priority", 3)
                .append("wan_load_balance_weight", 50)
                // IPv4
                .append(WAN_TYPE_KEY, "dhcp")
                // IPv6
                .append("wan_type_v6", "disabled")
                .append("wan_dns_preference", "auto")
                .append("wan_ipv6_dns_preference", "auto")
                .append("ipv6_wan_delegation_type", "none")
                // auxiliary
                .append("wan_vlan_enabled", false)
                .append("wan_smartq_enabled", false)
                .append("igmp_proxy_upstream", false)
                .append("mac_override_enabled", false)
                .append("report_wan_event", false)
                .append("routing_table_id", 203);
        setFirewallZoneFromExternal(siteId, wan3);
        dbService.insertNetwork(wan3);
        migrationUtils.reprovisionGateway(device);
    }

    /**
     * All four fields must match exactly: purpose wan, hidden id WAN_5G, group WAN3 and interface
     * wwan0. A WAN3 on any other interface does not count as cellular.
     */
    private boolean isWan3Cellular(NetworkConfig networkConf) {
        return StringUtils.equals("wan", networkConf.getString(PURPOSE_KEY)) &&
                StringUtils.equals("WAN_5G", networkConf.getString("attr_hidden_id")) &&
                StringUtils.equals("WAN3", networkConf.getString("wan_networkgroup")) &&
                StringUtils.equals("wwan0", networkConf.getString("ifname"));
    }

    /**
     * Checks only the hidden id, so any WAN group carrying WAN_5G qualifies in assign5gIndexes.
     */
    private boolean hasWan5gHiddenId(NetworkConfig networkConf) {
        return StringUtils.equals(WAN_5G_HIDDEN_ID, networkConf.getString(ATTR_HIDDEN_ID_KEY));
    }

    /**
     * Rewrites the given network in place into a GRE WAN on interface gre1, in the lowest-indexed
     * free WanNetworkGroup. Its failover priority is set to the number of groups already in use,
     * so with three used groups the priority is 3. With no free group, nothing changes.
     */
    private void createGreWan(Device gateway, Device lanTunnelDevice, NetworkConfig network, Set<String> wanNetworkGroups) {
        firstAvailableWanGroup(Arrays.stream(WanNetworkGroup.values())
                .sorted(Comparator.comparing(WanNetworkGroup::getIndex))
                .map(WanNetworkGroup::toString)
                .toList(), wanNetworkGroups).ifPresent(greWanNg -> {
            network
                    .append(WAN_NETWORKGROUP_KEY, greWanNg)
                    // overall
                    .append(ENABLED_KEY, true)
                    .append("name", greWanNg)
                    .append("setting_preference", "auto")
                    .append(ATTR_HIDDEN_ID_KEY, WAN_5G_HIDDEN_ID)
                    .append(IFNAME_KEY, "gre1")
                    .append("wan_ip", "100.127.125.129")
                    .append("wan_gateway", "100.127.125.128")
                    .append("wan_netmask", "255.255.255.254")
                    .append("attr_no_delete", true)
                    .append("lan_tunnel_wan_device", lanTunnelDevice.getMAC())
                    // load balancing
                    .append("wan_load_balance_type", "failover-only")
                    .append("wan_failover_priority", wanNetworkGroups.size())
                    .append("wan_load_balance_weight", 50)
                    // IPv4
                    .append(WAN_TYPE_KEY, "dhcp")
                    // IPv6
                    .append("wan_type_v6", "disabled")
                    .append("wan_dns_preference", "auto")
                    .append("wan_ipv6_dns_preference", "auto")
                    .append("ipv6_wan_delegation_type", "none")
                    // auxiliary
                    .append("wan_vlan_enabled", false)
                    .append("wan_smartq_enabled", false)
                    .append("igmp_proxy_upstream", false)
                    .append("mac_override_enabled", false)
                    .append("report_wan_event", false);
            dbService.saveNetwork(network);
            migrationUtils.reprovisionGateway(gateway);
        });
    }

    /**
     * Walks the candidates in index order, skipping WAN_LTE_FAILOVER and any name already in use.
     */
    private Optional<String> firstAvailableWanGroup(List<String> availableWanNetworkGroups, Set<String> wanNetworkGroups) {
        return availableWanNetworkGroups
                .stream()
                .filter(wng -> !StringUtils.equals(wng, LTE_FAILOVER_HIDDEN_ID))
                .filter(Predicate.not(wanNetworkGroups::contains))
                .findFirst();
    }

    /**
     * Chooses the IPv4 WAN type: auto preference gives dhcp; otherwise a stored gateway gives
     * static, then a stored username gives pppoe, and anything else dhcp. The checks run in that
     * order, so a WAN with both a gateway and a username becomes static.
     */
    private void setWanTypeFromSettings(NetworkConfig network) {
        if (StringUtils.equals(network.getString("setting_preference"), "auto")) {
            network.append(WAN_TYPE_KEY, "dhcp");
        } else if (network.getString("wan_gateway") != null) {
            network.append(WAN_TYPE_KEY, "static");
        } else if (network.getString("wan_username") != null) {
            network.append(WAN_TYPE_KEY, "pppoe");
        } else {
            network.append(WAN_TYPE_KEY, "dhcp");
        }
    }

    /**
     * Counts as enabled only when upstream proxying is on and there is a downstream target: mode
     * ALL, or SOME with at least one network id.
     */
    private boolean isIgmpProxyUpstreamEnabled(NetworkConfig network) {
        return network.isIgmpProxyUpstream() && hasIgmpProxyDownstream(network);
    }

    private boolean hasIgmpProxyDownstream(NetworkConfig network) {
        var downstream = network.getIgmpProxyEnabledFor();
        return downstream == IgmpProxyMode.ALL || (downstream == IgmpProxyMode.SOME && !network.getIgmpProxyDownstreamNetworkIds().isEmpty());
    }

    /**
     * A device qualifies by supported model with firmware at least 3.0, or by usg2 capability 4
     * together with an IGMP proxy service config.
     */
    private boolean hasIgmpProxyCapability(Device device) {
        return isSupportedIgmpModel(device) || hasIgmpProxyService(device);
    }

    private boolean hasIgmpProxyService(Device device) {
        return device.hasUsg2Capability(4) && UbiosServices.SERVICES_IGMP_PROXY.findConfig(device).isPresent();
    }

    private boolean isSupportedIgmpModel(Device device) {
        return igmpSupportedModels().contains(device.getModel()) && IpUtils.isFirmwareAtLeast(device.getFirmwareVersion(), "3.0");
    }

    /**
     * A new set is built on every call.
     */
    private Set<DeviceModel> igmpSupportedModels() {
        return Set.of(DeviceModel.UDM, DeviceModel.UDMPRO, DeviceModel.UDMPROSE, DeviceModel.UDW, DeviceModel.UDWPRO, DeviceModel.UXGPRO);
    }
}

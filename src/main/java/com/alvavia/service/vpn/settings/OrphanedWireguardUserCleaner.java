/*
 * Deletes the WireGuard user documents of a site whose network id does not belong to any current
 * WireGuard server network of that site. The current server network ids are gathered first. A
 * single Mongo query then removes and returns the non-matching users, and each one is logged.
 */
package com.alvavia.service.vpn.settings;

import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.service.system.AppLoggers;
import com.alvavia.service.system.NetworkConfigService;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;

import java.util.stream.Collectors;

import lombok.val;

import org.bson.Document;
import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@VpnServiceComponent
public class OrphanedWireguardUserCleaner {

    private static final Logger logger = AppLoggers.vpnLogger;

    private final NetworkConfigService dbMigrationUtils;
    private final MongoTemplate mongoTemplate;

    public OrphanedWireguardUserCleaner(final NetworkConfigService dbMigrationUtils, final MongoTemplate mongoTemplate) {
        this.dbMigrationUtils = dbMigrationUtils;
        this.mongoTemplate = mongoTemplate;
    }

    public void removeOrphanedWireguardUsers(final Site site) {
        val siteId = site.getId();
        // A set is used because only membership matters for the not-in criterion below.
        val wireguardNetworkIds = dbMigrationUtils.getNetworksBySiteId(siteId)
                .stream()
                .filter(NetworkConfig::isWireguardVpnServer)
                .map(NetworkConfig::getId)
                .collect(Collectors.toSet());

        val siteCriteria = Criteria.where("site_id").is(site.getId());
        // not().in becomes a $nin match, which also hits users that lack networkconf_id. If the
        // site has no WireGuard server, the set is empty and every WireGuard user of the site is
        // removed.
        val networkConfCriteria = Criteria.where("networkconf_id").not().in(wireguardNetworkIds);
        val query = new Query().addCriteria(siteCriteria).addCriteria(networkConfCriteria);

        val removedWireguardUsers = mongoTemplate.findAllAndRemove(query, Document.class, "wireguard_user");

        // One info line per removed document, taken from the documents that findAllAndRemove
        // returned.
        removedWireguardUsers.forEach(wgUser -> logger.info(
                "Removed orphaned Wireguard user: site_id: {}, id: {}, public_key: {}",
                siteId, wgUser.get("_id"), wgUser.get("public_key")
        ));
    }

}

/*
 * Persists config documents through the raw MongoDB collections that MongoTemplate exposes. Reads
 * copy each stored document into a fresh typed map from a caller's supplier; writes go through one
 * private save that replaces the document with the same _id or inserts it. Network, device and
 * setting documents all use this path, and updateNetworks also asks DeviceProvisioner to refresh
 * each site whose networks it saved.
 */
package com.alvavia.service.system;

import com.alvavia.data.CollectionDocument;
import com.alvavia.data.ConfigDocument;
import com.alvavia.data.Device;
import com.alvavia.data.NetworkConfig;
import com.alvavia.data.Site;
import com.alvavia.data.query.Query;
import com.alvavia.service.system.component.annotation.VpnServiceComponent;
import com.alvavia.service.system.db.DbCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Reads and writes the documents of the ace database.
 */
@VpnServiceComponent
@RequiredArgsConstructor
public class DbService {

    private static final String NETWORKCONF = "networkconf";
    private static final String SETTING = "setting";

    private final MongoTemplate mongoTemplate;
    private final DeviceProvisioner deviceProvisioner;

    <T extends ConfigDocument> List<T> find(String collection, Bson filter, Supplier<T> type) {
        // Each match is copied into a new supplier-built instance via putAll and the whole result
        // is loaded into a list; no match gives an empty list.
        return mongoTemplate.getCollection(collection).find(filter).map(found -> {
            T document = type.get();
            document.putAll(found);
            return document;
        }).into(new ArrayList<>());
    }

    private <T extends ConfigDocument> T save(String collection, T document) {
        // Keeps an existing _id so the save replaces that document; otherwise the new ObjectId
        // lands on the caller's object, so saving it again updates rather than duplicates.
        document.putIfAbsent("_id", new ObjectId());
        // Replacement is whole-document with upsert: fields dropped from the map vanish from
        // storage, and an unmatched _id inserts.
        mongoTemplate.getCollection(collection)
                .replaceOne(Filters.eq("_id", document.get("_id")), new Document(document), new ReplaceOptions().upsert(true));
        return document;
    }

    public List<Site> findSites() {
        // The empty filter matches every site.
        return find("site", new Document(), Site::new);
    }

    List<Device> findSiteDevices(String siteId) {
        return find("device", Filters.eq("site_id", siteId), Device::new);
    }

    void saveDevice(Device device) {
        save("device", device);
    }

    List<NetworkConfig> findNetworks(Bson filter) {
        return find(NETWORKCONF, filter, NetworkConfig::new);
    }

    public NetworkConfig saveNetwork(NetworkConfig network) {
        return save(NETWORKCONF, network);
    }

    /**
     * Alias of saveNetwork.
     */
    public NetworkConfig save(NetworkConfig network) {
        return saveNetwork(network);
    }

    public void insertNetwork(NetworkConfig network) {
        // Overwrites any existing _id, so this always inserts a new document, even for a copy of a
        // stored one.
        network.put("_id", new ObjectId());
        saveNetwork(network);
    }

    /**
     * Deletes the one document with the network's _id.
     */
    public void deleteNetwork(NetworkConfig network) {
        mongoTemplate.getCollection(NETWORKCONF).deleteOne(Filters.eq("_id", network.get("_id")));
    }

    public void deleteNetworks(Class<NetworkConfig> type, Query query) {
        mongoTemplate.getCollection(NETWORKCONF).deleteMany(query.filter());
    }

    public long countNetworks(Class<NetworkConfig> type, Query query) {
        return mongoTemplate.getCollection(NETWORKCONF).countDocuments(query.filter());
    }

    /**
     * Loads every match and returns the first, or null when none match.
     */
    public NetworkConfig findOne(Class<NetworkConfig> type, Query query) {
        return findNetworks(query.filter()).stream().findFirst().orElse(null);
    }

    /**
     * Saves every match again (only the first unless the query is multi) and asks a refresh of
     * each site touched.
     */
    public void updateNetworks(Class<NetworkConfig> type, Query query) {
        // Matches are saved unchanged, and with multi false only the first is. Site ids are
        // de-duplicated, so three matches on two sites send two refresh requests.
        findNetworks(query.filter()).stream()
                .limit(query.multi() ? Long.MAX_VALUE : 1)
                .map(this::saveNetwork)
                .map(NetworkConfig::getSiteId)
                .distinct()
                .forEach(siteId -> deviceProvisioner.request("refresh", siteId));
    }

    public Optional<CollectionDocument> findSetting(DbCollection collection, String siteId) {
        // Matches on both the collection's key and the site id; the first match is returned.
        return find(SETTING, Filters.and(Filters.eq("key", collection.getKey()), Filters.eq("site_id", siteId)), CollectionDocument::new)
                .stream()
                .findFirst();
    }

    /**
     * The site's setting, or a new empty one.
     */
    public CollectionDocument getSetting(DbCollection collection, String siteId) {
        // The new document is not stored and has no _id until saveSetting or insertSetting writes
        // it.
        return findSetting(collection, siteId).orElseGet(() -> new CollectionDocument(collection).append("site_id", siteId));
    }

    public void saveSetting(CollectionDocument setting) {
        save(SETTING, setting);
    }

    public void insertSetting(CollectionDocument setting) {
        // A fresh _id every time, so the setting is inserted as a new document.
        setting.put("_id", new ObjectId());
        saveSetting(setting);
    }
}

package com.alvavia.data;

import com.alvavia.service.system.db.DbCollection;

/**
 * A per-site document of the setting collection; its key names the DbCollection.
 */
public class CollectionDocument extends ConfigDocument {

    public CollectionDocument() {
    }

    public CollectionDocument(DbCollection collection) {
        put("key", collection.getKey());
    }

    @Override
    public CollectionDocument append(String key, Object value) {
        put(key, value);
        return this;
    }
}

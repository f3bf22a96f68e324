package com.alvavia.data.query;

import org.bson.Document;

/**
 * A filter document, and whether an update applies to every match or to the first.
 */
public record Query(Document filter, boolean multi) {

    public static QueryBuilder builder() {
        return QueryBuilder.start();
    }
}

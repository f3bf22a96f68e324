/*
 * Builds a MongoDB filter Document from chained calls, each writing one top-level key. A later
 * call on the same key replaces the earlier condition; orEq is the exception and folds it into an
 * $in list. build hands this builder's own filter to Query, not a copy, so calls made after build
 * change that query too.
 */
package com.alvavia.data.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;

public class QueryBuilder {

    private final Document filter = new Document();
    /**
     * Starts as false, so a built query updates only the first match unless multi(true) is called.
     */
    private boolean multi;

    public static QueryBuilder start() {
        return new QueryBuilder();
    }

    public QueryBuilder where(String key, Object value) {
        filter.put(key, value);
        return this;
    }

    public QueryBuilder eq(String key, Object value) {
        return where(key, value);
    }

    public QueryBuilder andEq(String key, Object value) {
        return where(key, value);
    }

    /**
     * Accepts value as well as the values already required for the key.
     */
    public QueryBuilder orEq(String key, Object value) {
        // eq(type, a) then orEq(type, b) gives type: {$in: [a, b]}, and a further orEq(type, c)
        // makes it [a, b, c]. With no earlier condition the list holds only value.
        List<Object> values = new ArrayList<>();
        if (filter.get(key) instanceof Document condition && condition.get("$in") instanceof List<?> accepted) {
            values.addAll(accepted);
        } else if (filter.containsKey(key)) {
            values.add(filter.get(key));
        }
        values.add(value);
        return where(key, new Document("$in", values));
    }

    public QueryBuilder exists(String key, boolean exists) {
        return where(key, new Document("$exists", exists));
    }

    /**
     * Requires any one of the criteria.
     */
    public QueryBuilder match(Criterion... criteria) {
        // Stored under the $or key, so a second match call replaces the first instead of adding to
        // it.
        return where("$or", Arrays.stream(criteria).map(Criterion::toDocument).toList());
    }

    public QueryBuilder multi(boolean multi) {
        this.multi = multi;
        return this;
    }

    public Query build() {
        return new Query(filter, multi);
    }
}

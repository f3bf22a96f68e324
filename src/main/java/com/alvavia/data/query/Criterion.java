/*
 * Pairs a field name with a value and renders the pair as a one-entry BSON filter document.
 */
package com.alvavia.data.query;

import org.bson.Document;

/**
 * One accepted value of one field.
 */
public record Criterion(String key, Object value) {

    public static Criterion of(String key, Object value) {
        return new Criterion(key, value);
    }

    Document toDocument() {
        return new Document(key, value);
    }
}

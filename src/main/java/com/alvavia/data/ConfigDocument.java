package com.alvavia.data;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A MongoDB document as the services read and edit it. Enum values are stored as their
 * lower-case stored value (their toString()).
 */
public class ConfigDocument extends BasicDBObject {

    public static final List<ConfigDocument> EmptyList = List.of();

    @Override
    public Object put(String key, Object value) {
        return super.put(key, value instanceof Enum<?> ? value.toString() : value);
    }

    @Override
    public ConfigDocument append(String key, Object value) {
        put(key, value);
        return this;
    }

    public boolean is(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public Optional<String> getOptionalString(String key) {
        return Optional.ofNullable(getString(key));
    }

    public Optional<Integer> getOptionalInt(String key) {
        return get(key) instanceof Number number ? Optional.of(number.intValue()) : Optional.empty();
    }

    public Optional<Boolean> getOptionalBoolean(String key) {
        return get(key) instanceof Boolean value ? Optional.of(value) : Optional.empty();
    }

    /**
     * The sub-documents stored under the key, wrapped as ConfigDocuments and written back into
     * this document, so that edits to them are saved with it. A missing key gives an empty list.
     */
    public List<ConfigDocument> getList(String key) {
        return getList(key, new ArrayList<>());
    }

    public List<ConfigDocument> getList(String key, List<ConfigDocument> defaultValue) {
        if (!(get(key) instanceof List<?> values)) {
            return defaultValue;
        }
        List<ConfigDocument> documents = new ArrayList<>();
        for (Object value : values) {
            ConfigDocument document = new ConfigDocument();
            document.putAll((Map<? extends String, ?>) value);
            documents.add(document);
        }
        put(key, documents);
        return documents;
    }

    public List<String> getStringList(String key) {
        return get(key) instanceof List<?> values ? values.stream().map(String::valueOf).toList() : List.of();
    }

    public void removeFields(String... keys) {
        Arrays.stream(keys).forEach(this::removeField);
    }

    /**
     * Copies every field of other over this one.
     */
    public ConfigDocument mergeFrom(ConfigDocument other) {
        putAll((Map<String, Object>) other);
        return this;
    }

    protected <E extends Enum<E>> Optional<E> getEnum(String key, Class<E> type) {
        String value = getString(key);
        return Arrays.stream(type.getEnumConstants()).filter(e -> e.toString().equalsIgnoreCase(value)).findFirst();
    }

    public String getId() {
        return getString("_id");
    }

    public String getSiteId() {
        return getString("site_id");
    }
}

/*
 * Reads a JSON object of timezone entries from the classpath the first time they are asked for,
 * keeps that map, and hands each caller its own unmodifiable copy.
 */
package com.alvavia.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.function.Supplier;

public class TimezoneProvider {

  /**
   * Loads lazily, once, on the first get; later calls return the same map without rereading the
   * resource.
   */
  private final Supplier<Map<String, TimezoneEntry>> timezones =
      Suppliers.memoize(this::loadTimezones);
  private final ResourceLoader resourceLoader;
  private final ObjectMapper objectMapper;

  public TimezoneProvider(ResourceLoader resourceLoader, ObjectMapper objectMapper) {
    this.resourceLoader = resourceLoader;
    this.objectMapper = objectMapper;
  }

  public Map<String, TimezoneEntry> getTimezones() {
    // Map.copyOf gives an unmodifiable map and throws on any null key or value.
    return Map.copyOf(timezones.get());
  }

  private Map<String, TimezoneEntry> loadTimezones() {
    return (Map)
        resourceLoader
            .load("classpath:timezones.json", createMapType())
            .orElseThrow(() -> new IllegalArgumentException("Unable to load Timezones"));
  }

  private MapType createMapType() {
    return objectMapper
        .getTypeFactory()
        .constructMapType(Map.class, String.class, TimezoneEntry.class);
  }

  /**
   * Each entry is a JSON object whose TZ field becomes zoneId.
   */
  public record TimezoneEntry(@JsonProperty("TZ") String zoneId) {

    @JsonProperty("TZ")
    public String zoneId() {
      return zoneId;
    }
  }
}

package com.alvavia.service.system.event;

/**
 * An event that concerns one site.
 */
public interface SiteEvent {

    String siteId();
}

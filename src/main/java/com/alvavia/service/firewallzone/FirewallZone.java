/*
 * Spring Data maps firewall_zone documents onto this class, exposing only their id.
 */
package com.alvavia.service.firewallzone;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "firewall_zone")
public class FirewallZone {

    /**
     * Filled from the document's _id field.
     */
    @Id
    private String id;

    public String getId() {
        return id;
    }
}

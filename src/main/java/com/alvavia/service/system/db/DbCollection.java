/*
 * Two collection keys: getKey turns each constant into its lowercase name, so USG gives "usg".
 */
package com.alvavia.service.system.db;

public enum DbCollection {
    USG, USW;

    public String getKey() {
        return name().toLowerCase();
    }
}

/*
 * Router advertisement priority, stored as its lower-case name.
 */
package com.alvavia.data;

public enum Priority {
    HIGH;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

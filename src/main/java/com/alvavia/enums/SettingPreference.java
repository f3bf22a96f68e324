/*
 * Setting preference whose toString gives the lowercase constant name, such as "manual".
 */
package com.alvavia.enums;

public enum SettingPreference {
    AUTO, MANUAL;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

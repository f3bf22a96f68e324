/*
 * Parses WireGuard configuration text one line at a time and builds a WireguardConfig holding the
 * optional MTU and one chosen subnet from the [Interface] section. Before a line is judged, the
 * code cuts everything from its first '#'. Headers switch the current section. Any key=value line
 * outside [Interface] is checked for an '=' and otherwise skipped. A missing section, an
 * unreadable line or a non-numeric MTU ends the parse with the checked WireguardConfigException.
 */
package com.alvavia.service.wireguard.config;

import com.alvavia.service.system.component.annotation.VpnServiceComponent;
import com.alvavia.service.wireguard.config.exception.WireguardConfigException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads the [Interface] section of a WireGuard configuration file.
 */
@VpnServiceComponent
public class WireguardConfigParser {

    public WireguardConfig parse(String text) throws WireguardConfigException {
        if (text == null) {
            throw new WireguardConfigException("No configuration");
        }
        // Stays null until an [Interface] header appears, which is how a text without that section
        // is detected after the loop. A second [Interface] header starts a fresh map and drops the
        // values read so far.
        Map<String, String> interfaceValues = null;
        String section = "";
        for (String line : text.split("\\R")) {
            // Cuts from the first '#' to the end of the line, so a value that itself contains '#'
            // is cut there too.
            line = line.replaceFirst("#.*", "").trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                if (section.equals("Interface")) {
                    interfaceValues = new HashMap<>();
                }
            } else if (!line.isEmpty() && !line.contains("=")) {
                // A non-empty line that is neither a header nor key=value fails the whole parse,
                // whatever section it is in.
                throw new WireguardConfigException("Unreadable line: " + line);
            } else if (!line.isEmpty() && section.equals("Interface")) {
                String key = line.substring(0, line.indexOf('=')).trim();
                interfaceValues.merge(key, line.substring(line.indexOf('=') + 1).trim(), (first, next) -> key.equals("Address") ? first + "," + next : next);
            }
        }
        if (interfaceValues == null) {
            throw new WireguardConfigException("No [Interface] section");
        }
        // A missing MTU or Address gives an empty Optional instead of an error.
        return new WireguardConfig(new WireguardInterface(parseMtu(interfaceValues.get("MTU")),
                Optional.ofNullable(interfaceValues.get("Address")).map(WireguardConfigParser::ipv4OrFirst)));
    }

    private Optional<Integer> parseMtu(String mtu) throws WireguardConfigException {
        try {
            return Optional.ofNullable(mtu).map(Integer::valueOf);
        } catch (NumberFormatException e) {
            throw new WireguardConfigException("Invalid MTU: " + mtu);
        }
    }

    /**
     * Address may list several subnets, on one line or several: the IPv4 one, else the first.
     */
    private static String ipv4OrFirst(String addresses) {
        List<String> subnets = Arrays.stream(addresses.split(",")).map(String::trim).toList();
        return subnets.stream().filter(subnet -> !subnet.contains(":")).findFirst().orElse(subnets.get(0));
    }

    public record WireguardConfig(WireguardInterface wireguardInterface) {

        public WireguardInterface getInterface() {
            return wireguardInterface;
        }
    }

    public record WireguardInterface(Optional<Integer> mtu, Optional<String> subnet) {

        public Optional<Integer> getMtu() {
            return mtu;
        }

        public Optional<String> getSubnet() {
            return subnet;
        }
    }
}

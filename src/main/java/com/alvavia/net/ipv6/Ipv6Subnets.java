package com.alvavia.net.ipv6;

import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6Network;

public final class Ipv6Subnets {

    private Ipv6Subnets() {
    }

    /**
     * True when start and stop both parse, lie in the subnet and start is not above stop.
     */
    public static boolean isInSubnet(String start, String stop, String subnet) {
        try {
            IPv6Network network = IPv6Network.fromString(subnet);
            IPv6Address first = IPv6Address.fromString(start);
            IPv6Address last = IPv6Address.fromString(stop);
            return network.contains(first) && network.contains(last) && first.compareTo(last) <= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The address if it lies in the subnet, else the nearer bound of the subnet.
     */
    public static String clampToSubnet(String address, String subnet) {
        IPv6Network network = IPv6Network.fromString(subnet);
        IPv6Address ipv6Address = IPv6Address.fromString(address);
        if (network.contains(ipv6Address)) {
            return address;
        }
        return (ipv6Address.compareTo(network.getFirst()) < 0 ? network.getFirst() : network.getLast()).toString();
    }
}

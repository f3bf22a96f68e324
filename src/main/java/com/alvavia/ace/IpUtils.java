package com.alvavia.ace;

import com.google.common.net.InetAddresses;

public final class IpUtils {

    private IpUtils() {
    }

    public static boolean isValidIp(String ip) {
        return ip != null && InetAddresses.isInetAddress(ip);
    }

    public static boolean isIpv6(String ip) {
        return isValidIp(ip) && ip.contains(":");
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0. False for null or
     * a version that is not dotted numbers.
     */
    public static boolean isFirmwareAtLeast(String version, String minimum) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] parts = version.split("\\.");
        String[] minimumParts = minimum.split("\\.");
        for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
            long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
            long minimumPart = i < minimumParts.length ? Long.parseLong(minimumParts[i]) : 0;
            if (part != minimumPart) {
                return part > minimumPart;
            }
        }
        return true;
    }
}

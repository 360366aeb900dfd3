package com.elrotec.plesk.mobile.logic.server;

import java.util.regex.Pattern;

/**
 * One panel access rule: an address with its netmask, a description, the server's rule id, and the
 * list (deny or allow) it belongs to.
 */
public class AccessRule {

    public enum AccessMode {
        DenyMode,
        AllowMode,
        UnknownMode
    }

    /**
     * A rule made from an address alone covers that single host.
     */
    private static final String SINGLE_HOST_NETMASK = "255.255.255.255";

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
            + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");

    private static final String LOOPBACK_PREFIX = "127.";

    public int ruleID;

    public String description;

    public AccessMode mode = AccessMode.UnknownMode;

    private String ipAddress;

    private String netmask;

    public AccessRule(String ipAddress) {
        this(ipAddress, SINGLE_HOST_NETMASK);
    }

    public AccessRule(String ipAddress, String netmask) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    /**
     * The row text: "address/netmask", or the address alone when there is no netmask.
     */
    public String getRepresentation() {
        if (netmask == null || netmask.length() == 0) {
            return ipAddress;
        }
        return ipAddress + "/" + netmask;
    }

    /**
     * Rules take IPv4 addresses; loopback addresses are never offered for blocking.
     */
    public static boolean canBlockIP(String ip) {
        return ip != null && IPV4_PATTERN.matcher(ip).matches() && !ip.startsWith(LOOPBACK_PREFIX);
    }
}

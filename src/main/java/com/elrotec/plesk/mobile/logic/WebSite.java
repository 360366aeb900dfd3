/*
 * Holds one site's identity, hosting type, statistics and disk usage. `stat` and `diskUsage` are
 * created in the constructor, so they are never null on a new object. The hosting type is filled
 * in from a string code through `HostingType.convertStringToType` and `setHostingType`, and
 * `hasWebHosting` reads it.
 */
package com.elrotec.plesk.mobile.logic;

public class WebSite {
    public String guid;
    public String asciiName;
    private String name;
    public int id;
    public int status; // TODO replace by enum
    public int webspaceId;
    public DiskUsage diskUsage;
    public WebSpaceStat stat;
    public long realSize;
    public String crDate;
    public String dnsIPAddress;
    public void setHostingType(HostingType hostingType) {
        this.hostingType = hostingType;
    }

    private HostingType hostingType;

    public WebSite(int id) {
        this.id = id;
        this.stat = new WebSpaceStat();
        this.diskUsage = new DiskUsage();
    }

    public WebSite(String name, int id) {
        this(id);
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * False until a hosting type has been set, and false for every type except `WEB_HOSTING`.
     */
    public boolean hasWebHosting() {
        return hostingType == HostingType.WEB_HOSTING;
    }

    public String getGUID() {
        return guid;
    }

    /**
     * Always false, whatever the site's data holds.
     */
    public boolean isUnlimitedDiskSpace() {
        return false;
    }

    public enum HostingType {
        WEB_HOSTING,
        STANDARD_FORWARDING,
        FRAME_FORWARDING,
        NONE,
        UNKNOWN;

        /**
         * Maps each recognised code to its type and any other string to UNKNOWN. A null argument
         * throws `NullPointerException`, because switching on a null `String` does so.
         */
        public static HostingType convertStringToType(String type) {
            HostingType hostingType;
            switch (type) {
                case "vrt_hst":
                    hostingType = WEB_HOSTING;
                    break;
                case "std_fwd":
                    hostingType = STANDARD_FORWARDING;
                    break;
                case "frm_fwd":
                    hostingType = FRAME_FORWARDING;
                    break;
                case "none":
                    hostingType = NONE;
                    break;
                default:
                    hostingType = UNKNOWN;
            }
            return hostingType;
        }
    }
}

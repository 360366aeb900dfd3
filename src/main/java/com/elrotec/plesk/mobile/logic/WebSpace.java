/*
 * Models one webspace, meaning a subscription, and answers the `Domain` questions about usage and
 * limits. Limits come from the `limits` map, which stays null until assigned, and usage comes from
 * `stat` and from its sites. A missing limit key, or a null map, makes the disk and traffic limits
 * -1, which counts as unlimited. Equality and hashing use only the name.
 */
package com.elrotec.plesk.mobile.logic;

import com.elrotec.plesk.mobile.gui.androidwidget.domain.Domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// Contains information for WebSpace  (subscription)
public class WebSpace implements Domain {
    public List<WebSite> sites;
    /**
     * Keys such as "disk_space", "max_traffic" and the "max_*" resource codes map to their limit
     * values.
     */
    public Map<String, Long> limits;
    public WebSpaceStat stat;
    public DiskUsage diskUsage;

    public String externalID;
    public int id;
    public int ownerID;
    public String name;
    public String vendorGuid;
    private String ftpLogin;
    private String ftpPassword;

    /**
     * Sites, stat and disk usage start non-null and empty, while `name` and `limits` stay null
     * until assigned.
     */
    public WebSpace(int id) {
        this.id = id;
        this.stat = new WebSpaceStat();
        this.diskUsage = new DiskUsage();
        this.sites = new ArrayList<>();

    }

    @Override
    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean hasUnlimitedDiskSpace() {
        return getDiscSpaceLimit() < 0;
    }

    @Override
    public float getAllUsedDiskSpace() {
        float allUsedDiskSpace = 0;
        for (WebSite webSite : sites) {
            allUsedDiskSpace += webSite.realSize;
        }
        return allUsedDiskSpace;
    }

    @Override
    public long getDiscSpaceLimit() {
        // With no "disk_space" entry, or no map at all, this returns -1, so
        // `hasUnlimitedDiskSpace()` is true.
        return limits != null && limits.containsKey("disk_space") ? limits.get("disk_space") : -1;
    }

    @Override
    public float getAllTrafficUsage() {
        // Comes straight from the `traffic` counter in `stat`.
        return stat.traffic;
    }

    @Override
    public long getTrafficLimit() {
        return limits != null && limits.containsKey("max_traffic") ? limits.get("max_traffic") : -1;
    }

    @Override
    public List<UsageResourceItem> getUsageResourcesInfo() {
        if (limits == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(
            new UsageResourceItem("max_site", stat.domains, limits.get("max_site")),
            new UsageResourceItem("max_box", stat.box, limits.get("max_box")),
            new UsageResourceItem("max_db", stat.db, limits.get("max_db")),
            new UsageResourceItem("max_subdom", stat.subdom, limits.get("max_subdom")),
            new UsageResourceItem("max_maillists", stat.maillists, limits.get("max_maillists")),
            new UsageResourceItem("max_wu", stat.wu, limits.get("max_wu")),
            new UsageResourceItem("max_webapps", stat.webapps, limits.get("max_webapps")),
            new UsageResourceItem("max_mssql_db", stat.mssql_db, limits.get("max_mssql_db"))
        );
    }

    @Override
    public boolean hasUnlimitedTraffic() {
        return getTrafficLimit() < 0;
    }

    public List<WebSite> getSites() {
        return sites;
    }

    public String getFtpLogin() {
        return ftpLogin;
    }

    public void setFtpLogin(String ftpLogin) {
        this.ftpLogin = ftpLogin;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebSpace webSpace = (WebSpace) o;

        return name.equals(webSpace.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "WebSpace{" +
                "name='" + name + '\'' +
                ", id=" + id +
                '}';
    }
}

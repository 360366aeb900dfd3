/*
 * Read-only view of a hosting domain as the widgets render it: id, name, traffic and disk usage
 * with limits and unlimited flags, and resource usage items.
 */
package com.elrotec.plesk.mobile.gui.androidwidget.domain;

import com.elrotec.plesk.mobile.logic.UsageResourceItem;

import java.util.List;

public interface Domain {
    long getId();
    boolean hasUnlimitedTraffic();
    float getAllTrafficUsage();
    long getTrafficLimit();
    boolean hasUnlimitedDiskSpace();
    float getAllUsedDiskSpace();
    long getDiscSpaceLimit();
    List<UsageResourceItem> getUsageResourcesInfo();
    String getName();
}

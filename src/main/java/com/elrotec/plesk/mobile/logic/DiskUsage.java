/*
 * Holds per-category space counters for one site or webspace, and `getAllUsedSpace` adds them into
 * a single total.
 */
package com.elrotec.plesk.mobile.logic;

public class DiskUsage {
    
    public long httpdocs;
    public long httpsdocs;
    public long configs;
    public long chroot;
    public long subdomains;
    public long logs;
    public long webUsers;
    public long webapps;

    public long dbases;

    public long mailboxes;
    public long maillists;

    public long anonftp;
    public long domaindumps;

    /**
     * Adds all thirteen counters as a long, then widens the sum to float, so very large totals
     * lose low-order precision.
     */
    public float getAllUsedSpace() {
        return this.httpdocs + this.httpsdocs
                + this.subdomains
                + this.webUsers
                + this.anonftp
                + this.logs
                + this.dbases
                + this.mailboxes
                + this.webapps
                + this.maillists
                + this.domaindumps
                + this.configs
                + this.chroot;
    }

}

/*
 * Pairs a resource code with its usage count and its limit, where a negative limit means unlimited
 * and a limit of 0 means restricted.
 */
package com.elrotec.plesk.mobile.logic;

public class UsageResourceItem {
    private String codename;
    private long used;
    private long limit;

    public UsageResourceItem(String codename, long used, Long limit) {
        this.codename = codename;
        this.used = used;
        // A missing (null) limit becomes 0, which `isRestrict()` then reports as restricted.
        this.limit = (limit == null) ? 0 : limit;
    }

    public String codeName() {return codename;}

    public long used() {
        return used;
    }

    public long limit() {
        return limit;
    }

    /**
     * A limit of -1, for example, is reported as unlimited.
     */
    public boolean isUnlimited() {
        return limit < 0;
    }

    public boolean isRestrict() {
        return limit == 0;
    }

    @Override
    public String toString() {
        return "[" + codename + ": " + used + "/" + limit + "]";
    }
}

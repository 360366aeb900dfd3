/*
 * A named shortcut keyed by hostname. `Account` finds, updates and removes links by that hostname,
 * ignoring case.
 */
package com.elrotec.plesk.mobile.logic;

public class QuickLink {
    public String hostname;
    public String name;
    public boolean useCookie;
    public int icon;

    public QuickLink(String hostname, String name, boolean useCookie, int icon) {
        this.hostname = hostname;
        this.name = name;
        this.useCookie = useCookie;
        this.icon = icon;
    }
}

/*
 * Holds a webspace's object counts and traffic counters. `WebSpace` reads `traffic` for traffic
 * usage and the object counts for its resource usage items.
 */
package com.elrotec.plesk.mobile.logic;

public class WebSpaceStat {
    public int sites;
    public int db;
    public int subdom;
    public int redir;
    public int mg;
    public int resp;
    public int webapps;
    public int box;
    public int wu;
    public int mssql_db;
    public int domains;
    public int maillists;

    public long traffic;
    public long trafficPrevday;
    public long trafficHttp;
    public long trafficFtp;
    public long trafficSmtp;
    public long trafficPop3;
}

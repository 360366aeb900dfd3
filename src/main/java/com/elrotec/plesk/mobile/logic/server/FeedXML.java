/*
 * Plain holder for a release, version and file name, kept separately for Linux and Windows.
 */
package com.elrotec.plesk.mobile.logic.server;

public class FeedXML {

    public String releaseLinux;

    public String versionLinux;

    public String fileNameLinux;

    public String releaseWin;

    public String versionWin;

    public String fileNameWin;

}

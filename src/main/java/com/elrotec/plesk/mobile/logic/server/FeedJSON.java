/*
 * Plain holder for a release, version and file name as strings.
 */
package com.elrotec.plesk.mobile.logic.server;

public class FeedJSON {

    public String release;

    public String version;

    public String fileName;
}

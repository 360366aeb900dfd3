/*
 * Describes one file-listing entry: its name, whether it is a directory, its read and write flags,
 * and a path string. All of these are set in the constructor and stay publicly mutable.
 */
package com.elrotec.plesk.mobile.logic;

public class FtpFile {
    public String name;
    public boolean isDirectory;
    public boolean isRead;
    public boolean isWrite;
    public String idFileAbsolutePath;

    public FtpFile(String name, boolean isDirectory, boolean isRead, boolean isWrite, String idFileAbsolutePath) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.isRead = isRead;
        this.isWrite = isWrite;
        this.idFileAbsolutePath = idFileAbsolutePath;
    }
}

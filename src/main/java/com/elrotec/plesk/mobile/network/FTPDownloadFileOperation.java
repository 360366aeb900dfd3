/*
 * Downloads one remote file, given by the working directory plus the FtpFile's name, into a local
 * File. The transfer uses passive mode and binary type. On success the local File becomes data. On
 * failure the error is recorded, and the local stream is closed in every case.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import com.elrotec.plesk.mobile.logic.FtpFile;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPDownloadFileOperation extends FTPClientOperation<File> {
    private String workingDirectory = "/";
    private File file;
    private FtpFile ftpFile;

    public FTPDownloadFileOperation(String ftpHost, String login, String password) {
        super(ftpHost, login, password);
    }

    public void setFile(File file, FtpFile ftpFile) {
        this.file = file;
        this.ftpFile = ftpFile;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    protected FTPOperation getOperation() {
        return new FTPOperation() {
            @Override
            public boolean executeOperation(FTPClient client) {
                FileOutputStream fos = null;
                try {
                    // In passive mode the client opens the data connection to the server, which
                    // avoids the server having to connect back to the device.
                    client.enterLocalPassiveMode();
                    // The local file is opened before the transfer starts and is truncated if it
                    // exists. If the download then fails, a partial or empty file is left behind.
                    fos = new FileOutputStream(file);
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.retrieveFile(workingDirectory + "/" + ftpFile.name, fos);
                    // A negative reply after the transfer throws. It is caught below, so data is
                    // never set to a file whose download was incomplete.
                    checkReplyCode(client);
                    data = file;
                    return true;
                } catch (Exception e) {
                    Log.e("FTPClient", e.getMessage(), e);
                    operationError(e);
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            // closing failures are ignored
                        }
                    }
                }
            }
        };
    }
}

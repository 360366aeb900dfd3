/*
 * Creates one directory on the FTP server under a working directory, which defaults to "/". The
 * name must be set with setNameDir before the operation is executed. On success, data becomes
 * true; on failure the exception's message is stored as the error.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPCreateDirectoryOperation extends FTPClientOperation<Boolean> {
    private String workingDirectory = "/";
    private String nameDir;

    public FTPCreateDirectoryOperation(String ftpHost, String login, String password) {
        super(ftpHost, login, password);
    }

    public void setNameDir(String nameDir) {
        this.nameDir = nameDir;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    protected FTPOperation getOperation() {
        return new FTPOperation() {
            @Override
            public boolean executeOperation(FTPClient client) {
                try {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    // The path is a plain concatenation, so the default "/" with the name "logs"
                    // gives "//logs". The return value of makeDirectory is not used. Success is
                    // decided by the reply code that is checked next.
                    client.makeDirectory(workingDirectory + "/" + nameDir);
                    checkReplyCode(client);
                    data = true;
                    return true;
                } catch (Exception e) {
                    Log.e("FTPClient", e.getMessage(), e);
                    operationError(e);
                    return false;
                }
            }
        };
    }
}

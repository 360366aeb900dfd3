/*
 * Deletes a file or a whole directory tree on the FTP server. The target is the working directory
 * plus the FtpFile's name. Directories are emptied depth-first by recursiveDeleteDir before they
 * are removed. A thrown exception is logged and stored as the error, and on success data becomes
 * true.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import com.elrotec.plesk.mobile.logic.FtpFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPDeleteFileOperation extends FTPClientOperation<Boolean> {
    private String workingDirectory = "/";
    private FtpFile ftpFile;

    public FTPDeleteFileOperation(String ftpHost, String login, String password) {
        super(ftpHost, login, password);
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setFile(FtpFile file) {
        this.ftpFile = file;
    }

    /**
     * The method changes into pathToDir and deletes plain files by name relative to it. A
     * subdirectory that lists any names is emptied by recursion; an empty one is removed directly.
     * Last, pathToDir itself is removed. The return values of the delete and remove calls are not
     * checked.
     */
    private void recursiveDeleteDir(String pathToDir, FTPClient ftpClient)
            throws Exception {
        ftpClient.changeWorkingDirectory(pathToDir);
        FTPFile[] subfiles = ftpClient.listFiles();
        for (int i = 0; i < subfiles.length; i++) {
            if (subfiles[i].isFile()) {
                ftpClient.deleteFile(subfiles[i].getName());
            } else {
                if (subfiles[i].isDirectory() && ftpClient.listNames(ftpClient.printWorkingDirectory() + "/" + subfiles[i].getName()).length > 0) {
                    recursiveDeleteDir(ftpClient.printWorkingDirectory() + "/" + subfiles[i].getName(), ftpClient);
                    // The recursive call leaves the working directory inside the child. Changing
                    // back is needed so that printWorkingDirectory builds the child's path from
                    // the right parent.
                    ftpClient.changeWorkingDirectory(pathToDir);
                    ftpClient.removeDirectory(ftpClient.printWorkingDirectory() + "/" + subfiles[i].getName());
                } else if (subfiles[i].isDirectory()) {
                    ftpClient.removeDirectory(ftpClient.printWorkingDirectory() + "/" + subfiles[i].getName());
                }
            }
        }
        ftpClient.removeDirectory(pathToDir);
    }

    @Override
    protected FTPOperation getOperation() {
        return new FTPOperation() {
            @Override
            public boolean executeOperation(FTPClient client) {
                try {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    if (ftpFile.isDirectory) {
                        recursiveDeleteDir(workingDirectory + "/" + ftpFile.name, client);
                    } else {
                        client.deleteFile(workingDirectory + "/" + ftpFile.name);
                    }
                    // Only the reply to the last command is checked, so an earlier failed delete
                    // inside a tree can go unreported.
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

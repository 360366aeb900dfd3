/*
 * Renames an entry inside one remote directory unless the new name is already taken there. The
 * caller sets the directory, the current name and the new name before running the operation from
 * getOperation. data ends false when the target exists as a directory or a file, and true once a
 * rename was issued.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPRenameFileOperation extends FTPClientOperation<Boolean> {
	
	private String workingDirectory;
	
	private String currentName;
	
	private String newName;
	
	public FTPRenameFileOperation(String server, String login, String password) {
		super(server, login, password);
		workingDirectory = "/";
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}
	public void setWorkingDirectory(String currentWorkingDirectory) {
		workingDirectory = currentWorkingDirectory;
	}
	/**
	 * Probes the path by trying to enter it, then changes back so the session's current directory
	 * is left as it was.
	 */
	private boolean dirExists(String path, FTPClient ftpClient) throws Exception {
		String currentDir = ftpClient.printWorkingDirectory();
	    boolean result = ftpClient.changeWorkingDirectory(path);

	    ftpClient.changeWorkingDirectory(currentDir);
	    
	    return result;
	}
	/**
	 * Counts a path as existing when listing it returns at least one entry.
	 */
	public boolean fileExists(String pathName, FTPClient ftpClient)
			throws Exception {
		FTPFile[] files = ftpClient.listFiles(pathName);
		return (files.length>0);
	}
	
	@Override
	protected FTPOperation getOperation() {
		return new FTPOperation() {
			
			@Override
			public boolean executeOperation(FTPClient ftpClient) {
				try {
					ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
					// Both checks are made because listing an empty directory returns no entries,
					// so fileExists alone would report it as absent.
					if (dirExists(workingDirectory + "/" + newName, ftpClient) ||
							fileExists(workingDirectory + "/" + newName, ftpClient)) {
						data = false;
					} else {
						String from = workingDirectory + "/" + currentName;
						String to = workingDirectory + "/" + newName;
						ftpClient.rename(from, to);
						data = true;
					}				
					// The reply code is checked after either branch, including the one where no
					// rename was sent.
					checkReplyCode(ftpClient);
				} catch (Exception e) {Log.e("FTPClient", e.getMessage(), e);
					operationError(e);
					return false;
		        }
				return true;
			}
		};
	}
}

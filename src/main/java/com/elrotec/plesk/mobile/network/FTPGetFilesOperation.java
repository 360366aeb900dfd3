/*
 * Lists one remote FTP directory as FtpFile entries. Callers pick the directory with
 * setTargetDirectory or setWorkingDirectory, and these only compose tempDir. The operation from
 * getOperation then changes to tempDir and stores the path the server reports back into
 * workingDirectory. It lists entries, hidden ones included, and derives read and write flags from
 * each entry's owner and group. It leaves a list with directories before files in data. Both path
 * fields persist between runs, so a later setWorkingDirectory builds on the path the server last
 * reported.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import com.elrotec.plesk.mobile.logic.FtpFile;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPGetFilesOperation extends FTPClientOperation<ArrayList<FtpFile>> {
	
	/**
	 * Holds the path the server reported at the last listing; every entry path is built from it.
	 */
	private String workingDirectory = "/";
	
	private String tempDir = "/";
	
	private final int UNKNOWN_ACCESS = -1;
	
	public FTPGetFilesOperation(String server, String login, String password) {
		super(server, login, password);
	}
	
	/**
	 * Chooses which permission class to test. USER_ACCESS applies when the owner matches login
	 * ignoring case, GROUP_ACCESS when the group is "psacln", and WORLD_ACCESS otherwise.
	 * UNKNOWN_ACCESS is returned when the listing gave neither an owner nor a group.
	 */
	private int getAccessTypeForFile(FTPFile file) {
		String user = file.getUser();
		String group = file.getGroup();
		if (user.isEmpty() && group.isEmpty()) {
			return UNKNOWN_ACCESS;
		}
		if (file.getUser().equalsIgnoreCase(login)) {
			return FTPFile.USER_ACCESS;
		} else {
			if (file.getGroup().equalsIgnoreCase("psacln")) {
				return FTPFile.GROUP_ACCESS;
			} else {
				return FTPFile.WORLD_ACCESS;
			}
		}
	}
	
	/**
	 * Entries with no owner or group information are reported as permitted rather than denied.
	 */
	private boolean getPermissionForFile(int permission, FTPFile file) {
		int accessType = getAccessTypeForFile(file);
		if (accessType != UNKNOWN_ACCESS) {
			return file.hasPermission(accessType, permission);
		}
		return true;
	}

	/**
	 * Appends with no separator added, so the argument supplies its own slashes; on a fresh
	 * instance "home" gives "/home".
	 */
	public void setTargetDirectory(String targetDirectory) {
		workingDirectory += targetDirectory;
		tempDir += targetDirectory;
	}
	
	public String getWorkingDirectory() {
		return workingDirectory;
	}
	
	/**
	 * Builds tempDir from workingDirectory and inserts a slash only when workingDirectory does not
	 * already end in one: "/home" plus "docs" gives "/home/docs", while "/" plus "docs" gives
	 * "/docs". workingDirectory itself stays unchanged until the next listing runs.
	 */
	public void setWorkingDirectory(String currentWorkingDirectory) {
		int length = workingDirectory.length();
		int index = workingDirectory.indexOf("/", length - 1);
		tempDir = workingDirectory;
		if (index == -1) {
			tempDir += "/" + currentWorkingDirectory;
		} else {
			tempDir += currentWorkingDirectory;
		}
	}
	
	/**
	 * Splits the list stably, so directories keep their listing order ahead of files and a
	 * synthesized ".." at index 0 stays first.
	 */
	private ArrayList<FtpFile> sortDirectoryAndFiles(ArrayList<FtpFile> data) {
		ArrayList<FtpFile> dirs = new ArrayList<FtpFile>();
		ArrayList<FtpFile> files = new ArrayList<FtpFile>();
		for (FtpFile obj : data) {
			if (obj.isDirectory) {
				dirs.add(obj);
			} else {
				files.add(obj);
			}
		}
		ArrayList<FtpFile> result = new ArrayList<FtpFile>();
		result.addAll(dirs);
		result.addAll(files);
		return result;
	}
	
	@Override
	protected FTPOperation getOperation() {
		return new FTPOperation() {
			
			@Override
			public boolean executeOperation(FTPClient ftpClient) {
				try {
					// Entry paths are built from the path read back on the next line, not from
					// tempDir.
					ftpClient.changeWorkingDirectory(tempDir);
					
					workingDirectory = ftpClient.printWorkingDirectory();
					
					ArrayList<FtpFile> ftpFiles;
					ftpClient.setListHiddenFiles(true);
					ftpClient.enterLocalPassiveMode();
					FTPFile[] files = ftpClient.listFiles();
					checkReplyCode(ftpClient);
					boolean parentDirAvailable = false;
					ftpFiles = new ArrayList<FtpFile>(files.length);
					for (FTPFile file : files){
						String currentFileName = file.getName();
						// Skips "." always, and skips ".." at the root, where there is no parent.
						if (currentFileName.equalsIgnoreCase(".") ||
								(currentFileName.equalsIgnoreCase("..") && ftpClient.printWorkingDirectory().equals("/"))) {
							continue;
						}
						if (currentFileName.equalsIgnoreCase("..")) {
							parentDirAvailable = true;
						}
						boolean isReadable = FTPGetFilesOperation.this.getPermissionForFile(FTPFile.READ_PERMISSION, file);
						boolean isWritable = FTPGetFilesOperation.this.getPermissionForFile(FTPFile.WRITE_PERMISSION, file);
						FtpFile obj = new FtpFile(currentFileName, file.isDirectory(),
								isReadable, isWritable, 
								workingDirectory + File.separator + currentFileName);
						ftpFiles.add(obj);
						
					}
					// Servers that omit ".." still get a parent entry everywhere except the root,
					// marked as readable and writable.
					if (!parentDirAvailable && !ftpClient.printWorkingDirectory().equals("/")) {
						FtpFile dir = new FtpFile("..", true, true, true,
								workingDirectory + File.separator + "..");
						ftpFiles.add(0, dir);
					}
					
					data = sortDirectoryAndFiles(ftpFiles);
				} catch (Exception e) {Log.e("FTPClient", e.getMessage(), e);
					operationError(e);
					return false;
		        }
				return true;
			}
		};
	}
}

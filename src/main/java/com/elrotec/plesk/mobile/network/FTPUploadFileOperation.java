/*
 * Uploads one local file in binary mode under a chosen name inside a remote directory. The caller
 * sets the file, the remote name and the directory before running the operation. On success data
 * holds the local File, and once the input stream is opened it is closed on every path out.
 */
package com.elrotec.plesk.mobile.network;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUploadFileOperation extends FTPClientOperation<File> {
	
	private String workingDirectory;
	
	private File file;
	
	private String ftpFileName;
	
	public FTPUploadFileOperation(String server, String login,
			String password) {
		super(server, login, password);
		workingDirectory = "/";
	}

	public void setFile(File file, String fileName) {
		this.file = file;
		this.ftpFileName = fileName;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
	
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
				InputStream inputStream = null;
				try {
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
					// The existence check runs only when the remote name equals the local file
					// name; an existing target then fails with error 100 and nothing is sent.
					if (file.getName().equals(ftpFileName) &&
							fileExists(workingDirectory + "/" + ftpFileName, ftpClient)) {
						error = new MyError(100, "File is exists");
						return false;
					}
					inputStream = new FileInputStream(file);
					ftpClient.storeFile(workingDirectory + "/" + ftpFileName, inputStream);
					checkReplyCode(ftpClient);
					data = file;
			    } catch (Exception e) {Log.e("FTPClient", e.getMessage(), e);
					operationError(e);
					return false;
		        } finally {
		        	if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {}
					}
		        }
				return true;
			}
		};
	}
}

/*
 * Callback that runs one step on a connected FTPClient and returns whether it succeeded.
 */
package com.elrotec.plesk.mobile.network;

import org.apache.commons.net.ftp.FTPClient;

public interface FTPOperation {
	public boolean executeOperation(FTPClient ftpClient);
}

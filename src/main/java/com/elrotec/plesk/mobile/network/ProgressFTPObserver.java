/*
 * Two no-argument callbacks, one marking the start of progress and one its end.
 */
package com.elrotec.plesk.mobile.network;

public interface ProgressFTPObserver {
	public void onStartProgress();
	public void onStopProgress();
}

/*
 * Callbacks through which NetworkConnection reports a request. onReceiveHeaders runs on the
 * background thread and may throw MyError to turn the reply into an error; then onRecv with the
 * body or onError follows on the main thread.
 */
package com.elrotec.plesk.mobile.network;

import java.util.List;
import java.util.Map;

public interface NetworkConnectionObserver  {
	
	public void onRecv(String xmlStr);
	public void onReceiveHeaders(int code, String msg, Map<String, List<String>> headerFields) throws MyError;
	public void onError(MyError error) ;
}

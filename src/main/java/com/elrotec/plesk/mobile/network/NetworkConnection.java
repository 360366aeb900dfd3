/*
 * Sends one POST request body on a background thread and hands the response text or a MyError to a
 * NetworkConnectionObserver. send starts the AsyncTask. doInBackground opens the connection, sets
 * headers from the chosen protocol and auth type, writes the body as UTF-8, passes the status and
 * headers to the observer, and then reads the body of a 200 reply. Each failure path stores a
 * MyError in the error field and returns null. onPostExecute, on the main thread, then calls
 * onRecv for a non-null result or onError with that field. Init sets process-wide connection
 * settings once, apart from any single request.
 */
package com.elrotec.plesk.mobile.network;

import android.os.AsyncTask;

import com.elrotec.plesk.mobile.utils.Base64;
import com.elrotec.plesk.mobile.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Being an AsyncTask, each instance can be executed only once, so every request needs a new
 * object.
 */
public class NetworkConnection extends AsyncTask<String, Void, String> {

	private static final String LOG_TAG = NetworkConnection.class.getName();
	private static final String X_SECRET_KEY_HEADER = "X-Secret-Key";
	private static final int BUFFER_SIZE = 1024;
	private static final int CONNECT_TIME_OUT = 20000;
	private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	private static boolean initialised = false;

	private NetworkConnectionObserver observer = null;
	private URL theURL;
	private Protocol protocol;
	private AuthType authType;
	private String login;
	private String credentials;
	/**
	 * Set by the process helpers on the background thread and read in onPostExecute; it stays null
	 * when the task succeeds.
	 */
	private MyError error;

	public NetworkConnection(URL url, Protocol protocol, AuthType authType, String login, String credentials) {
		super();
		theURL = url;
		this.protocol = protocol;
		this.authType = authType;
		this.login = login;
		this.credentials = credentials;
	}

	/**
	 * Constructor for backward compatibility
	 */
	@Deprecated
	public NetworkConnection(URL url, String userName, String password){
		theURL = url;
		login = userName; 
		credentials = password;
		protocol = Protocol.XML;
		authType = AuthType.HTTP_AUTH;
	}

	/**
	 * Installs a default SSL socket factory and hostname verifier for every HttpsURLConnection
	 * opened later in the process. Setup failures are only logged.
	 */
	private static void trustAllHosts(){

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return new java.security.cert.X509Certificate[] {};
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}
				}
		};

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);
		} catch (KeyManagementException e) {
			DLog.e(LOG_TAG, e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(LOG_TAG, e);
		}
	}

	public static void Init() {
		if (initialised)
			return;
		initialised = true;

		// Turns off HTTP connection reuse for the whole process.
		System.setProperty("http.keepAlive", "false");
		
		trustAllHosts();
		
	}

	public void setObserver(NetworkConnectionObserver observer) {
		this.observer = observer;
	}

	/**
	 * From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
	 * several connections run at once. The observer must be set before this call, because the
	 * background thread calls onReceiveHeaders on it without a null check.
	 */
	public void send(String data) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		} else {
			execute(data);
		}
	}

	private void prepareRequest(HttpURLConnection conn, URL url, int contentLength) throws ProtocolException {
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Host", url.getHost());
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setConnectTimeout(CONNECT_TIME_OUT);
		conn.setAllowUserInteraction(false);

		// JSON_MC has no break: it adds the trial header and then falls through to set the JSON
		// content type as well.
		switch (protocol) {
		case JSON_MC:
			conn.addRequestProperty("X-Enable-Trial", "1");
		case JSON:
			conn.setRequestProperty("Content-Type", "text/json");
			conn.setRequestProperty("Accept", "text/json");
			break;
		case SOAP:
		case XML:
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("Accept", "text/xml");
			break;
		default:
			break;

		}

		// BASIC sends credentials exactly as given, while LOGIN_PASSWORD Base64-encodes them here.
		// NO adds no auth header.
		switch (authType) {
		case HTTP_AUTH:
			conn.addRequestProperty("HTTP_AUTH_LOGIN", login);
			conn.addRequestProperty("HTTP_AUTH_PASSWD", credentials);
			break;
		case BASIC:
			conn.addRequestProperty("Authorization", "Basic " + credentials);
			break;
		case X_SECRET_KEY:
			conn.addRequestProperty(X_SECRET_KEY_HEADER, credentials);
			break;
		case LOGIN_PASSWORD:
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeBytes((credentials).getBytes()));
			break;
		default:
			break;
		}

		conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Fixed-length mode means exactly contentLength bytes must then be written to the output
		// stream.
		conn.setFixedLengthStreamingMode(contentLength);

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			conn.setRequestProperty("Connection", "close");

		}
	}

	private void writeStream(OutputStreamWriter out, String data) throws IOException {
		out.write(data);
	}

	private String readChannel(java.nio.channels.ReadableByteChannel channel) throws IOException {

		StringBuilder sb = new StringBuilder();

		// The char buffer is as large as the byte buffer because each UTF-8 byte decodes to at
		// most one char, so a full read always fits.
		ByteBuffer b = ByteBuffer.allocateDirect(BUFFER_SIZE);
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
		CharBuffer cb = CharBuffer.allocate(BUFFER_SIZE);

		while (channel.read(b) != -1) {
			// Returning null on cancel keeps a partial body from being passed on.
			if( isCancelled() ){
				return null;
			}

			b.flip();

			decoder.decode(b, cb, false);
			cb.flip();
			sb.append(cb);
			// The bytes of a character cut off at the end of the read stay for the next read.
			b.compact();
			cb.clear();
		}

		return sb.toString();

	}

	@Override
	protected String doInBackground(String... params) {
		// data first holds the request body and is later replaced by the response body.
		String data = params[0];
		HttpURLConnection conn = null;
		InputStream is = null;
		ReadableByteChannel rbc = null;

		try {
			conn = (HttpURLConnection) theURL.openConnection();
			prepareRequest(conn, theURL, data.getBytes().length);
			conn.connect();
		} catch (IOException e) {
			return processConnectError(e);
		} catch (NullPointerException e){
			return processHttpUrlConnectionBug(e);
		} catch (Exception e){
			return processHttpUrlConnectionBug(e);
		}

		
		try {
			//send data
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			try {
				writeStream(out, data);
				out.flush();
			} finally {
				out.close();
			}

			int code = conn.getResponseCode();
			String msg = conn.getResponseMessage();

			// getResponseCode gives -1 when the reply has no valid HTTP status line.
			if (code == -1) {
				return processHTTPWrongStatusError();
			} else {
				// For a non-200 status, the error stream, if any, is closed unread.
				if (code != 200 && (is = conn.getErrorStream()) != null) {
					is.close();
				}
			}

			// This runs on the background thread. The observer may throw MyError here to reject
			// the reply, which leads to processObserverError before the body is read.
			observer.onReceiveHeaders(code, msg, conn.getHeaderFields());

			switch (code) {
			case 200:
				//receive data
				rbc = Channels.newChannel(is = conn.getInputStream());
				try {
					data = readChannel(rbc);
				} finally {
					rbc.close();
				}
				if (isCancelled()) return null;
				break;
			default:
				// Any status other than 200 becomes HTTP_ERROR with the status code and message;
				// for example, 401 Unauthorized gives code 401 and details "Unauthorized".
				return processHTTPStatusError(code, msg);
			}

		} catch (MyError e){	//Error in onReceiveHeaders
			return processObserverError(e);
		} catch (IOException e) {
			DLog.e(LOG_TAG, e);
			return processIOException(e);
		} finally {
			// The finally block runs on every path once the connection is open, including the
			// early returns, so the connection is always disconnected.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return data;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Without an observer, both the result and the error are dropped.
		if (observer == null) return;

		if (result != null ) {
			observer.onRecv(result);
		} else {
			observer.onError(error);
		}
	}

	/**
	 * AsyncTask calls this in place of onPostExecute after a cancel, so a cancelled request
	 * reaches neither onRecv nor onError.
	 */
	@Override
	protected void onCancelled() {
		//do nothing 
	}
	
	
	private String processConnectError(IOException e){
		error = new MyError(MyError.CONNECT_ERROR, e.getMessage());
		return null;
	}


	private String processHttpUrlConnectionBug(Exception e){
		error = new MyError(MyError.CONNECT_ERROR, e.getMessage());
		return null;
	}
	

	private String processIOException(IOException e){
		error = new MyError(MyError.IO_ERROR, e.getMessage());
		return null;
	}
	
	private String processHTTPWrongStatusError(){
		error = new MyError(MyError.REQUEST_ERROR, "no valid HTTP status code");
		return null;
	}
	
	/**
	 * A null status message is stored as an empty string, so details is never null on this path.
	 */
	private String processHTTPStatusError(int responseCode, String responseMessage){
		error = new MyError(MyError.HTTP_ERROR, responseCode, responseMessage == null ? "" : responseMessage);
		return null;
	}
	
	private String processObserverError(MyError error){
		this.error = error;
		return null;
	}
	public static enum Protocol {
		JSON_MC, JSON, XML, SOAP 
	}

	public static enum AuthType {
		LOGIN_PASSWORD, X_SECRET_KEY, BASIC, HTTP_AUTH, NO 
	}

}

/*
 * Shows a page of one account's panel in a WebView, with back, forward, refresh and
 * save-as-quick-link menu actions and the current address as the action-bar subtitle. With
 * auto-login on, onCreate asks the account's session controller for a session.
 * CreateSessionObserver then stores the session ID as a cookie named after the server OS, probing
 * the server's Server header through CookieNameRetriever when the OS is unknown, and only then
 * loads the site URL. If the session request fails, the observer instead posts the stored login
 * and password to the panel's login page, which is asked to continue to the site URL. Session
 * cookies are cleared when the activity is destroyed.
 */
package com.elrotec.plesk.mobile.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WebActivity extends FragmentActivity {
	public static final String COOKIE_NAME_WINDOWS	= "PLESKSESSID";
	public static final String COOKIE_NAME_LINUX	= "PHPSESSID";

	private WebView webView;
	/**
	 * Page to open, and also the URL that the session cookie is scoped to.
	 */
	private String siteUrl;
	private Account account;
	private ProgressBar loadingProgress;
	/**
	 * Session ID delivered by the session controller; set in onChange before any cookie is written
	 * from it.
	 */
	private String sessionID;
	ActionBar actionBar;

	/**
	 * Stores the cookie for siteUrl with path / and the secure and httponly flags, so the WebView
	 * sends it only over HTTPS and page scripts can't read it.
	 */
	private void setSessionCookie(final String cookieName, final String cookieValue) {
		final String cookieString = cookieName + "=" + cookieValue + "; path=/; secure; httponly";
		CookieManager cm = CookieManager.getInstance();
		cm.setCookie(siteUrl, cookieString);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.web_menu, menu);
		// Both arrows start disabled; onPrepareOptionsMenu later sets their real state from the
		// WebView history.
		menu.findItem(R.id.web_back).setEnabled(false);
		menu.findItem(R.id.web_forward).setEnabled(false);
	    super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Runs again after each invalidateOptionsMenu from doUpdateVisitedHistory; each arrow is
	 * enabled only when the WebView has history in that direction, and disabled icons are dimmed
	 * to alpha 100 of 255.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem wemMenuBack = menu.findItem(R.id.web_back);
		final MenuItem wemMenuForward = menu.findItem(R.id.web_forward);
		if(webView.canGoBack()) {
			wemMenuBack.setEnabled(true);
			wemMenuBack.getIcon().setAlpha(255);
		} else {
			wemMenuBack.setEnabled(false);
			wemMenuBack.getIcon().setAlpha(100);
		}

		if(webView.canGoForward()) {
			wemMenuForward.setEnabled(true);
			wemMenuForward.getIcon().setAlpha(255);
		} else {
			wemMenuForward.setEnabled(false);
			wemMenuForward.getIcon().setAlpha(100);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.web_back:
				webView.goBack();
				FirebaseEvents.logEvent("back", "Android: UI_WebPlesk", "Back", "menu");
				return true;
			case R.id.web_refresh:
				webView.reload();
				FirebaseEvents.logEvent("Refresh domains", "Android: UI_WebPlesk", "refresh_domains");
				return true;
			case R.id.web_forward:
				webView.goForward();
				FirebaseEvents.logEvent("Forward", "Android: UI_WebPlesk", "forward");
				return true;
			case R.id.web_new_link:
				final String url = webView.getUrl();
				if(account != null && url != null) {
					try {
						final URL linkUrl = new URL(url);
						final URL baseUrl = new URL(account.getBaseURL());
						boolean isDirect = linkUrl.getProtocol().equals(baseUrl.getProtocol()) && linkUrl.getHost().equals(baseUrl.getHost()) && linkUrl.getPort() == baseUrl.getPort();
						AddLinkDialogFragment.newInstance(account, url, getLinkName(webView.getTitle()), isDirect, 0).show(getSupportFragmentManager(), null);
					} catch (MalformedURLException e) {
						DLog.e(this, e);
					}
 				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private String getLinkName(String pageTitle) {
		// Keeps only the text before the first " - ", e.g. "Domains - Panel" becomes "Domains".
		final int idx = pageTitle.indexOf(" - ");
		if(idx != -1) {
			pageTitle = pageTitle.substring(0, idx);
		}
		return pageTitle;
	}

	private String getAddressString(String url) {
		final String baseUrl = account.getBaseURL();
		final int ix = url.indexOf(baseUrl);
		if(ix != -1) {
			url = url.substring(baseUrl.length());
		}
		return url;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			DLog.d(this, "onPageStarted: %s", url);
			actionBar.setSubtitle(WebActivity.this.getAddressString(url));
			loadingProgress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			// Rebuilds the menu so onPrepareOptionsMenu re-reads canGoBack and canGoForward after
			// each navigation.
			invalidateOptionsMenu();
		}

		/**
		 * Any certificate error cancels the load and closes the activity instead of showing the
		 * page.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			DLog.d(this, "onReceivedSslError: %s", error.getUrl());
			handler.cancel();
			finish();
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * newProgress runs from 0 to 100 and drives the bar that onPageStarted shows and
		 * onPageFinished hides.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			loadingProgress.setProgress(newProgress);
		}
	}

	/**
	 * Walks back through WebView history first; only when no history is left does back leave the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			FirebaseEvents.logEvent("back", "Android: UI_WebPlesk", "Back", "back button");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * JavaScript and DOM storage are switched on for the panel pages; the navigation and progress
	 * callbacks above are attached before any URL is loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_fragment);

		// A missing accountId falls back to -1; with no matching account the activity closes
		// before the WebView is set up.
		long accountId = getIntent().getExtras().getLong("accountId", -1);
    	account = App.getInstance().getAccountById(accountId);
    	if(account == null) {
    		DLog.e(this, "No account with id %s", accountId);
    		finish();
    		return;
    	}

		siteUrl = getIntent().getExtras().getString("siteURL");
		// Auto-login is the default when useCookie is absent.
		boolean autoLogin = getIntent().getExtras().getBoolean("useCookie", true);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(account.getHostname());

		webView = (WebView) findViewById(R.id.web_view);
		loadingProgress = (ProgressBar)findViewById(R.id.web_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());

		// With auto-login, the page loads only after the session observer has set the cookie or
		// posted the login form; otherwise the site opens directly.
		if(autoLogin) {
			account.sessionController.setDataObserver(new CreateSessionObserver());
			account.sessionController.request();
		} else {
			webView.loadUrl(siteUrl);
		}
	}

	@Override
	public void onDestroy() {
		// Clears session cookies, which include the expiry-less session cookie set here, so it
		// does not outlive this activity.
		CookieManager.getInstance().removeSessionCookie();
		super.onDestroy();
	}

	private class CookieNameRetriever extends AsyncTask<String, Void, String> {
		/**
		 * Sends a HEAD request to the site, which getHeaderField triggers. A Server header
		 * containing Microsoft-IIS picks PLESKSESSID, and anything else, including no header,
		 * picks PHPSESSID; a network error returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			final String cookieName;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) (new URL(params[0]).openConnection());
				connection.setRequestMethod("HEAD");
				connection.setRequestProperty("Connection", "close");
				final String serverHeader = connection.getHeaderField("Server");
				if(serverHeader != null && serverHeader.contains("Microsoft-IIS")) {
					cookieName = COOKIE_NAME_WINDOWS;
				} else {
					cookieName = COOKIE_NAME_LINUX;
				}
				return cookieName;
			} catch (IOException e) {
				DLog.e(this, e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; without a cookie name the page still loads, only without the
		 * session cookie.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				setSessionCookie(result, sessionID);
			}
			webView.loadUrl(siteUrl);
		}
	}

	private class CreateSessionObserver implements RequestController.DataObserver<String> {
		/**
		 * A known OS picks the cookie name at once and loads the page; an unknown OS hands both
		 * steps to CookieNameRetriever, which runs on a background thread.
		 */
		@Override
		public boolean onChange(RequestController<String> controller) {
			sessionID = controller.getData();
			final ServerInfo.OSType osType = account.getPleskOS();
			if(osType != null) {
				final String cookieName = (osType == ServerInfo.OSType.WINDOWS) ? COOKIE_NAME_WINDOWS : COOKIE_NAME_LINUX;
				setSessionCookie(cookieName, sessionID);
				webView.loadUrl(siteUrl);
			} else {
				new CookieNameRetriever().execute(siteUrl);
			}

			return false;
		}

		/**
		 * Falls back to form login: posts the URL-encoded login, password and site URL (as
		 * requested_url) to login_up.php3 under the base URL.
		 */
		@Override
		public boolean onFail(RequestController<String> controller) {
			webView.postUrl(account.getBaseURL() + "/login_up.php3", String.format("login_name=%s&passwd=%s&requested_url=%s",
					URLEncoder.encode(account.login), URLEncoder.encode(account.password), URLEncoder.encode(siteUrl)).getBytes());
			return false;
		}
	};

}

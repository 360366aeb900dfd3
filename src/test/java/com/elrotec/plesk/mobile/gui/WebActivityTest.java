/*
 * Covers WebActivity, which shows panel pages for an account in a WebView. With a session it sets
 * a PHPSESSID cookie and loads the page; without one it posts the login form instead. It also
 * handles history navigation, certificate errors and adding quick links. Pages are opened either
 * from the domain list's rows or from an intent carrying accountId and siteURL. fetch and a direct
 * POST then confirm against the panel that the cookie or form really signs in. PostingWebView
 * records postUrl calls so the posted form can be inspected.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.domain.DomainsTest;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.QuickLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest
{
    /**
     * Panel base the page URLs are built from; SITE is one overview page under it.
     */
    private static final String PANEL = "https://127.0.0.1:8443";
    private static final String SITE = PANEL + "/smb/web/overview/id/d:11";

    @Before
    public void standIn()
    {
        TestSupport.standIn();
    }

    private static WebView web(WebActivity activity)
    {
        return activity.findViewById(R.id.web_view);
    }

    private static String fetch(String url, String cookie) throws Exception
    {
        // The cookie header is set by hand so the request carries the WebView's session. The whole
        // body is decoded as UTF-8.
        URLConnection c = new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void managePanelSignsInThroughASessionCookieWithBackAndForward() throws Exception
    {
        MainActivity main = DomainsTest.mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        // Group 1, child 1 of the client's domain list is the row that starts WebActivity for
        // SITE.
        DomainsTest.clickRow(DomainsTest.list(main), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only create() runs here, so the load callbacks triggered next fire before start and
        // resume.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).create();
        WebActivity activity = controller.get();
        WebView webView = web(activity);
        // before the session reply loads the page
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        // The cookie is read only after this wait, once the page URL has been loaded.
        TestSupport.waitFor("the page", () -> SITE.equals(shadowOf(webView).getLastLoadedUrl()));

        assertEquals(TestSupport.HOST, activity.getActionBar().getTitle().toString());
        String cookie = CookieManager.getInstance().getCookie(SITE);
        assertTrue(cookie, cookie.startsWith("PHPSESSID="));
        // The session id after the prefix must appear in the panel's state, so the cookie belongs
        // to a session the panel created.
        assertTrue(StandIn.state().contains(cookie.substring("PHPSESSID=".length())));
        // the panel shows that page to the session
        String page = fetch(SITE, cookie);
        assertTrue(page, page.contains("Logged in as john") && page.contains("/smb/web/overview/id/d:11"));
        TestSupport.waitFor("the page start", () -> activity.getActionBar().getSubtitle() != null);
        assertEquals("/smb/web/overview/id/d:11", activity.getActionBar().getSubtitle().toString());

        // two pages visited: back and forward from the menu, then the Back key
        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory(PANEL + "/smb/file-manager/list");
        // The pushed entries leave the second page current, so back is enabled and forward is not.
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Enabled states are recomputed only in onPrepareOptionsMenu, so it is called again before
        // each set of checks.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.web_back).isEnabled());
        assertFalse(menu.findItem(R.id.web_forward).isEnabled());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.web_back));
        assertEquals(SITE, webView.getUrl());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.web_forward).isEnabled());
        assertFalse(menu.findItem(R.id.web_back).isEnabled());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.web_forward));
        assertEquals(PANEL + "/smb/file-manager/list", webView.getUrl());
        // With history left, Back goes to the previous page and keeps the screen open. With none
        // left, the second press finishes the activity.
        activity.onBackPressed();
        assertEquals(SITE, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // leaving drops the session cookie
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(SITE));
    }

    @Test
    public void adminPanelUsesTheServersSystemForTheCookieName()
    {
        MainActivity main = DomainsTest.mainScreen(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);
        Account account = main.getSelectedAccount();
        // The activity is opened only after the account reports its server system. The cookie must
        // then still start with PHPSESSID=.
        TestSupport.waitFor("the server's system", () -> account.getPleskOS() != null);
        // Only the accountId and siteURL extras are given; no domain row is involved.
        Intent intent = new Intent().putExtra("accountId", account.id).putExtra("siteURL", PANEL + "/admin/home");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TestSupport.waitFor("the page", () -> (PANEL + "/admin/home").equals(shadowOf(web(activity)).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(PANEL + "/admin/home").startsWith("PHPSESSID="));
    }

    /** Records what the WebView is asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView
    {
        /**
         * Static fields, so the test reads them without a shadow instance. They outlive each
         * activity, which is why url is cleared before use.
         */
        static String url;
        static byte[] body;

        @Implementation
        protected void postUrl(String postUrl, byte[] postData)
        {
            url = postUrl;
            body = postData;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void withoutASessionThePanelLoginFormIsPostedWithThePasswordInNoUrl() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account is added with a wrong password, so no panel session can be obtained for it.
        Account account = TestSupport.addAccount(TestSupport.CLIENT, "wrong");
        Intent intent = new Intent().putExtra("accountId", account.id).putExtra("siteURL", SITE);
        // Cleared before building, so the wait sees only this activity's post.
        PostingWebView.url = null;
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TestSupport.waitFor("the login form", () -> PostingWebView.url != null);
        assertEquals(PANEL + "/login_up.php3", PostingWebView.url);
        String form = new String(PostingWebView.body, StandardCharsets.UTF_8);
        // The password travels only in the posted body. requested_url is SITE URL-encoded, and the
        // post goes to the plain login page.
        assertEquals("login_name=john&passwd=wrong&requested_url=" + URLEncoder.encode(SITE, "UTF-8"), form);
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(SITE));
        // the panel signs in with that form and the right password
        HttpURLConnection post = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
        post.setDoOutput(true);
        // Swapping just "wrong" for the right password shows the rest of the recorded form is
        // enough for the panel to sign in.
        post.getOutputStream().write(form.replace("wrong", TestSupport.CLIENT_PASSWORD).getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Logged in as john"));

        // a certificate the WebView does not trust closes the screen
        shadowOf(web(activity)).getWebViewClient().onReceivedSslError(web(activity), new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(TestSupport.HOST, "self", (Date) null, null), SITE));
        // A bare SslErrorHandler is passed. Finishing the activity is the only reaction checked.
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog addLink(WebActivity activity)
    {
        // The previous latest dialog is remembered, so the wait can tell when the menu's dialog
        // has appeared.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.web_new_link));
        TestSupport.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addLinkFromThePanelStoresItForTheDomainList()
    {
        MainActivity main = DomainsTest.mainScreen(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        Account account = main.getSelectedAccount();
        Intent intent = new Intent().putExtra("accountId", account.id).putExtra("siteURL", PANEL + "/smb/email-address/list");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebActivity activity = controller.get();
        TestSupport.waitFor("the page", () -> shadowOf(web(activity)).getLastLoadedUrl() != null);

        // an empty name is refused and the dialog stays
        AlertDialog dialog = addLink(activity);
        TextView name = dialog.findViewById(R.id.linkNameEdit);
        // The name field starts filled with the current page's URL.
        assertEquals(PANEL + "/smb/email-address/list", name.getText().toString());
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A refused name stores nothing in the account's quick links.
        assertTrue(account.quickLinks.isEmpty());
        name.setText("Mail");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the dialog to close", () -> !dialog.isShowing());

        // a page of another site is added as a link that opens without the panel session, the
        // screen rotated before the dialog is confirmed
        web(activity).loadUrl("http://example.test/");
        AlertDialog shown = addLink(activity);
        ((TextView) shown.findViewById(R.id.linkNameEdit)).setText("Site");
        android.widget.GridView grid = shown.findViewById(R.id.gridview);
        // Item 5 of the icon grid is picked, which is stored as icon 5 below.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        // recreate rebuilds the dialog; the new one must keep the typed name and still save the
        // link when confirmed.
        controller.recreate();
        TestSupport.waitFor("the dialog again", () -> ShadowDialog.getLatestDialog() != shown);
        AlertDialog other = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Site", ((TextView) other.findViewById(R.id.linkNameEdit)).getText().toString());
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the dialog to close", () -> !other.isShowing());

        List<String> stored = new ArrayList<>();
        for (QuickLink l : Database.getInstance().getQuickLinkList(account.id))
        {
            stored.add(l.name + " " + l.hostname + " " + l.useCookie + " " + l.icon);
        }
        // Sorting gives a fixed order, so the comparison does not depend on the database's order.
        stored.sort(null);
        // Each entry is name, host, useCookie and icon. The panel page keeps the session cookie
        // with icon 0; the other site has no cookie and icon 5.
        assertEquals(Arrays.asList("Mail " + PANEL + "/smb/email-address/list true 0", "Site http://example.test/ false 5"), stored);
        assertEquals(2, account.quickLinks.size());
        // Waits until the client's domain list shows 4 groups after both links are stored.
        TestSupport.waitFor("the list", () -> DomainsTest.list(main).getExpandableListAdapter().getGroupCount() == 4);
    }
}

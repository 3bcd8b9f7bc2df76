/*
 * Robolectric tests for Site, the WebView activity Main opens: page loading and progress, saving
 * to recent links, advert blocking, request logs, media detection with share or cast, new-window
 * prompts, the long-press and options menus, and back handling. Each test starts Site from the
 * intent Main.openLink produces, then drives the WebView's clients directly through Robolectric's
 * shadow, since no real page loads. A local HttpServer, started before each test and stopped after
 * it, answers the HEAD checks made for media links. findMedia waits for such a check by sleeping
 * and idling the main looper until its progress dialog closes.
 */
package com.evnelin.websitecast;

import static com.evnelin.websitecast.MainTest.dialog;
import static com.evnelin.websitecast.MainTest.idle;
import static com.evnelin.websitecast.MainTest.message;
import static com.evnelin.websitecast.MainTest.press;
import static com.evnelin.websitecast.MainTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    /**
     * Page URL Site is opened with. Robolectric's WebView only records loaded URLs, so nothing is
     * fetched from it.
     */
    private static final String PAGE = "http://example.org/page";
    private HttpServer server;
    /**
     * Base URL of the local server, including the port it was given; set in startServer.
     */
    private String media;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Content type is chosen by suffix: .mp4 gives video/mp4, .mp3 the generic
            // octet-stream type, and anything else, including page.mp4.html, gives text/html.
            String type = path.endsWith(".mp4") ? "video/mp4"
                    : path.endsWith(".mp3") ? "application/octet-stream" : "text/html";
            // The Content-Type header is only set for HEAD requests.
            if ("HEAD".equals(exchange.getRequestMethod())) exchange.getResponseHeaders().set("Content-Type", type);
            // Length -1 sends a 200 with no body, so only the headers carry information.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        media = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with delay 0 closes the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    /** Starts Site as Main does: Main.openLink, then the started intent. */
    private static ActivityController<Site> start(String url) {
        Main main = MainTest.accepted();
        // Going through Main.openLink means Site receives exactly the extras Main sends, including
        // the url extra.
        Main.openLink(main, url);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() runs create, start and resume, and idle then runs work Site posted while
        // starting.
        ActivityController<Site> controller = Robolectric.buildActivity(Site.class, intent).setup();
        idle();
        return controller;
    }

    private static Site open(String url) {
        return start(url).get();
    }

    private static WebView webView(Site site) {
        return site.findViewById(R.id.webView);
    }

    private static WebViewClient client(Site site) {
        return shadowOf(webView(site)).getWebViewClient();
    }

    private static WebChromeClient chrome(Site site) {
        return shadowOf(webView(site)).getWebChromeClient();
    }

    private static WebResourceResponse intercept(Site site, String url) {
        // A minimal request: a GET for a non-main-frame resource with no headers, gesture or
        // redirect.
        WebResourceResponse response = client(site).shouldInterceptRequest(webView(site), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Idling lets any UI work Site posts from the interception, such as log updates or
        // dialogs, run before the caller asserts.
        idle();
        return response;
    }

    private static String lastLoaded(Site site) {
        return shadowOf(webView(site)).getLastLoadedUrl();
    }

    private static String logs(Site site) {
        return ((TextView) site.findViewById(R.id.logs)).getText().toString();
    }

    private static void assertEmpty(WebResourceResponse response) throws Exception {
        assertNotNull(response);
        // A first read of -1 means the response stream is empty, which is how blocked and diverted
        // requests are answered.
        assertEquals(-1, response.getData().read());
    }

    /** Intercepts a media-looking url, waits for its HEAD request and gives what is offered. */
    private static AlertDialog findMedia(Site site, String url) throws Exception {
        // Counting the shown dialogs first lets the progress dialog, and any dialog after it, be
        // found by index.
        int shown = ShadowDialog.getShownDialogs().size();
        assertEmpty(intercept(site, url));
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        // Polls for up to 500 × 10 ms, about five seconds, idling the main looper each time so a
        // result posted to it can close the progress dialog.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(progress.isShowing());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // No dialog after the progress one means nothing was offered, which is reported as null.
        return dialogs.size() > shown + 1 ? (AlertDialog) dialogs.get(shown + 1) : null;
    }

    private static Intent chosen(Site site) {
        Intent chooser = shadowOf(site).getNextStartedActivity();
        // Site wraps its share and view intents in a chooser, and the inner intent is carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void loadsLinkShowsProgressAndKeepsPageWhenRecreated() {
        ActivityController<Site> controller = start(PAGE);
        Site site = controller.get();
        assertEquals(PAGE, lastLoaded(site));
        // At 40%, Site puts the percentage before the WebView's URL in the title and after it in
        // the loading text.
        chrome(site).onProgressChanged(webView(site), 40);
        String url = webView(site).getUrl();
        assertEquals("40% " + url, site.getTitle().toString());
        assertEquals(url + "\nLoading... 40%", ((TextView) site.findViewById(R.id.loading)).getText().toString());

        // Two history entries make PAGE/next the current page. After recreate that is the URL
        // loaded, not the original link.
        shadowOf(webView(site)).pushEntryToHistory(PAGE);
        shadowOf(webView(site)).pushEntryToHistory(PAGE + "/next");
        site = controller.recreate().get();
        assertEquals(PAGE + "/next", lastLoaded(site));
    }

    @Test
    public void missingOrEmptyLinkClosesSite() {
        // First no intent extra at all, then an empty url extra: each case toasts and finishes the
        // activity.
        Site site = Robolectric.buildActivity(Site.class).setup().get();
        assertTrue(ShadowToast.showedToast("Empty link!"));
        assertTrue(site.isFinishing());

        site = Robolectric.buildActivity(Site.class, new Intent().putExtra("url", "")).setup().get();
        assertTrue(ShadowToast.showedToast("Empty Link!"));
        assertTrue(site.isFinishing());
    }

    @Test
    public void firstFinishedPageIsSavedToRecentOnce() {
        Site site = open(PAGE);
        // Two page-finished calls save only one row, holding the WebView's title and the finished
        // URL.
        client(site).onPageFinished(webView(site), PAGE);
        client(site).onPageFinished(webView(site), PAGE);
        List<Main.Recent> rows = MainTest.db().getRecent(null, null, null, null);
        assertEquals(1, rows.size());
        assertEquals(PAGE, rows.get(0).getUrl());
        assertEquals(webView(site).getTitle(), rows.get(0).getTitle());
    }

    @Test
    public void advertsGetEmptyResponseAndOtherRequestsPassAndAreLogged() throws Exception {
        Site site = open(PAGE);
        // Both the bare advert host and a deeper subdomain get an empty response, and neither
        // reaches the log.
        assertEmpty(intercept(site, "http://ad.doubleclick.net/x"));
        assertEmpty(intercept(site, "http://a.b.doubleclick.net/x"));
        assertEquals("", logs(site));
        // Null from shouldInterceptRequest leaves the request to the WebView, and the request
        // still becomes the last logged one.
        assertNull(intercept(site, "http://example.org/style.css"));
        assertEquals("Last Request: http://example.org/style.css", logs(site));
    }

    @Test
    public void mediaIsOfferedForShareOrCast() throws Exception {
        Site site = open(PAGE);
        // For .mp4 the server reports video/mp4, which appears in the dialog title. The neutral
        // button shares the URL as plain text.
        AlertDialog found = findMedia(site, media + "/clip.mp4");
        assertEquals("Cast Content video/mp4", title(found));
        press(found, DialogInterface.BUTTON_NEUTRAL);
        Intent share = chosen(site);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(media + "/clip.mp4", share.getStringExtra(Intent.EXTRA_TEXT));

        found = findMedia(site, media + "/song.mp3");
        assertEquals("Cast Content application/octet-stream", title(found));
        press(found, DialogInterface.BUTTON_POSITIVE);
        Intent view = chosen(site);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(media + "/song.mp3"), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void otherContentTypesAndFailedChecksOfferNothing() throws Exception {
        Site site = open(PAGE);
        // The interception still shows its progress dialog for page.mp4.html, but the server
        // answers text/html, so no offer follows.
        assertNull(findMedia(site, media + "/page.mp4.html"));

        // Binding port 0 and then closing the socket yields a loopback port nothing listens on, so
        // the check cannot connect and offers nothing.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertNull(findMedia(site, "http://127.0.0.1:" + closed + "/clip.mp4"));
    }

    @Test
    public void playerPagesLoadAsTopPage() throws Exception {
        Site site = open(PAGE);
        String player = "http://player.example/get_video.php?token=1";
        // A get_video.php URL gets an empty response as a subresource and is loaded as the top
        // page instead.
        assertEmpty(intercept(site, player));
        assertEquals(player, lastLoaded(site));
    }

    @Test
    public void newWindowLinkAsksBeforeOpening() {
        Site site = open(PAGE);
        WebView webView = webView(site);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://popup.example/"));
        // onCreateWindow returns false, so no window is created. Site instead asks about the URL
        // taken from the hit test result.
        assertFalse(chrome(site).onCreateWindow(webView, false, true, null));
        idle();
        AlertDialog ask = dialog();
        assertEquals("Open Link?", title(ask));
        assertEquals("http://popup.example/", message(ask));
        // A second request while the prompt is showing reuses that dialog rather than stacking
        // another one.
        chrome(site).onCreateWindow(webView, false, true, null);
        idle();
        assertSame(ask, dialog());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://popup.example/", lastLoaded(site));

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://blocked.example/"));
        chrome(site).onCreateWindow(webView, false, true, null);
        idle();
        // Declining leaves the last loaded URL at the popup accepted earlier.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://popup.example/", lastLoaded(site));
    }

    @Test
    public void logsShowLastRequestAndAllRequestsNewestFirst() {
        Site site = open(PAGE);
        intercept(site, "http://example.org/one.css");
        intercept(site, "http://example.org/two.js");
        assertEquals("Last Request: http://example.org/two.js", logs(site));
        // Tapping the log line opens a dialog listing every request newest first, each ending in
        // ": url" and separated by a blank line. (?s) lets .* span those line breaks.
        site.findViewById(R.id.logs).performClick();
        idle();
        ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        String all = ((TextView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(all, all.matches("(?s).*: http://example.org/two.js\n\n.*: http://example.org/one.css"));
    }
    /** Long-presses the WebView on a hit of the given type, then picks a context menu item. */
    private static android.app.AlertDialog longPress(Site site, int type, int item) {
        WebView webView = webView(site);
        // Every hit type reports the same URL, so the assertions below tell the menu items apart
        // only by their effect.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, "http://link.example/"));
        int shown = ShadowDialog.getShownDialogs().size();
        // The context menu is cast to the framework AlertDialog. If no new dialog is recorded,
        // there is no menu for this hit type.
        webView.showContextMenu();
        idle();
        if (ShadowDialog.getShownDialogs().size() == shown) return null;
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        idle();
        return menu;
    }

    @Test
    public void longPressOnLinkOrImageOffersOpenCopyAndShare() {
        Site site = open(PAGE);
        // Item 0 opens the link in a new Site with the URL as the menu title, item 1 copies it
        // with a toast, and item 2 shares it. Anchor, image and image-anchor hits all get the
        // menu.
        android.app.AlertDialog menu = longPress(site, WebView.HitTestResult.SRC_ANCHOR_TYPE, 0);
        assertEquals("http://link.example/", shadowOf(menu).getTitle().toString());
        assertEquals("http://link.example/", MainTest.startedUrl(site));

        longPress(site, WebView.HitTestResult.IMAGE_TYPE, 1);
        ClipboardManager clipboard = (ClipboardManager) site.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());

        longPress(site, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, 2);
        Intent share = chosen(site);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://link.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        // An edit-text hit gets no menu, so the helper returns null.
        assertNull(longPress(site, WebView.HitTestResult.EDIT_TEXT_TYPE, 0));
    }

    @Test
    public void optionsMenuCancelsReloadsSavesAndShowsAbout() {
        Site site = open(PAGE);
        WebView webView = webView(site);
        // Cancel shows a toast and clears the isLoading flag.
        shadowOf(site).clickMenuItem(R.id.menu_cancel);
        assertEquals("Cancelled loading!", ShadowToast.getTextOfLatestToast());
        assertFalse(site.isLoading);

        shadowOf(site).clickMenuItem(R.id.menu_reload);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Save writes the WebView's current title and URL as a recent row.
        shadowOf(site).clickMenuItem(R.id.menu_save);
        Main.Recent saved = MainTest.db().getRecent(null, null, null, null).get(0);
        assertEquals(webView.getTitle(), saved.getTitle());
        assertEquals(webView.getUrl(), saved.getUrl());

        shadowOf(site).clickMenuItem(R.id.menu_about);
        idle();
        assertEquals(Main.ABOUT, message(dialog()));
    }

    @Test
    public void backGoesBackInHistoryElseClosesOnSecondPressWithinTwoSeconds() {
        Site site = open(PAGE);
        WebView webView = webView(site);
        // The WebView is given history and then focus before the first press, and that press goes
        // back in history instead of closing.
        shadowOf(webView).setCanGoBack(true);
        // Robolectric's WebView provider refuses focus; this gives it as a touch gives it on Android.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        assertTrue(webView.isFocused());
        site.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(site.isFinishing());

        // Without history, the first press only toasts and starts a two-second window.
        shadowOf(webView).setCanGoBack(false);
        site.onBackPressed();
        assertEquals("Hit back again to close this tab", ShadowToast.getTextOfLatestToast());
        // 2001 ms is just past that window, so the next press counts as a new first press, and the
        // press right after it closes Site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        site.onBackPressed();
        assertFalse(site.isFinishing());
        site.onBackPressed();
        assertTrue(site.isFinishing());
    }

    @Test
    public void advertHostsMatchOnlyWholeHostNames() {
        AdsFilter filter = new AdsFilter();
        // Matching is on whole host names: doubleclick.net itself matches, while a host that only
        // ends with the same letters does not.
        assertTrue(filter.isAdvert("https://doubleclick.net/x"));
        assertFalse(filter.isAdvert("http://notdoubleclick.net/x"));
    }
}

/*
 * Hosts a WebView that opens the URL passed in the "url" extra, blocks advert requests through
 * AdsFilter and checks every intercepted request for media. Requests to known player paths are
 * reloaded as the top page. URLs that look like media files start a background HEAD request, and
 * its content type decides whether to offer casting, sharing or nothing. The isFound flag is
 * shared by the new-window prompt, the interceptor and the dialogs: while it is set, intercepted
 * requests get empty responses and no further prompt opens. Work started on the WebView's request
 * thread is posted to the UI thread before it touches views or settings.
 */
package com.evnelin.websitecast;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site extends AppCompatActivity {
    /**
     * Static, set true in onStart and false in onStop, so a CheckURLContentType created while the
     * activity is hidden shows no dialog and skips its HEAD request.
     */
    public static boolean siteShowing = false;
    WebView webView;
    TextView loading, logs;
    private Bundle webViewBundle;
    /**
     * isFound is true while a prompt is pending; skipURL lets the next intercepted request bypass
     * logging and media checks once; backExit marks the first of the two back presses needed to
     * close.
     */
    boolean isLoading, firstLoad, isFound, savedLink, skipURL, backExit;
    String link;
    Context context;
    DBHelper dbHelper;
    /**
     * Timestamped request URLs appended by logURL on the UI thread and shown through Main.showLogs
     * when the logs view is tapped.
     */
    List<String> logsList;
    AdsFilter adsFilter;
    Toast backExitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_site);
        context = this;
        webViewBundle = savedInstanceState == null ? null : savedInstanceState.getBundle("webViewBundle");
        isLoading = true;
        firstLoad = true;
        isFound = false;
        savedLink = false;
        skipURL = false;
        backExit = false;
        logsList = new ArrayList<>();
        dbHelper = new DBHelper(context);
        adsFilter = new AdsFilter();
        backExitToast = Toast.makeText(context, "Hit back again to close this tab", Toast.LENGTH_SHORT);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Toast.makeText(context, "Empty link!", Toast.LENGTH_SHORT).show();
            finish();
        }
        // When extras is null, link becomes "" so this line does not dereference null extras;
        // finish() above only schedules the close, so execution continues here.
        link = extras != null ? extras.getString("url") : "";

        if (link == null || link.length() < 1) {
            Toast.makeText(context, "Empty Link!", Toast.LENGTH_SHORT).show();
            finish();
        }

        webView = findViewById(R.id.webView);
        loading = findViewById(R.id.loading);
        logs = findViewById(R.id.logs);
        logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main.showLogs(context, logsList);
            }
        });
        webView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);

        enableJs();
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Multiple-window support makes the WebView call onCreateWindow for links that ask for a
        // new window, which the chrome client below handles.
        webView.getSettings().setSupportMultipleWindows(true);
        // 5 * 1024 * 1024 * 4 is 20,971,520 bytes, a 20 MiB app cache limit kept under the
        // activity's cache directory.
        webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024 * 4);
        webView.getSettings().setAppCachePath(getCacheDir().getPath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        registerForContextMenu(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // ask before opening a link that requests a new window
                final WebView.HitTestResult result = view.getHitTestResult();
                // The hit test gives the URL under the last touch; an empty result skips the
                // prompt, and isFound blocks a second prompt until Open or Block clears it.
                // Returning false creates no new window, so Open loads the URL in this same
                // WebView.
                final String url = result.getExtra();
                if (!(url == null || url.trim().length() < 1)) {
                    if (!isFound) {
                        isFound = true;

                        Main.Listener onAccept = new Main.Listener() {
                            @Override
                            public void call(Object... msg) {
                                isFound = false;
                                innerLoad(url);
                            }
                        };

                        Main.Listener onCancel = new Main.Listener() {
                            @Override
                            public void call(Object... msg) {
                                isFound = false;
                            }
                        };

                        Main.msg(context, "Open Link?", url, true, "Open", "Block", onAccept, onCancel);
                    }
                }
                return false;
            }

            public void onProgressChanged(WebView view, int progress) {
                String url = view.getUrl();
                String text = url + "\nLoading... " + progress + "%";
                loading.setText(text);
                if (progress < 100) setTitle(progress + "% " + url);
                else setTitle(webView.getTitle());
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                String webViewTitle = webView.getTitle();
                // Saves the page title with the launch link to recent only while firstLoad is set
                // and no player redirect is pending in skipURL.
                if (firstLoad && skipURL == false) {
                    dbHelper.saveRecent(0, webViewTitle, link);
                    firstLoad = false;
                }
                setTitle(webViewTitle);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                setTitle(url);
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // While a prompt is open, or when the URL is an advert, the URL is not loaded;
                // returning true keeps the WebView from loading it itself, so a link loads once.
                if (!isFound) {
                    if (adsFilter.isAdvert(url)) {
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Called for every resource the page requests on a WebView worker thread rather
                // than the UI thread, which is why interceptRequest posts all view work.
                return interceptRequest(url);
            }
        });

        Toast.makeText(context, link, Toast.LENGTH_SHORT).show();
        if (webViewBundle == null) webView.loadUrl(link);
        else webView.restoreState(webViewBundle);
    }

    /**
     * Returns null to let a request through, or an AdsFilter empty response to suppress it.
     * Adverts are always suppressed, player and media-looking URLs are suppressed and handed off,
     * and everything else is logged and passed through. While isFound is set, every request is
     * suppressed.
     */
    private WebResourceResponse interceptRequest(final String url) {
        WebResourceResponse response = null;
        if (!isFound) {
            if (adsFilter.isAdvert(url) || isFound) {
                response = adsFilter.emptyResponse();
            } else {
                // After a player redirect, skipURL lets the very next request through without
                // logging or checks and then clears itself, so the redirected load is not
                // intercepted again.
                if (skipURL) {
                    skipURL = false;
                } else {
                    logURL(url);
                    // Player URLs are reloaded as the top-level page through innerLoad instead of
                    // being fetched in place.
                    if (url.toLowerCase().contains("get_video.php?token")
                            || url.toLowerCase().contains("youtube.googleapis.com/embed")) {
                        skipURL = true;
                        innerLoad(url);
                        response = adsFilter.emptyResponse();
                    } else {
                        String regex = "/videoplayback|\\.mp4[^a-z]?|\\.flv[^a-z]?|\\.aac[^a-z]?|\\.mp3[^a-z]?" +
                                "|\\.wav[^a-z]?|\\.avi[^a-z]?|\\.mkv[^a-z]?|\\.flv[^a-z]?|\\.mov[^a-z]?|\\.vob[^a-z]?/";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {
                            final Main.Listener onCheckContentType = new Main.Listener() {
                                @Override
                                public void call(Object... msg) {
                                    // Turns JavaScript back on when the posted runnable below may
                                    // have turned it off for mp3 links.
                                    if (link.contains("mp3")) enableJs();
                                    webView.refreshDrawableState();
                                    // msg[0] is the content type from the HEAD request, or null
                                    // when the request failed or the activity was hidden; in that
                                    // case nothing is offered.
                                    if (msg[0] != null) {
                                        final String contentType = msg[0].toString().trim();
                                        if (contentType.toLowerCase().contains("video")
                                                || contentType.toLowerCase().contains("audio")
                                                || contentType.toLowerCase().contains("stream")) {

                                            // Set before the dialog opens, so intercepted requests
                                            // stay blocked until one of the three buttons clears
                                            // it.
                                            isFound = true;

                                            Main.Listener onAccept = new Main.Listener() {
                                                @Override
                                                public void call(Object... msg) {
                                                    sendToCast(url, contentType);
                                                    isFound = false;
                                                }
                                            };

                                            Main.Listener onCancel = new Main.Listener() {
                                                @Override
                                                public void call(Object... msg) {
                                                    isFound = false;
                                                }
                                            };

                                            Main.Listener onShare = new Main.Listener() {
                                                @Override
                                                public void call(Object... msg) {
                                                    shareLink(url);
                                                    isFound = false;
                                                }
                                            };

                                            Main.msg(context, "Cast Content " + contentType, url, false, "Cast", "Cancel", onAccept, onCancel, "Share Link", onShare);
                                        }
                                    }
                                }
                            };

                            // The AsyncTask and the ProgressDialog made in its constructor are
                            // created on the main thread, so the check is posted there. isFound is
                            // tested again because a prompt may have opened since the request was
                            // seen.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFound) {
                                        if (!isLoading && link.contains("mp3")) disableJs();
                                        CheckURLContentType checker = new CheckURLContentType(context, onCheckContentType);
                                        checker.execute(url);
                                    }
                                }
                            });
                            // The media URL itself is blocked inside the page; only the cast or
                            // share chooser uses it.
                            response = adsFilter.emptyResponse();
                        }
                    }
                }
            }
        }else response = adsFilter.emptyResponse();
        return response;
    }

    /**
     * Settings changes go through runOnUiThread because the callers include the
     * request-interception thread.
     */
    private void enableJs() {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
            }
        });
    }

    private void disableJs() {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        });
    }

    private void innerLoad(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Also clears isLoading, which lets the mp3 branch in interceptRequest disable JavaScript
     * afterwards.
     */
    private void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                isLoading = false;
            }
        });
    }

    private void logURL(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "Last Request: " + url;
                logs.setText(text);
                String date = "";
                try {
                    // A new SimpleDateFormat is made on each call; if formatting fails, the entry
                    // keeps an empty date and reads ": url".
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
                    date = df.format(new Date());
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                logsList.add(date + ": " + url);
            }
        });
    }

    /**
     * Sends a HEAD request off the UI thread and passes the Content-Type header to the callback on
     * the UI thread, with a progress dialog the user cannot cancel shown meanwhile.
     */
    private class CheckURLContentType extends AsyncTask<String, Void, String> {
        private Main.Listener callback;
        private ProgressDialog progress;

        CheckURLContentType(Context context, Main.Listener callback) {
            this.callback = callback;
            progress = new ProgressDialog(context);
            progress.setMessage("Checking for media...");
            progress.setCancelable(false);
            if (siteShowing) progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if (!siteShowing) return null;
            String request_url = params[0];
            return getContentType(request_url);
        }

        @Override
        protected void onPostExecute(String contentType) {
            // Dismisses only if shown, because the constructor skips show() while the activity is
            // hidden.
            if (progress.isShowing()) progress.dismiss();
            callback.call(contentType);
        }

        private String getContentType(String request_url) {
            String content_type = null;
            try {
                String test_header = "content-type";
                URL url = new URL(request_url);
                HttpURLConnection request = (HttpURLConnection) url.openConnection();
                request.setRequestMethod("HEAD");
                // Only the connect phase is limited to 5000 ms; any exception below leaves
                // content_type null.
                request.setConnectTimeout(5000);
                // HttpURLConnection reports the status line at index 0 with a null key, so the
                // scan starts at 1 in that case; reading the first key sends the request.
                int idx = request.getHeaderFieldKey(0) == null ? 1 : 0;
                while (true) {
                    String key = request.getHeaderFieldKey(idx);
                    // A null key marks the end of the headers; a case-insensitive content-type
                    // match stops the scan early.
                    if (key == null) {
                        break;
                    }
                    if (test_header.equalsIgnoreCase(key)) {
                        content_type = request.getHeaderField(idx);
                        break;
                    }
                    idx++;
                }
                request.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return content_type;
        }
    }

    private void sendToCast(String url, String contentType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);
        intent.setDataAndType(videoUri, contentType.toLowerCase().contains("stream") ? "video/*" : contentType);
        startActivity(Intent.createChooser(intent, "View using..."));
    }

    private void shareLink(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, "Share using..."));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        WebView.HitTestResult result = webView.getHitTestResult();
        // This local link hides the field and holds the URL under the long-pressed element.
        final String link = result.getExtra();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids 1, 2 and 3 match the ids given to menu.add below.
                if (item.getItemId() == 1) {
                    Main.openLink(context, link);
                } else if (item.getItemId() == 2) {
                    Main.copy(context, "Link", link);
                } else if (item.getItemId() == 3) {
                    shareLink(link);
                }
                return true;
            }
        };

        // Only these hit-test types get the Open, Copy and Share items; other long presses add
        // nothing to the menu.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || result.getType() == WebView.HitTestResult.ANCHOR_TYPE
                || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            menu.setHeaderTitle(link);
            menu.add(0, 1, 0, "Open").setOnMenuItemClickListener(handler);
            menu.add(0, 2, 2, "Copy").setOnMenuItemClickListener(handler);
            menu.add(0, 3, 3, "Share").setOnMenuItemClickListener(handler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state is kept in webViewBundle and handed on by onSaveInstanceState; a recreated
        // activity's onCreate restores from it instead of loading link.
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("webViewBundle", webViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        siteShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        siteShowing = false;
    }

    @Override
    public void onBackPressed() {
        webView.stopLoading();
        // Page history comes first; the two-press exit applies only when the WebView is unfocused
        // or has no history.
        if (webView.isFocused() && webView.canGoBack()){
            webView.goBack();
        }else{
            if (backExit) {
                webView.destroy();
                if (backExitToast != null) backExitToast.cancel();
                finish();
            }else {
                // The first press arms the exit for 2000 ms. A second press within that window
                // destroys the WebView and finishes; otherwise the delayed runnable disarms it.
                backExit = true;
                backExitToast.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backExit = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.site_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                stopLoading();
                Toast.makeText(context, "Cancelled loading!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_reload:
                // Stopping first ends any current load, and reload then starts the page again from
                // the beginning.
                stopLoading();
                webView.reload();
                Toast.makeText(context, "Refreshing...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_save:
                String webViewTitle = webView.getTitle();
                String url = webView.getUrl();
                // Unlike onPageFinished, this saves the page currently shown rather than the
                // launch link.
                dbHelper.saveRecent(0, webViewTitle, url);
                Toast.makeText(context, "Saved to recent!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_about:
                Main.msg(context, "About", Main.ABOUT);
                break;
            default:
                // Items not handled here fall through to the activity's default handling, whose
                // result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}

package org.valdefen.duckeye;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

/**
 * duckeye's in-app web browser.
 *
 * Loads an http(s) URL inside the app and hands the rendered page back
 * as an HTML file in the cache.
 */
public final class BrowserViewActivity extends ComponentActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PATH = "path";

    public static final Companion Companion = new Companion();

    public static final class Companion {}

    private static final long SETTLE_MS = 1500L;
    private static final int MAX_POPUPS = 3;
    private static final int KEEP = 20;

    private WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView hostLabel;
    private TextView popupMark;
    private android.widget.FrameLayout stack;
    private TextView hint;
    private final Runnable autoRead = this::readPage;
    private boolean reading;
    private boolean automatic = true;
    // Set when the main frame failed with a network error. Reading is
    // refused outright then, because onPageFinished still fires behind
    // the error page.
    private boolean notLoaded;
    // Set when the main document came back with an HTTP error status;
    // it keeps the automatic capture from firing on that page.
    private boolean loadFailed;

    // Pop-up windows the page opened, topmost last.
    private final List<WebView> popups = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var url = getIntent().getStringExtra(EXTRA_URL);
        var uri = url == null ? null : Uri.parse(url);
        if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            finish();
            return;
        }

        // Bar: pop-up mark · host · Cancel [ Read in duckeye ]
        hostLabel = new TextView(this);
        hostLabel.setText(uri.getHost());
        hostLabel.setSingleLine(true);
        hostLabel.setPadding(24, 0, 12, 0);
        hostLabel.setEllipsize(TextUtils.TruncateAt.START);
        popupMark = new TextView(this);
        popupMark.setText("Pop-up");
        popupMark.setVisibility(android.view.View.GONE);
        popupMark.setPadding(24, 0, 0, 0);
        popupMark.setTypeface(popupMark.getTypeface(), android.graphics.Typeface.BOLD);
        var cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        var read = new Button(this);
        read.setText("Read in duckeye");
        read.setOnClickListener(v -> readPage());
        hint = new TextView(this);
        hint.setText("Opens in duckeye when the page has loaded");
        hint.setPadding(24, 4, 24, 8);
        hint.setTextSize(12);

        var bar = new LinearLayout(this);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bar.addView(popupMark);
        bar.addView(hostLabel,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(cancel);
        bar.addView(read);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Real pop-up windows, opened only on a user gesture (see
        // popupClient), which the opener can then message back to.
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setSupportMultipleWindows(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String pageUrl) {
                showHost();
                // Automatic capture is for a page that settled on its
                // own. When it failed there is nothing to read, so no
                // timer is set rather than one left to fire on an error
                // page and take its failure as a reading.
                if (automatic && !loadFailed && !notLoaded) handler.postDelayed(autoRead, SETTLE_MS);
            }

            @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                // A new page resets whatever the last one reported, and
                // drops any timer left over from the page before.
                loadFailed = false;
                notLoaded = false;
                handler.removeCallbacks(autoRead);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) {
                    notLoaded = true;
                    // An error page still fires onPageFinished, so a
                    // pending automatic capture is dropped here.
                    handler.removeCallbacks(autoRead);
                }
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                // A page that 4xxs or 5xxs on the document still fires
                // onPageFinished with its error body. Only the main frame
                // counts; subresource requests land here too.
                if (request.isForMainFrame()) loadFailed = true;
            }
        });
        // Touching the page hands over from the automatic capture to the
        // Read button.
        web.setOnTouchListener((v, event) -> {
            if (automatic) {
                automatic = false;
                handler.removeCallbacks(autoRead);
                hint.setText("Tap Read in duckeye when the page is ready");
            }
            v.performClick();
            return false;
        });
        // window.open / target=_blank → a real pop-up window.
        web.setWebChromeClient(popupClient());

        // Host is the opener; pop-ups stack in front of it, and
        // history (back) travels with whichever window is topmost.
        stack = new android.widget.FrameLayout(this);
        var content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(bar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(hint, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(stack, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        stack.addView(web, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // Inset the whole column so the bar clears the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(content);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                var top = popups.isEmpty() ? null : popups.get(popups.size() - 1);
                if (top != null && top.canGoBack()) top.goBack();
                else if (top != null) closePopup(top);
                else if (web.canGoBack()) web.goBack();
                else finish();
            }
        });
        web.loadUrl(uri.toString());
    }

    private WebChromeClient popupClient() {
        return new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView parent, boolean dialog, boolean byGesture,
                    Message resultMsg) {
                if (!(byGesture) || popups.size() >= MAX_POPUPS) return false;
                var child = new WebView(BrowserViewActivity.this);
                child.getSettings().setJavaScriptEnabled(true);
                child.getSettings().setDomStorageEnabled(true);
                child.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                child.getSettings().setSupportMultipleWindows(true);
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(child, true);
                child.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                        return !"http".equals(r.getUrl().getScheme()) && !"https".equals(r.getUrl().getScheme());
                    }
                    @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                        showHost();
                    }
                    @Override public void onPageFinished(WebView view, String pageUrl) {
                        showHost();
                    }
                });
                child.setWebChromeClient(popupClient());
                stack.addView(child, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
                popups.add(child);
                var transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(child);
                resultMsg.sendToTarget();
                return true;
            }
            @Override public void onCloseWindow(WebView window) {
                if (popups.contains(window)) closePopup(window);
            }
        };
    }

    private void closePopup(WebView p) {
        stack.removeView(p);
        popups.remove(p);
        p.destroy();
        showHost();
    }

    final void showHost() {
        var top = popups.isEmpty() ? null : popups.get(popups.size() - 1);
        popupMark.setVisibility(top == null ? android.view.View.GONE : android.view.View.VISIBLE);
        String label;
        if (top == null) {
            var url = web.getUrl();
            var host = Uri.parse(url == null ? "" : url).getHost();
            label = host != null ? host : "";
        } else {
            var url = top.getUrl();
            var uri = Uri.parse(url != null ? url : "");
            var host = uri.getHost();
            // A pop-up on a non-web address shows no host.
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && host != null && host.length() != 0) {
                label = host;
            } else {
                label = "(no address)";
            }
        }
        hostLabel.setText(label);
    }

    private void readPage() {
        // `reading` keeps a second capture out while one is in flight.
        if (reading || isFinishing()) return;
        // A page that did not load has nothing to read; say so rather
        // than leave the button doing nothing.
        if (notLoaded) {
            Toast.makeText(this, "The page did not load, so there is nothing to read", Toast.LENGTH_SHORT).show();
            return;
        }
        var url = web.getUrl();
        if (url == null) return;
        reading = true;
        // The live DOM, after the page's scripts ran, is what gets captured.
        web.evaluateJavascript("document.documentElement.outerHTML",
            raw -> {
                try {
                    // evaluateJavascript hands back the value JSON-encoded;
                    // org.json decodes it.
                    String html = null;
                    try {
                        Object v = new org.json.JSONTokener(raw).nextValue();
                        if (v instanceof String s) html = s;
                    } catch (Exception ignored) {}
                    if (html == null || html.length() == 0) {
                        reading = false;
                        Toast.makeText(this, "The page is not ready yet", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    var dir = new File(getCacheDir(), "browser");
                    // Keep the newest KEEP - 1 pages and drop the rest, so
                    // with the page written below at most KEEP remain.
                    dir.mkdirs();
                    var old = dir.listFiles();
                    if (old != null) {
                        var recent = CollectionsKt.drop(ArraysKt.sortedWith(old,
                            (a, b) -> Long.compare(b.lastModified(), a.lastModified())), KEEP - 1);
                        for (var f : recent) f.delete();
                    }
                    var file = new File(dir, "page-" + System.currentTimeMillis() + ".html");
                    try (var out = new java.io.FileOutputStream(file)) {
                        out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // BOM
                        out.write(html.getBytes(Charsets.UTF_8));
                    }
                    setResult(RESULT_OK, new android.content.Intent()
                        .putExtra(EXTRA_PATH, file.getAbsolutePath())
                        .putExtra(EXTRA_URL, url));
                    finish();
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            });
    }

    // Rethrows a checked exception unchanged from a callback that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(autoRead);
        for (var p : CollectionsKt.toList(popups)) closePopup(p);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}

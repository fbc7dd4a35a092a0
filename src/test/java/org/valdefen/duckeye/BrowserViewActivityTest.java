/*
 * Robolectric tests for BrowserViewActivity, which is started with a "url" extra and answers with
 * a result intent. Each test calls open, which sets the shared activity and web fields, then
 * drives the page's events by hand through the web view's shadowed clients. The tests check the
 * result intent, cached page files, toasts and back handling, so settle only works after open has
 * found a web view.
 */
package org.valdefen.duckeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewActivityTest {
    BrowserViewActivity activity;
    WebView web;

    // Started as Bridge.openBrowserView starts it; the test does the page's part.
    void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserViewActivity.class)
                .putExtra("url", url);
        activity = Robolectric.buildActivity(BrowserViewActivity.class, intent).setup().get();
        // A refused address finishes the activity during setup, so no views are looked up and web
        // keeps its earlier value.
        if (activity.isFinishing()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks the layout the activity builds: the content's first child is a group whose third
        // child holds the web view first.
        web = (WebView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(2)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    void settle() {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Advances the main looper 1.5 seconds so that work delayed after the page finished gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void settledPageIsReadBackToTheApp() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "browser");
        dir.mkdirs();
        // Twenty-five old pages plus the one this test writes leave twenty after pruning, as
        // checked at the end.
        for (int i = 0; i < 25; i++) Files.writeString(new File(dir, "page-" + i + ".html").toPath(), "");
        open("https://a.example/");
        settle();
        // evaluateJavascript hands back its result JSON-encoded, so the page's HTML arrives as a
        // quoted string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>read</p>\"");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("https://a.example/", result.getStringExtra("url"));
        byte[] page = Files.readAllBytes(new File(result.getStringExtra("path")).toPath());
        // The saved page is expected to start with a UTF-8 byte order mark before the HTML.
        assertEquals("\uFEFF<p>read</p>", new String(page, "UTF-8"));
        assertEquals(20, dir.list().length);
    }

    @Test
    public void readsOnlyWebPagesThatLoaded() {
        open("file:///etc/hosts");
        assertTrue(activity.isFinishing());

        open("https://a.example/");
        var request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://a.example/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
        // A main-frame error marks the page as not loaded, so settling must evaluate no script.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, null);
        settle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        ViewGroup bar = (ViewGroup) ((ViewGroup) web.getParent().getParent()).getChildAt(0);
        bar.getChildAt(3).performClick(); // Read in duckeye
        assertEquals("The page did not load, so there is nothing to read", ShadowToast.getTextOfLatestToast());

        // A fresh start of the page clears the error; the read then returns an empty string, which
        // counts as not ready.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        settle();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals("The page is not ready yet", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesThePopUpThenGoesBackThenLeaves() {
        open("https://a.example/");
        // onCreateWindow gets its new window through a WebViewTransport carried in the message.
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, opened));
        ViewGroup stack = (ViewGroup) web.getParent();
        assertEquals(2, stack.getChildCount());
        activity.onBackPressed();
        assertEquals(1, stack.getChildCount());
        // Two history entries make the web view able to go back, so this back press calls goBack
        // once instead of leaving.
        shadowOf(web).pushEntryToHistory("https://a.example/");
        shadowOf(web).pushEntryToHistory("https://a.example/next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no pop-up open and no go-back call this time, the back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

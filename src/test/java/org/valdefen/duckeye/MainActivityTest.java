package org.valdefen.duckeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RustWebView web;
    Bridge bridge;

    void start(Intent intent) {
        // FileProvider keeps its roots from the first test's cache; each test has its own.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.bridge;
        web = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    }

    void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    String lastScript(WebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    File cacheFile(String path, String text) throws Exception {
        File f = new File(activity.getCacheDir(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    // The intent a chooser that the activity started offers.
    Intent chosen() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    String read(Uri uri) throws Exception {
        try (var in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    // The activity's own launch comes back with this result.
    void answer(int code, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, code, data);
    }

    @Test
    public void startsWithBridgeAndIpcOnTheStartPage() {
        start();
        assertSame(bridge, shadowOf(web).getJavascriptInterface("duckeyeAndroid"));
        assertEquals(Rust.START_URL, shadowOf(web).getLastLoadedUrl());
        ((Ipc) shadowOf(web).getJavascriptInterface("ipc")).postMessage("hello");
        assertEquals(java.util.List.of("main", Rust.START_URL, "hello"),
                Rust.messages.get(Rust.messages.size() - 1));
    }

    @Test
    public void acceptsLinksTextAndSelections() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("duckeye://open?url=https://a.example/")));
        assertEquals("https://a.example/", new JSONObject(bridge.takeShare()).getString("url"));
        assertEquals("", bridge.takeShare());

        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "words"));
        assertTrue(lastScript(web).contains("duckeye-share"));
        assertEquals("{\"kind\":\"text\",\"text\":\"words\"}", bridge.takeShare());

        assertTrue(bridge.accept(new Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "chosen")));
        assertEquals("{\"kind\":\"selected\",\"text\":\"chosen\"}", bridge.takeShare());

        assertFalse(bridge.accept(new Intent(Intent.ACTION_SEND)));
        assertFalse(bridge.accept(new Intent(Intent.ACTION_PROCESS_TEXT)));
        assertFalse(bridge.accept(new Intent("other")));
    }

    @Test
    public void sharedFileIsCopiedAndOnlyTheNewestEarlierCopyKept() throws Exception {
        start();
        File shared = cacheFile("shared", "");
        shared.delete();
        cacheFile("shared/1-old", "a").setLastModified(1000);
        cacheFile("shared/2-newer", "b").setLastModified(2000);
        File sent = cacheFile("out/note.txt", "the note");
        Uri uri = androidx.core.content.FileProvider.getUriForFile(activity,
                "org.valdefen.duckeye.fileprovider", sent);
        assertTrue(bridge.accept(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)));
        JSONObject taken = new JSONObject(bridge.takeShare());
        assertEquals("file", taken.getString("kind"));
        assertEquals("note.txt", taken.getString("name"));
        assertEquals("the note", Files.readString(new File(taken.getString("path")).toPath()));
        assertEquals(java.util.Set.of("2-newer", new File(taken.getString("path")).getName()),
                java.util.Set.of(shared.list()));
    }

    @Test
    public void inAppBrowserPageComesBackAsThePendingPage() throws Exception {
        start();
        bridge.openBrowserView("ftp://a.example/");
        bridge.openBrowserView("https://a.example/");
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(BrowserViewActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("https://a.example/", browse.getStringExtra("url"));
        answer(Activity.RESULT_OK, new Intent().putExtra("path", "/p.html").putExtra("url", "https://a.example/b"));
        assertTrue(lastScript(web).contains("duckeye-share"));
        assertEquals("{\"kind\":\"page\",\"path\":\"\\/p.html\",\"url\":\"https:\\/\\/a.example\\/b\"}",
                bridge.takeShare());
    }

    @Test
    public void opensOnlyWebAddressesAndCacheFiles() throws Exception {
        start();
        bridge.openUrl("javascript:alert(1)");
        bridge.openUrl("https://a.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://a.example/"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.openWith(cacheFile("../outside.txt", "x").getPath(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openWith(cacheFile("browser/page.html", "<p>page</p>").getPath(), "text/html");
        Intent view = chosen();
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/html", view.getType());
        assertEquals("<p>page</p>", read(view.getData()));
    }

    @Test
    public void sharesTextAndImagesAndCopiesText() throws Exception {
        start();
        bridge.shareText("hi");
        assertEquals("hi", chosen().getStringExtra(Intent.EXTRA_TEXT));

        bridge.shareImage(android.util.Base64.encodeToString(new byte[]{1, 2}, 0), "chart");
        Intent image = chosen();
        assertEquals("image/png", image.getType());
        assertEquals("\u0001\u0002", read(image.getParcelableExtra(Intent.EXTRA_STREAM)));

        bridge.shareImageData(android.util.Base64.encodeToString("img".getBytes(), 0), "image/jpeg", "p.jpg");
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Uri stream = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("img", read(stream));
        assertEquals("/cache/out", new File(stream.getPath()).getParent());

        assertEquals("", bridge.copyText("copied"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareImageDataRefusesWhatIsNoImage() throws Exception {
        start();
        bridge.shareImageData("", "text/html", "p");
        String script = null;
        for (int i = 0; i < 100 && (script == null || !script.contains("duckeye-saved")); i++) {
            Thread.sleep(20);
            script = lastScript(web);
        }
        assertTrue(script, script.contains("Download failed: not an image (text"));
    }

    @Test
    public void savesTextToTheCreatedDocument() throws Exception {
        start();
        Uri target = Uri.parse("content://documents/notes.txt");
        var written = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        bridge.saveText("notes.txt", "text/plain", "the text");
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("notes.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        answer(Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("the text", written.toString());
        assertTrue(lastScript(web).contains("Saved notes.txt"));
    }

    @Test
    public void picksAFileForThePage() throws Exception {
        start();
        bridge.pickFile();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cacheFile("doc.txt", "doc"))));
        assertTrue(lastScript(web).contains("duckeye-share"));
        JSONObject taken = new JSONObject(bridge.takeShare());
        assertEquals("doc", Files.readString(new File(taken.getString("path")).toPath()));
        assertTrue(taken.getString("path").startsWith(new File(activity.getCacheDir(), "shared").getPath()));
    }

    @Test
    public void unreadableOrTooLargeFilesGiveTheError() throws Exception {
        start();
        bridge.accept(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/nowhere/missing.txt"))));
        JSONObject error = new JSONObject(bridge.takeShare());
        assertEquals("error", error.getString("kind"));
        assertTrue(error.getString("message").startsWith("cannot read the shared file"));

        Uri big = Uri.parse("content://big/file");
        org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
        cursor.setColumnNames(java.util.List.of("_display_name", "_size"));
        cursor.setResults(new Object[][]{{"big.bin", 300L * 1024 * 1024}});
        shadowOf(activity.getContentResolver()).setCursor(big, cursor);
        bridge.accept(new Intent(Intent.ACTION_VIEW, big));
        assertEquals("this is 300.0 MiB; duckeye opens at most 256 MiB",
                new JSONObject(bridge.takeShare()).getString("message"));
    }

    @Test
    public void leavesOnBackUnlessThePageHandlesIt() {
        start();
        activity.onBackPressed();
        assertTrue(lastScript(web).contains("duckeyeBack"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenHidesAndShowsTheSystemBars() {
        start();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        bridge.setFullscreen(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        int systemBars = android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        bridge.setFullscreen(false);
        assertEquals(systemBars, bars.getRequestedVisibleTypes() & systemBars);
    }

    @Test
    public void localNetworkAndSystemColors() throws Exception {
        start();
        assertTrue(bridge.hasLocalNetwork());
        bridge.requestLocalNetwork();
        assertTrue(lastScript(web).contains("duckeye-local-network', { detail: { granted: true"));
        JSONObject colors = new JSONObject(bridge.systemColors());
        assertTrue(colors.getJSONObject("light").has("accent"));
        assertTrue(colors.getJSONObject("dark").has("link"));
    }

    @Test
    public void clearsBrowsingDataOrSaysWhyNot() throws Exception {
        start();
        assertEquals("", bridge.clearBrowsingData());
        String[] answer = new String[1];
        Thread off = new Thread(() -> answer[0] = bridge.clearBrowsingData());
        off.start();
        off.join();
        assertTrue(answer[0], answer[0].startsWith("Not cleared: "));
    }

    @Test
    public void permissionsAgainstTheManifest() {
        start();
        assertTrue(PermissionHelper.hasRequestedPermission(activity, Bridge.LOCAL_NETWORK));
        assertFalse(PermissionHelper.hasRequestedPermission(activity, "android.permission.CAMERA"));
        String[] both = {"android.permission.INTERNET", Bridge.LOCAL_NETWORK};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        assertFalse(PermissionHelper.hasAllPermissions(activity, both));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Bridge.LOCAL_NETWORK);
        assertTrue(PermissionHelper.hasAllPermissions(activity, both));
    }

    // The source view: the overlay web view the page opens over itself.
    WebView source() {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void sourceViewShowsAPageAndReadsItBack() throws Exception {
        start();
        bridge.showSource("https://a.example/", "", 10, 110);
        WebView source = source();
        float d = activity.getResources().getDisplayMetrics().density;
        var place = (android.widget.FrameLayout.LayoutParams) source.getLayoutParams();
        assertEquals((int) (10 * d), place.topMargin);
        assertEquals((int) (100 * d), place.height);
        assertEquals(View.VISIBLE, source.getVisibility());
        assertEquals("https://a.example/", shadowOf(source).getLastLoadedUrl());
        shadowOf(source).getWebViewClient().onPageStarted(source, "https://a.example/", null);
        assertTrue(lastScript(web).contains("duckeye-source-page', {detail: {\"url\":\"https:\\/\\/a.example\\/\""));

        bridge.readSource();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(source).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>source</p>\"");
        assertEquals(View.GONE, source.getVisibility());
        assertTrue(lastScript(web).contains("duckeye-share"));
        JSONObject taken = new JSONObject(bridge.takeShare());
        assertEquals("page", taken.getString("kind"));
        assertEquals("https://a.example/", taken.getString("url"));
        assertEquals("<p>source</p>", Files.readString(new File(taken.getString("path")).toPath()));
    }

    @Test
    public void sourceViewRules() throws Exception {
        start();
        bridge.showSource("https://a.example/", "", 0, 100);
        WebView source = source();
        bridge.sourceGo("javascript:alert(1)");
        assertEquals("https://a.example/", shadowOf(source()).getLastLoadedUrl());

        var expired = new android.net.http.SslError(android.net.http.SslError.SSL_EXPIRED,
                (android.net.http.SslCertificate) null, "https://a.example/");
        shadowOf(source).getWebViewClient().onReceivedSslError(source, new android.webkit.SslErrorHandler() {}, expired);
        assertTrue(lastScript(web).contains("\"sslError\":\"expired\""));

        File saved = cacheFile("browser/saved.html", "<p>saved</p>");
        bridge.showSource("", saved.getPath(), 0, 100);
        assertEquals(Uri.fromFile(saved).toString(), shadowOf(source()).getLastLoadedUrl());

        for (int i = 0; i < 6; i++) cacheFile("snapshots/snap-" + i + ".html", "");
        bridge.snapshotSource();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(source).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>now</p>\"");
        assertTrue(lastScript(web).contains("duckeye-snapshot"));
        assertEquals(5, new File(activity.getCacheDir(), "snapshots").list().length);

        bridge.sourceFind("word");
        WebView.FindListener found = org.robolectric.util.ReflectionHelpers.getField(source(), "mFindListener");
        found.onFindResultReceived(1, 3, true);
        assertTrue(lastScript(web).contains("duckeye-source-found', {detail: {active: 1, count: 3}}"));

        bridge.hideSource();
        assertEquals(View.GONE, source().getVisibility());
    }

    @Test
    public void printsTheHtmlWithoutScripts() {
        start();
        bridge.print("Notes", "<p>notes</p>");
        shadowOf(Looper.getMainLooper()).idle();
        WebView holder = org.robolectric.util.ReflectionHelpers.getField(bridge, "printing");
        assertFalse(holder.getSettings().getJavaScriptEnabled());
        assertEquals("<p>notes</p>", shadowOf(holder).getLastLoadDataWithBaseURL().data);
        shadowOf(holder).getWebViewClient().onPageFinished(holder, "about:blank");
        // Robolectric has no print service: the print manager logs that it was asked.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("PrintManager").toString().contains("print"));
    }
}

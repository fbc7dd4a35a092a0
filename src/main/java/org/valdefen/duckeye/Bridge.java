/*
 * Connects the main WebView's JavaScript to the Android activity. Content arriving from outside
 * (intents, picked files, pages saved from the in-app browser or the source overlay) goes into
 * five pending fields under the object lock, and each setter clears the other four. notifyPage
 * then fires a 'duckeye-share' event, and the page calls takeShare, which empties the fields and
 * returns JSON for the one that was set. showSource creates a second WebView, the source overlay,
 * on first use, and the source* methods drive it. Its client calls reportSource to send address
 * and certificate state back. Results of background or UI-thread work reach the page as window
 * events on the main WebView.
 */
package org.valdefen.duckeye;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/*
   One object, one JavaScript surface: the main page reaches the app through it
   as "duckeyeAndroid".
*/
public final class Bridge {

    /**
     * The host activity, used for system services, the UI thread, the cache directory and
     * launchForResult.
     */
    final MainActivity activity;

    // What arrived from outside, handed to the page once; access to these under the lock.
    private String pendingText; private Uri pendingUri;
    /**
     * Holds the file path and the page address, in that order, as set by acceptPage.
     */
    private Pair<String, String> pendingPage; private String pendingLink;
    /**
     * The text sent by another app's text-selection menu through ACTION_PROCESS_TEXT.
     */
    private String pendingSelected;

    /**
     * The permission name checked by hasLocalNetwork and requested through the activity's
     * launcher.
     */
    public static final String LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK";

    // Cap on one shared file, copied to disk.
    private final long maxCopy = (long) (256 * 1024 * 1024) + (long) (1);

    // The app's main WebView.
    private WebView webView;

    // Whether the source view is loading a page.
    boolean loading;

    // The certificate error of the source view's current page, if any.
    String sslError;

    // What the source view was last pointed at.
    private String sourceTarget = "";

    // The last main-frame address seen, for the certificate-error check.
    String mainUrl = "";

    /**
     * Keeps only the activity. The main WebView arrives later through attach.
     */
    public Bridge(MainActivity activity) {
        this.activity = activity;
    }

    // Takes a link, process-text, view or share intent; false if it carries nothing usable.
    public synchronized boolean accept(Intent intent) {
        // accept, acceptPage and takeAll all hold the object lock. A JavaScript thread reading the
        // fields therefore never sees one set half-written.
        if (intent == null) return false;
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && "duckeye".equals(intent.getScheme())) {
            String url = "open".equals(intent.getData().getHost())
                    ? intent.getData().getQueryParameter("url") : null;
            pendingLink = url != null ? url : "";
            pendingUri = null;
            pendingText = null;
            pendingPage = null;
            pendingSelected = null;
            return true;
        }
        // A missing or null EXTRA_PROCESS_TEXT returns false and leaves the pending fields
        // untouched.
        if (Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
            CharSequence cs = intent.getCharSequenceExtra(
                    Intent.EXTRA_PROCESS_TEXT);
            String sel = cs != null ? cs.toString() : null;
            if (sel == null) return false;
            pendingSelected = sel;
            pendingText = null;
            pendingUri = null;
            pendingPage = null;
            pendingLink = null;
            return true;
        }
        // For other intents, SEND supplies its stream extra and VIEW supplies its data URI. Any
        // other action, or a null action, leaves uri null.
        Uri uri = null;
        String act = intent.getAction();
        if (act != null) switch (act) {
            case Intent.ACTION_SEND:
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM); break;
            case Intent.ACTION_VIEW:
                uri = intent.getData(); break;
            default:
        }
        // EXTRA_TEXT is read only for SEND. When an intent carries both a stream and text, the
        // stream is kept and the text is dropped.
        String text = !Intent.ACTION_SEND.equals(intent.getAction()) ? null
                : intent.getStringExtra(Intent.EXTRA_TEXT);
        // With nothing usable, the method returns before clearing, so earlier pending content
        // stays in place.
        if (uri == null && text == null) return false;
        pendingUri = uri;
        pendingText = (uri != null) ? null : text;
        pendingPage = null;
        pendingLink = null;
        pendingSelected = null;
        return true;
    }

    // A page saved from the in-app browser.
    public synchronized void acceptPage(String path, String url) {
        // Replaces whatever was pending with the saved page.
        pendingPage = new Pair<>(path, url);
        pendingLink = null;
        pendingSelected = null;
        pendingText = null;
        pendingUri = null;
    }

    /**
     * Until this runs, webView is null, and every event the Bridge would send to the page is
     * skipped.
     */
    public void attach(WebView view) {
        webView = view;
        view.addJavascriptInterface(this, "duckeyeAndroid");
    }

    /**
     * An immutable snapshot of the five pending fields, with value equality over all of them.
     */
    public static final class Taken {
        public final String text;

        public final Uri uri;

        public final Pair<String, String> page;

        public final String link;

        public final String selected;

        public Taken(String text, Uri uri, Pair<String, String> page, String link, String selected) {
            this.text = text;
            this.uri = uri;
            this.page = page;
            this.link = link;
            this.selected = selected;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Taken)) return false;
            Taken taken = (Taken) other;
            if (!Intrinsics.areEqual(text, taken.text)) return false;
            if (!Intrinsics.areEqual(uri, taken.uri)) return false;
            if (!Intrinsics.areEqual(page, taken.page)) return false;
            if (!Intrinsics.areEqual(link, taken.link)) return false;
            if (!Intrinsics.areEqual(selected, taken.selected)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field is combined with the usual multiplier 31 and a null field counts as 0,
            // which matches equals treating two nulls as equal.
            return ((((text == null ? 0 : text.hashCode()) * 31
                            + (uri == null ? 0 : uri.hashCode())) * 31
                            + (page == null ? 0 : page.hashCode())) * 31
                            + (link == null ? 0 : link.hashCode())) * 31
                            + (selected == null ? 0 : selected.hashCode());
        }

        @Override
        public String toString() {
            return "Taken(text=" + text + ", uri=" + uri + ", page=" + page
                    + ", link=" + link + ", selected=" + selected + ")";
        }
    }

    // Takes whatever is pending and clears it.
    private synchronized Taken takeAll() {
        // Reading and clearing happen under one lock. Content accepted during a takeShare
        // therefore lands in this snapshot or in the next one, and is never lost between them.
        Taken all = new Taken(pendingText, pendingUri, pendingPage,
                pendingLink, pendingSelected);
        pendingText = null;
        pendingUri = null;
        pendingPage = null;
        pendingLink = null;
        pendingSelected = null;
        return all;
    }

    /**
     * Builds the {kind: "error", message} reply that takeShare returns on failure.
     */
    private String error(String message) throws org.json.JSONException {
        return new JSONObject()
                .put("kind", "error").put("message", message).toString();
    }

    // Tells the page that something waits for takeShare().
    public void notifyPage() {
        // The script is posted because evaluateJavascript must run on the view's UI thread.
        // webView is read again inside the post, and nothing happens if it is null by then.
        WebView w = webView;
        if (w == null) return;
        w.post(() -> {
            WebView v = webView;
            if (v != null) v.evaluateJavascript(
                    "window.dispatchEvent(new Event('duckeye-share'))", null);
        });
    }

    /**
     * Fires 'duckeye-local-network' with the grant as a boolean literal. granted = false produces
     * { detail: { granted: false } }.
     */
    public void localNetworkAnswered(boolean granted) {
        WebView w = webView;
        if (w != null) w.post(() -> {
            WebView v = webView;
            if (v != null) v.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('duckeye-local-network', { detail: { granted: "
                            + granted + " } }))", null);
        });
    }

    // Directly from JavaScript.
    @JavascriptInterface
    public String takeShare() throws JSONException {
        // The fields are taken once, so a second call with nothing new returns "". Every setter
        // leaves at most one field set, so at most one of the branches below can apply.
        final Taken all = takeAll();
        final String text = all.text, link = all.link, selected = all.selected;
        final Pair<String, String> page = all.page;
        final Uri uri = all.uri;
        if (link != null) return new JSONObject()
                .put("kind", "link").put("url", link).toString();
        if (selected != null) return new JSONObject()
                .put("kind", "selected").put("text", selected).toString();
        if (page != null) return new JSONObject()
                .put("kind", "page").put("path", page.getFirst()).put("url", page.getSecond())
                .toString();
        if (text != null) return new JSONObject()
                .put("kind", "text").put("text", text).toString();
        // An empty string, not JSON, tells the page that nothing is pending.
        if (uri == null) return "";

        try {
            ContentResolver cr = activity.getContentResolver();
            String name = null;
            Long size = null;

            // Asks the provider for display name and size. A null cursor, no row or a null size
            // column leaves name or size null, and the size check below is then skipped.
            try (Cursor c = cr.query(uri,
                    new String[]{ "_display_name", "_size" }, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                    if (!c.isNull(1)) size = c.getLong(1);
                }
            }

            // Without a display name, the last path segment of the URI is used, and this can be
            // null as well.
            if (name == null) name = uri.getLastPathSegment();
            // Checked before the copy: a stream this large is never copied to disk.
            if (size != null && size >= maxCopy)
                return error(("this is %.1f MiB; duckeye opens at"
                        + " most 256 MiB")
                        .formatted(size / (1024. * 1024.)));

            // The provider's type can be null, and the reply then carries JSON null for mime.
            String mime = cr.getType(uri);

            // Only the newest earlier copy is kept.
            File dir = new File(activity.getCacheDir(), "shared");
            // The directory is created on first use. mkdirs returns false when it already exists,
            // and that result is ignored.
            dir.mkdirs();
            File[] old = dir.listFiles();
            // Once sorted newest first, the first file is skipped and every other file is deleted.
            // With three old copies, the two older ones go, and after the new write two files
            // remain.
            if (old != null) for (Object f : CollectionsKt.drop(ArraysKt.sortedWith(old,
                    new Bridge$takeShare$$inlined$sortedByDescending$1<>()), 1))
                ((File) f).delete();

            // A null name becomes "shared" before it is cleaned for the file system.
            String label = (name != null) ? name : "shared";
            String safe = java.util.regex.Pattern.compile("")
                    .matcher(label).replaceAll("_");
            // A millisecond prefix keeps the new copy's name apart from the kept older copy,
            // giving names such as <millis>-<cleaned name>.
            File out = new File(dir, System.currentTimeMillis() + "-" + safe);

            try (java.io.InputStream in = cr.openInputStream(uri)) {

                // A null stream from the provider becomes an error reply instead of an exception.
                if (in == null) return error("cannot open " + uri);

                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {

                    // A 64 KiB buffer, filled repeatedly from the provider's stream.
                    byte[] b = new byte[65536];
                    long copied = 0;
                    int r;
                    // Each read asks only for what is left under maxCopy, so copied never exceeds
                    // it. The loop ends at end of stream, when read returns -1, or exactly at the
                    // cap.
                    while (copied < maxCopy
                            && (r = in.read(b, 0, (int) Math.min(b.length, maxCopy - copied))) >= 0) {
                        fos.write(b, 0, r);
                        copied += r;
                    }
                    // A stream that told no size and goes past the cap is refused, not cut short.
                    if (copied >= maxCopy && in.read() >= 0) {
                        out.delete();
                        return error("duckeye opens at most 256 MiB");
                    }
                }
            }
            // The success reply holds the absolute path of the copy, plus mime and name, or JSON
            // null for either when unknown.
            return new JSONObject()
                    .put("kind", "file").put("path", out.getAbsolutePath())
                    .put("mime", mime != null ? mime : JSONObject.NULL)
                    .put("name", name != null ? name : JSONObject.NULL)
                    .toString();
        } catch (Exception err) {
            // Any failure, from the query, the provider or file IO, becomes an error reply with
            // the exception's message instead of an exception thrown into JavaScript.
            return error("cannot read the shared file: " + err.getMessage());
        }
    }

    // Opens an http(s) address in the in-app browser; a page saved there comes back here.
    @JavascriptInterface
    public void openBrowserView(String url) {
        // Only http and https addresses start the in-app browser. file: or javascript: addresses
        // return without doing anything.
        Uri u = Uri.parse(url);
        if (!"http".equals(u.getScheme()) && !"https".equals(u.getScheme())) return;
        android.content.Intent view = new android.content.Intent(
                activity, BrowserViewActivity.class)
                .putExtra("url", url);
        // launchForResult is called on the UI thread. A cancelled result, or a result without both
        // a "path" and a "url" extra, is ignored.
        activity.runOnUiThread(() -> activity.launchForResult(view, result -> {
            String path = result == null || result.getData() == null ? null
                    : result.getData().getStringExtra("path");
            String current = result == null || result.getData() == null ? null
                    : result.getData().getStringExtra("url");
            if (path != null && current != null) {
                // Storing comes before notifying, so a takeShare called from the event handler
                // already finds the page.
                acceptPage(path, current);
                notifyPage();
            }
            return Unit.INSTANCE;
        }));
    }

    // Opens http and https addresses in another app; other schemes are ignored.
    @JavascriptInterface
    public void openUrl(String url) {
        Uri u = Uri.parse(url);
        if (!"http".equals(u.getScheme()) && !"https".equals(u.getScheme()))
            return;
        activity.runOnUiThread(() -> {
            // The address goes out as a plain VIEW intent without a chooser, so the system's
            // default handler for the address opens it.
            android.content.Intent viewUrl = new android.content.Intent(
                    Intent.ACTION_VIEW, u);
            activity.startActivity(viewUrl);
        });
    }

    // Shares a base64 PNG through the system sheet; earlier exports are deleted.
    @JavascriptInterface
    public void shareImage(String base64, String filename) {
        // Decoding and writing run on the calling JavaScript thread, and only the chooser starts
        // on the UI thread. Any failure, including bad base64, is reported as a 'duckeye-saved'
        // event whose detail starts with "Share failed: ".
        try {
            byte[] bytes = android.util.Base64.decode(base64,
                    android.util.Base64.DEFAULT);
            // This method and shareImageData both empty the out directory before writing, so it
            // holds at most one exported file.
            File dir = new File(activity.getCacheDir(), "out");
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null)
                for (File f : old)
                    f.delete();
            String safe = java.util.regex.Pattern.compile("")
                    .matcher(filename).replaceAll("_");
            // An empty cleaned name becomes chart.png. Any other name without a .png ending gets
            // it appended, so safe "chart" becomes "chart.png".
            if (safe.isEmpty())
                safe = "chart.png";
            if (!safe.endsWith(".png"))
                safe += ".png";
            File out = new File(dir, safe);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the file lies outside the paths that provider shares, and the catch below reports
            // that.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", out);
            android.content.Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The clip data repeats the stream URI, so the read grant added above also travels
            // with the chooser to the app the user picks.
            send.setClipData(
                    android.content.ClipData.newRawUri(out.getName(), uri));
            activity.runOnUiThread(() -> activity.startActivity(
                    android.content.Intent.createChooser(send, null)));
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage()
                    : "unknown error";
            // JSONObject.quote gives a quoted, escaped literal, so quotes or newlines in the
            // message cannot break the dispatched script.
            String detail = JSONObject.quote("Share failed: " + msg);
            WebView w = webView;
            if (w != null) w.post(() -> {
                WebView v = webView;
                if (v != null)
                    v.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent("
                                    + "'duckeye-saved', {detail: " + detail + "}))",
                            null);
            });
        }
    }

    @JavascriptInterface
    public void shareImageData(String base64, String mime, String filename) {
        // All the work runs on a new thread, so the JavaScript call returns at once. Only the
        // chooser and the error event are handed back to the UI thread.
        new Thread(() -> {
            String err = null;
            try {
                // The MIME type must have the form image/<subtype>, where the subtype uses
                // letters, digits, dot, plus or minus. image/svg+xml passes and text/html is
                // refused.
                if (!java.util.regex.Pattern.matches("image/[A-Za-z0-9.+-]+", mime))
                    throw new IllegalArgumentException("not an image (" + mime + ")");
                byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                // The limit is 25 * 1024 * 1024 = 26214400 decoded bytes, and one byte more is
                // refused.
                if (bytes.length > 25 * 1024 * 1024)
                    throw new IllegalArgumentException("larger than 25 MB");
                // The extension comes from the system MIME table: image/png gives png, and a type
                // the table does not know gives img.
                String ext = android.webkit.MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mime);
                if (ext == null) ext = "img";
                File dir = new File(activity.getCacheDir(), "out");
                dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) f.delete();
                String base = java.util.regex.Pattern.compile("")
                        .matcher(filename).replaceAll("_");
                // Everything from the last dot on is removed, so the extension always comes from
                // the MIME type. A cleaned base "photo.jpeg" with image/png ends as "photo.png".
                int slash = base.lastIndexOf('.');
                if (slash != -1) base = base.substring(0, slash);
                // A base left empty, for example by a name that was only an extension, becomes
                // "image".
                if (base.isEmpty()) base = "image";
                File out = new File(dir, base + "." + ext);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    fos.write(bytes);
                }
                Uri uri = androidx.core.content.FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", out);
                android.content.Intent send = new android.content.Intent(
                        android.content.Intent.ACTION_SEND)
                        .setType(mime)
                        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(android.content.ClipData.newRawUri(out.getName(), uri));
                activity.runOnUiThread(() ->
                        activity.startActivity(
                                android.content.Intent.createChooser(send, null)));
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : "unknown error";
            }
            // Any failure is sent as a 'duckeye-saved' event whose detail starts with "Download
            // failed: ". On success, no event is sent from here.
            if (err != null) {
                final String detail = org.json.JSONObject.quote("Download failed: " + err);
                WebView w = webView;
                if (w != null) w.post(() -> {
                    WebView v = webView;
                    if (v != null) v.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent("
                                    + "'duckeye-saved', {detail: " + detail + "}))", null);
                });
            }
        }).start();
    }


    // Writes the text to a file the user creates; the page hears how it went.
    @JavascriptInterface
    public void saveText(String filename, String mime, String text) {
        // The system document creator lets the user choose the place. filename is only the
        // suggested title and mime is the declared type.
        android.content.Intent create = new android.content.Intent(
                Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, filename);
        activity.runOnUiThread(() -> activity.launchForResult(create, result -> {
            // notify stays false when the user cancels or no URI comes back, so the page hears
            // nothing in that case.
            boolean notify = false;
            String path = filename;
            if (result != null && result.getData() != null && result.getData().getData() != null) try (
                    java.io.OutputStream out = activity.getContentResolver()
                            .openOutputStream(result.getData().getData(), "")) {

                if (out == null)
                    throw new IllegalStateException("cannot open the file for writing");
                // The text is always written as UTF-8, whatever mime says.
                out.write(text.getBytes(Charsets.UTF_8));
                notify = true;
                // The message uses the suggested filename even if the user renamed the file in the
                // picker.
                path = "Saved " + filename;
            } catch (Exception e) {
                notify = true;
                // A failed open or write reports "Save failed: " plus the exception's message,
                // which can be "null".
                path = "Save failed: "
                        + e.getMessage();
            }
            if (notify) {
                final String message = path;
                WebView w = webView;
                if (w != null) w.post(() -> {
                    String detail = JSONObject.quote(message);
                    WebView v = webView;
                    if (v != null) v.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent("
                                    + "'duckeye-saved', {detail: " + detail + "}))", null);
                });
            }
            return Unit.INSTANCE;
        }));
    }

    @JavascriptInterface
    public void shareText(String text) {
        // Plain text goes through the system chooser without writing any file.
        android.content.Intent send = new android.content.Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.runOnUiThread(() -> activity.startActivity(
                Intent.createChooser(send, null)));
    }


    // "" when the clipboard took the text, else a short note on what went wrong.
    @JavascriptInterface
    public String copyText(String text) {
        // The clip is read back after setting it. A length equal to the text's, or got = -1 when
        // the clip or its first item has no text, returns "".
        try {
            ClipboardManager cm = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("duckeye", text));
            ClipData now = cm.getPrimaryClip();
            int got = (now != null && now.getItemAt(0) != null
                    && now.getItemAt(0).getText() != null)
                    ? now.getItemAt(0).getText().length() : -1;
            // Only a length mismatch produces the note. Reading back 5 characters for a
            // 7-character text reports both counts.
            return (got == text.length() || got == -1) ? ""
                : "the clipboard holds "+ got + "" + text.length() +
                        " characters";
        } catch (Exception e) {
            // Exceptions come back as text, such as "SecurityException: <message>", instead of
            // propagating into JavaScript.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    // Clears cookies, the source browser and saved logins; site storage of other
    // origins than the app's own goes too.
    @JavascriptInterface
    public String clearBrowsingData() {
        // JavaScript calls arrive off the UI thread, so the main view's address is fetched through
        // a FutureTask run on the UI thread, with a wait of at most 2 seconds. A timeout throws
        // and ends in the "Not cleared" reply.
        try {
            // The page address is read on the UI thread.
            FutureTask<String> task = new FutureTask<>(() -> {
                WebView w = webView;
                return w != null ? w.getUrl() : null;
            });
            activity.runOnUiThread(task);
            // origin is null when the address is null or has no scheme or host, and site storage
            // is then left alone.
            Triple<String, String, Integer> origin = originOf(task.get(2, TimeUnit.SECONDS));
            activity.runOnUiThread(() -> {
                CookieManager cookies = CookieManager.getInstance();
                // Cookies are removed for every site, and flush writes the emptied store to disk
                // once removal completes.
                cookies.removeAllCookies(ok -> cookies.flush());
                if (origin != null) {
                    WebStorage.getInstance().getOrigins(all -> {
                        Map<?, ?> map = (all instanceof Map) ? (Map<?, ?>) all : null;
                        if (map != null) for (Object v : map.values()) {
                            WebStorage.Origin o = (v instanceof WebStorage.Origin)
                                    ? (WebStorage.Origin) v : null;
                            if (o != null) {
                                String host = o.getOrigin();
                                if (host == null) continue;
                                if (!Intrinsics.areEqual(originOf(host), origin))
                                    WebStorage.getInstance().deleteOrigin(host);
                            }
                        }
                    });
                }
                // The source browser's cache and history go too.
                WebView src = this.source;
                // clearCache(true) also removes the overlay's cached files on disk, not only the
                // memory cache.
                if (src != null)
                    src.clearCache(true);
                if (src != null)
                    src.clearHistory();
                // Saved HTTP authentication usernames and passwords are removed for every WebView
                // in the app.
                WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
            });
            // The UI-thread work above runs later, so "" means the clearing was started, not that
            // it has finished.
            return origin != null ? "" : "cookies and cache cleared;"
                    + " site storage kept, because the app's own"
                    + " address was not known";
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage()
                    : "unknown error";
            return "Not cleared: " + msg;
        }
    }

    // Scheme, host and port of an address, lower-cased; null without scheme or host.
    private Triple<String, String, Integer> originOf(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getScheme() != null && uri.getHost() != null)
                return new Triple<>(uri.getScheme().toLowerCase(Locale.ROOT),
                        uri.getHost().toLowerCase(Locale.ROOT), portOf(uri));
        }
        return null;
    }

    // The explicit port, else the scheme's default, else -1.
    private int portOf(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        String scheme = uri.getScheme() != null
                ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
        if ("https".equals(scheme)) return 443;
        if ("http".equals(scheme)) return 80;
        return -1;
    }

    @JavascriptInterface
    public boolean hasLocalNetwork() {
        // Below SDK 37 the answer is always true. From 37 on, it is the current state of the
        // runtime permission.
        if (Build.VERSION.SDK_INT < 37) return true;
        return ContextCompat.checkSelfPermission(activity, LOCAL_NETWORK)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // Before Android 37 there is nothing to ask; the answer comes through localNetworkAnswered.
    @JavascriptInterface
    public void requestLocalNetwork() {
        // Both branches run on the UI thread, so even the immediate answer below 37 reaches the
        // page later as an event.
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < 37)
                localNetworkAnswered(true);
            else
                activity.localNetworkRequest.launch(LOCAL_NETWORK);
        });
    }

    @JavascriptInterface
    public void setFullscreen(boolean full) {
        // Hidden system bars return briefly after a swipe from the screen edge and then hide
        // again.
        activity.runOnUiThread(() -> {
            Window w = activity.getWindow();
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(w, w.getDecorView());
            if (full) {
                c.hide(WindowInsetsCompat.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else c.show(WindowInsetsCompat.Type.systemBars());
        });
    }

    // The system's dynamic colors, as a light and a dark set; "" before Android 12.
    @JavascriptInterface
    public String systemColors() {
        // Below API 31 this returns "" without any lookup, and any failure while building the JSON
        // returns "" too. The page gets a light and a dark object, each mapping roles to colors
        // read by resource name.
        if (Build.VERSION.SDK_INT < 31) return "";
        try {
        return new org.json.JSONObject()
            .put("light", new org.json.JSONObject()
                .put("", systemColor("system_neutral1_10"))
                .put("", systemColor("system_neutral1_900"))
                .put("muted", systemColor("system_neutral2_700"))
                .put("line", systemColor("system_neutral2_200"))
                .put("link", systemColor("system_accent1_600"))
                .put("accent", systemColor("system_accent3_600"))
                .put("code", systemColor("system_neutral1_50")))
            .put("dark", new org.json.JSONObject()
                .put("", systemColor("system_neutral1_900"))
                .put("", systemColor("system_neutral1_50"))
                .put("muted", systemColor("system_neutral2_200"))
                .put("line", systemColor("system_neutral2_700"))
                .put("link", systemColor("system_accent1_200"))
                .put("accent", systemColor("system_accent3_200"))
                .put("code", systemColor("system_neutral1_800")))
            .toString();
        } catch (Exception e) {
            return "";
        }
    }

    // One android.R.color entry, looked up by name.
    private String systemColor(String name) throws ReflectiveOperationException {
        // Reflection reads the resource id of the named android.R.color field. An unknown name
        // throws NoSuchFieldException, which systemColors turns into "".
        int id = android.R.color.class
                .getField(name).getInt(null);
        // The mask keeps the low 24 RGB bits and drops alpha, so 0xFF1A73E8 becomes 0x1A73E8.
        return String.format("",
                activity.getColor(id) & 0xffffff);
    }

    // Shows the source browser between top and bottom (in dp): on the address if
    // it is http(s), else on the saved file.
    @JavascriptInterface
    public void showSource(String url, String fallbackPath, int top, int bottom) {
        // All view work runs on the UI thread. The overlay is made once, added over the content
        // root and reused by every later call.
        activity.runOnUiThread(() -> {
            ViewGroup root = activity.findViewById(android.R.id.content);
            // density turns dp into pixels. top 56 and bottom 600 at density 2.5 give a top margin
            // of 140 px and a height of 1360 px.
            float d = activity.getResources().getDisplayMetrics().density;
            WebView v = source;
            if (v == null) {
                v = new WebView(activity);
                // The overlay accepts third-party cookies and has DOM storage, and all navigation
                // and certificate handling goes through the Bridge's own client.
                CookieManager.getInstance().setAcceptThirdPartyCookies(v, true);
                v.getSettings().setDomStorageEnabled(true);
                v.setWebViewClient(new Bridge$showSource$1$view$1$1(this));
                v.setWebChromeClient(new WebChromeClient());
                root.addView(v);
                source = v;
            }
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) ((bottom - top) * d));
            p.topMargin = (int) (top * d);
            v.setLayoutParams(p);
            v.setVisibility(View.VISIBLE);
            String tgt = !url.isEmpty() ? url : fallbackPath;
            // The load is skipped when the target is unchanged, so calls that only move or resize
            // the overlay do not reload its page.
            if (!tgt.equals(sourceTarget)) {
                sourceTarget = tgt;
                // Web addresses run with scripts on and file access off, and a saved file loads
                // with scripts off and file access on. A url that is not http(s) with an empty
                // fallback loads nothing, but sourceTarget is still updated.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    v.getSettings().setJavaScriptEnabled(true);
                    v.getSettings().setAllowFileAccess(false);
                    // mainUrl is set before loading, so a certificate error on this first request
                    // already matches the page.
                    mainUrl = url;
                    v.loadUrl(url);
                } else if (!fallbackPath.isEmpty()) {
                    v.getSettings().setJavaScriptEnabled(false);
                    v.getSettings().setAllowFileAccess(true);
                    v.loadUrl(android.net.Uri.fromFile(
                            new File(fallbackPath)).toString());
                }
            }
        });
    }

    // Tells the page the source view's address, certificate and certificate error.
    void reportSource(WebView view, String url) {
        // The overlay's client calls this when a page starts, when it finishes, on each history
        // update and on a main-page certificate error.
        try {
            // A certificate is read only when loading is done, no certificate error is recorded
            // and the address is the view's current one, so while a page loads, cert is null.
            SslCertificate certificate = !loading && sslError == null
                    && Intrinsics.areEqual(url, view.getUrl()) ? view.getCertificate() : null;
            Object cert;
            // Only https pages report a certificate, and http or file pages send cert as null.
            if (certificate != null && url.startsWith("https://")) {
                SslCertificate.DName issuedTo = certificate.getIssuedTo();
                String subject = issuedTo != null && issuedTo.getCName() != null
                        ? issuedTo.getCName() : "";
                // The issuer's organization, else its common name.
                SslCertificate.DName issuedBy = certificate.getIssuedBy();
                String issuer = issuedBy != null ? issuedBy.getOName() : null;
                if (issuer == null || issuer.isEmpty()) {
                    SslCertificate.DName issuedByAgain = certificate.getIssuedBy();
                    String common = issuedByAgain != null ? issuedByAgain.getCName() : null;
                    issuer = common != null ? common : "";
                }
                // until is in milliseconds since the epoch, or 0 when the certificate has no end
                // date.
                Date until = certificate.getValidNotAfterDate();
                cert = new JSONObject().put("", subject).put("", issuer)
                        .put("until", until != null ? until.getTime() : 0L);
            } else {
                cert = JSONObject.NULL;
            }
            // The detail always has url, cert and sslError, with JSON null for the last two when
            // they are absent.
            String detail = new JSONObject().put("url", url).put("cert", cert)
                    .put("sslError", sslError != null ? sslError : JSONObject.NULL)
                    .toString();
            WebView w = webView;
            if (w != null) w.post(() -> {
                WebView v = webView;
                if (v != null) v.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('duckeye-source-page', {detail: "
                                + detail + "}))", null);
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hides the overlay without destroying it, so its page, history and sourceTarget stay for the
     * next showSource.
     */
    @JavascriptInterface
    public void hideSource() {
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v != null)
                v.setVisibility(View.GONE);
        });
    }

    // Takes the source view's page over as a saved page.
    @JavascriptInterface
    public void readSource() {
        // Does nothing if the overlay was never made or has no address yet.
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v == null) return;
            String url = v.getUrl();
            if (url == null) return;
            // The outerHTML value comes back as a JSON-encoded string literal. JSONTokener decodes
            // it, and a value that is not a string, such as null, yields no html.
            v.evaluateJavascript(
                    "document.documentElement.outerHTML",
                    raw -> {
                        // The overlay is hidden as soon as the script answers, even when nothing
                        // is saved afterwards.
                        v.setVisibility(View.GONE);
                        String html = null;
                        try {
                            Object parsed = new org.json.JSONTokener(
                                    raw != null ? raw : "").nextValue();
                            html = (parsed instanceof String)
                                    ? (String) parsed : null;
                        } catch (Exception ignored) {}
                        // Empty or undecodable HTML is dropped, and so is any page whose address
                        // is not http(s), such as a saved file shown in the overlay.
                        if (html == null || html.isEmpty()) return;
                        // Only pages from the web are taken over.
                        if (!(url.startsWith("http://")
                                || url.startsWith("https://")))
                            return;
                        try {
                            File dir = new File(activity.getCacheDir(),
                                    "browser");
                            dir.mkdirs();
                            // Only the 19 newest earlier pages are kept.
                            File[] keep = dir.listFiles();
                            // drop(…, 19) skips the 19 newest files and deletes the rest. With 25
                            // files, 6 are deleted, and the new page makes 20.
                            if (keep != null) for (Object f : CollectionsKt.drop(ArraysKt.sortedWith(keep,
                                    new Bridge$readSource$lambda$58$lambda$57$$inlined$sortedByDescending$1<>()),
                                    19)) ((File) f).delete();
                            File out = new File(dir,
                                    "page-" + System.currentTimeMillis() + ".html");
                            try (java.io.FileOutputStream fos =
                                    new java.io.FileOutputStream(out)) {
                                fos.write(html.getBytes(Charsets.UTF_8));
                            }
                            // The saved page enters the pending fields and the page is told, the
                            // same way as a page saved in the in-app browser.
                            acceptPage(out.getAbsolutePath(), url);
                            notifyPage();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        });
    }

    /**
     * Saves the overlay's HTML as a snapshot file and reports its path in a 'duckeye-snapshot'
     * event, without touching the pending fields. Unlike readSource, it keeps the overlay visible,
     * accepts any address, records "" when the view has none, and saves empty HTML too.
     */
    @JavascriptInterface
    public void snapshotSource() {
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v == null) return;
            String url = v.getUrl();
            if (url == null) url = "";
            final String address = url;
            v.evaluateJavascript(
                    "document.documentElement.outerHTML",
                    raw -> {
                        try {
                        String html = null;
                        try {
                            Object parsed = new org.json.JSONTokener(
                                    raw != null ? raw : "").nextValue();
                            html = (parsed instanceof String)
                                    ? (String) parsed : null;
                        } catch (Exception ignored) {}
                        if (html == null) return;
                        File dir = new File(activity.getCacheDir(),
                                "snapshots");
                        dir.mkdirs();
                        // Only the 4 newest earlier snapshots are kept.
                        File[] old = dir.listFiles();
                        // The 4 newest old snapshots are kept, so at most five files remain after
                        // the new one is written.
                        if (old != null) for (Object f : CollectionsKt.drop(ArraysKt.sortedWith(old,
                                new Bridge$snapshotSource$lambda$52$lambda$51$$inlined$sortedByDescending$1<>()),
                                4)) ((File) f).delete();
                        File out = new File(dir,
                                "snap-" + System.currentTimeMillis() + ".html");
                        try (java.io.FileOutputStream hs = new java.io.FileOutputStream(out)) {
                            hs.write(html.getBytes(Charsets.UTF_8));
                        }
                        String detail = new JSONObject()
                                .put("path", out.getAbsolutePath())
                                .put("url", address).toString();
                        WebView v2 = webView;
                        if (v2 == null) return;
                        // This callback already runs on the UI thread, so the event is dispatched
                        // directly without a post.
                        v2.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent("
                                + "'duckeye-snapshot', {detail: " + detail + "}))",
                                null);
                        } catch (IOException | JSONException e) {
                            throw new RuntimeException(e);
                        }
                    });
        });
    }

    /**
     * Only http(s) addresses go through. Unlike showSource, this always loads, even the same
     * address again, and it leaves sourceTarget as it was.
     */
    @JavascriptInterface
    public void sourceGo(String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return;
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v == null) return;
            v.getSettings().setJavaScriptEnabled(true);
            v.getSettings().setAllowFileAccess(false);
            mainUrl = url;
            // With sourceTarget unchanged, a later showSource whose target equals the old one does
            // not reload.
            v.loadUrl(url);
        });
    }

    /**
     * Accepts "back", "forward" and "reload", and any other word is ignored. Back or forward at
     * the end of the history does nothing.
     */
    @JavascriptInterface
    public void sourceNav(String what) {
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v == null) return;
            switch (what) {
                case "back" -> { if (v.canGoBack()) v.goBack(); }
                case "forward" -> { if (v.canGoForward()) v.goForward(); }
                case "reload" -> v.reload();
                default -> { }
            }
        });
    }

    /**
     * The listener is replaced on each call and reports only when a search is done, with the
     * active match index and the total count. An empty query clears the highlights instead of
     * searching.
     */
    @JavascriptInterface
    public void sourceFind(String query) {
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v == null) return;
            v.setFindListener((active, count, done) -> {
                if (!done) return;
                WebView w = webView;
                if (w != null) w.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent("
                                + "'duckeye-source-found', {detail: {active: "
                                + active + ", count: " + count + "}}))", null);
            });
            if (query.isEmpty()) v.clearMatches();
            else v.findAllAsync(query);
        });
    }

    /**
     * fwd true moves to the next match and false to the previous one, within the last findAllAsync
     * search.
     */
    @JavascriptInterface
    public void sourceFindNext(boolean fwd) {
        activity.runOnUiThread(() -> {
            WebView v = source;
            if (v != null) v.findNext(fwd);
        });
    }

    // Loads the HTML into a script-less WebView that goes to the print dialog.
    @JavascriptInterface
    public void print(String title, String html) {
        // A fresh WebView is made for each call. The printing field holds the latest one, and each
        // call replaces it.
        activity.runOnUiThread(() -> {
            WebView holder = new WebView(activity);
            holder.getSettings().setJavaScriptEnabled(false);
            // The client starts the print job once the HTML has finished loading, so printing
            // never sees a half-loaded page.
            holder.setWebViewClient(new Bridge$print$1$1(this, title));
            printing = holder;
            holder.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        });
    }

    @JavascriptInterface
    public void pickFile() {
        // The system picker shows files of any type. The chosen URI goes to accept as a VIEW
        // intent, so it lands in the uri field, and the page is told only when accept took it.
        android.content.Intent pick = new android.content.Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        activity.runOnUiThread(() -> activity.launchForResult(pick, result -> {
            if (result != null && result.getData() != null && result.getData().getData() != null)
                if (accept(new android.content.Intent(Intent.ACTION_VIEW, result.getData().getData())))
                    notifyPage();
            return Unit.INSTANCE;
        }));
    }

    // Offers an http(s) address, or a file under the app's cache, to other apps.
    @JavascriptInterface
    public void openWith(String path, String mime) throws IOException {
        // Addresses that are not http(s) are treated as file paths.
        Uri parsed = Uri.parse(path);
        android.content.Intent view;
        if (!"http".equals(parsed.getScheme()) && !"https".equals(parsed.getScheme())) {
            File f = new File(path);
            // Canonical paths resolve ".." and links before the prefix test, so cache/../files/x
            // resolves outside the cache and the method returns.
            if (!f.getCanonicalPath().startsWith(
                    activity.getCacheDir().getCanonicalPath()))
                return;  // only files under the app's cache are handed out
            Uri content = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", f);
            // A missing mime becomes text/plain, and the read grant goes to whichever app the user
            // picks.
            view = new android.content.Intent(Intent.ACTION_VIEW)
                    .setDataAndType(content, mime != null ? mime : "text/plain")
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            view = new android.content.Intent(Intent.ACTION_VIEW, parsed);
        }
        activity.runOnUiThread(() -> activity.startActivity(
                Intent.createChooser(view, null)));
    }

    // Asks the page whether it handled the back key; false when there is no page.
    public void back(Function1<Boolean, Unit> answer) {
        // The callback gets true only when window.duckeyeBack returns the string "handled".
        // evaluateJavascript delivers it JSON-quoted, which is why the quoted form is compared.
        WebView w = webView;
        // With no main view, the answer is false at once, without any script.
        if (w == null) { answer.invoke(false); return; }
        w.evaluateJavascript(
                "window.duckeyeBack ? window.duckeyeBack() : 'exit'",
                value -> answer.invoke(
                        Boolean.valueOf("\"handled\"".equals(value))));
    }

    /**
     * An empty nested class. The static Companion instance below has no members to call.
     */
    public static final class Companion {
    }

    // The source browser overlay, made on first use.
    private WebView source;

    // The WebView being printed.
    private WebView printing;

    public static final Companion Companion = new Companion();
}

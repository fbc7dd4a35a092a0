// Stand-in for the app's Rust core, a native program that is not in these files.
// It keeps and logs each message the page posts through ipc, so a run can show them,
// and serves the plainest start page.
package org.valdefen.duckeye;

import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Rust {
    public static final String START_URL = "http://duckeye.localhost/";

    // Each message as web view id, page address, message.
    public static final List<List<String>> messages = new CopyOnWriteArrayList<>();

    public static void ipc(String webViewId, String url, String message) {
        messages.add(Arrays.asList(webViewId, url, message));
        Log.i("Rust", "ipc from " + webViewId + " at " + url + ": " + message);
    }

    public static WebResourceResponse page(String url) {
        if (!url.startsWith(START_URL)) return null;
        byte[] html = "<!doctype html><title>duckeye</title>".getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(html));
    }
}

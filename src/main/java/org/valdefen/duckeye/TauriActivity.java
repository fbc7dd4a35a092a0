package org.valdefen.duckeye;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

// The shell: one web view on the Rust core's start page, with the page's ipc joined.
public abstract class TauriActivity extends ComponentActivity {
    public void onWebViewCreate(RustWebView webView) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        onWebViewCreate(webView);
        new Ipc(webView, client);
        setContentView(webView);
        webView.loadUrl(Rust.START_URL);
    }
}

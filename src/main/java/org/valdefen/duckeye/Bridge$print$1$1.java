/*
 * A WebViewClient for a print-only WebView. When the page finishes loading, it gets the activity's
 * print service and sends the finished view as one print job with default print attributes.
 */
package org.valdefen.duckeye;

import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class Bridge$print$1$1 extends WebViewClient {
    public final Bridge bridge;

    public final String title;

    public Bridge$print$1$1(Bridge bridge, String title) {
        this.bridge = bridge;
        this.title = title;
    }

    // Once the HTML has loaded, it goes to the system print dialog.
    @Override
    public final void onPageFinished(WebView view, String url) {
        PrintManager manager = (PrintManager) bridge.activity.getSystemService("print");
        // The job name has a "duckeye: " prefix, while the document adapter gets the bare title. A
        // title "Notes" gives the job "duckeye: Notes".
        manager.print("duckeye: " + title, view.createPrintDocumentAdapter(title),
                new PrintAttributes.Builder().build());
    }
}

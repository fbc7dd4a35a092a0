package org.valdefen.duckeye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part under Robolectric: starts MainActivity with the intent given as -Dintent
// (none: a plain launch; duckeye:...: that link; other text: a SEND of it), lets it load
// its page and prints what the page sees.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String given = System.getProperty("intent", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (given.startsWith("duckeye:")) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given));
        else if (!given.isEmpty())
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, given);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RustWebView web = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        System.out.println("page: " + web.getUrl());
        System.out.println("takeShare: " + activity.bridge.takeShare());
    }
}

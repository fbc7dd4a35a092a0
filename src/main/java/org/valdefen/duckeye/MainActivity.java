/*
 * Hands each incoming intent to a Bridge and attaches the Bridge to the web view once it exists.
 * Back presses are sent to the page first, and the activity closes only if the page did not handle
 * them. It also offers a launch-for-result helper with a single callback slot, and a permission
 * request whose answer goes to the Bridge.
 */
package org.valdefen.duckeye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainActivity extends TauriActivity {
  public static final int DEFAULT_FLAGS = 0;

  public final Bridge bridge = new Bridge(this);

  @Override
  public final void onWebViewCreate(RustWebView webView) {
    this.bridge.attach(webView);
  }

  /**
   * Result launchers have to be registered before the activity starts, which is why this one is
   * assigned in the constructor.
   */
  public final ActivityResultLauncher<Intent> activityLauncher;

  // The callback of the launch in flight; activityLauncher hands it the result.
  public Function1<ActivityResult, Unit> resultCallback;

  public final ActivityResultLauncher<String> localNetworkRequest = this.registerForActivityResult(
    new ActivityResultContracts.RequestPermission(), granted -> this.bridge.localNetworkAnswered(granted));

  /**
   * There is one callback slot. If B is launched before A returns, A's result goes to B's
   * callback, and B's own result then finds the slot empty and is dropped.
   */
  public final void launchForResult(Intent intent, Function1<ActivityResult, Unit> callback) {
    this.resultCallback = callback;
    this.activityLauncher.launch(intent);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge system bars, applied by the implementation for this API level.
    EdgeToEdge.enable(this);

    // Set when the app is reopened from recents. The intent is then an old one and is not accepted
    // again.
    boolean restored = (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

    // A fresh launch is handed to the bridge before super.onCreate. A restore from saved state
    // skips this step too.
    if (savedInstanceState == null && !restored) {
      this.bridge.accept(this.getIntent());
    }

    super.onCreate(savedInstanceState);

    View content = this.findViewById(android.R.id.content);

    // Edge-to-edge drawing puts content behind the system bars, so the content view is padded by
    // their insets.
    ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // The activity leaves when the page did not handle back.
        MainActivity.this.bridge.back(handled -> {
          if (!handled) MainActivity.this.finish();
          return Unit.INSTANCE;
        });
      }
    });
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that getIntent returns this newer one.
    this.setIntent(intent);
    // The page is told only when the bridge accepted the intent.
    if (this.bridge.accept(intent)) {
      this.bridge.notifyPage();
    }
  }

  public MainActivity() {
    super();
    this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      Function1<ActivityResult, Unit> callback = this.resultCallback;
      // The slot is cleared before the call, so a launch made inside the callback keeps its own
      // callback.
      this.resultCallback = null;
      if (callback != null) callback.invoke(result);
    });
  }
}

package org.valdefen.duckeye;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import unnamed.f;
import unnamed.g50;
import unnamed.gv;
import unnamed.h50;
import unnamed.hw;
import unnamed.kf;
import kotlin.jvm.functions.Function1;
import unnamed.lf;
import unnamed.mf;
import unnamed.nf;
import unnamed.nk;
import kotlin.Unit;
import unnamed.of;
import unnamed.pf;
import unnamed.v1;
import unnamed.v2;
import unnamed.w1;
import unnamed.y80;

public final class MainActivity extends TauriActivity {
  public static final int DEFAULT_FLAGS = 0;

  public final Bridge bridge = new Bridge(this);

  @Override
  public final void onWebViewCreate(RustWebView webView) {
    this.bridge.attach(webView);
  }

  public final w1 activityLauncher;

  // The callback of the launch in flight; nk hands it the result.
  public Function1<Object, Unit> resultCallback;

  public final w1 localNetworkRequest = this.registerForActivityResult(new v1(0), granted -> {
    this.bridge.localNetworkAnswered((Boolean) granted);
    return Unit.INSTANCE;
  });

  public final void launchForResult(Intent intent, Function1<Object, Unit> callback) {
    this.resultCallback = callback;
    this.activityLauncher.a(intent);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge system bars, applied by the implementation for this API level.
    g50 detectDarkMode = g50.e;
    var style = new h50(
      0, 0, detectDarkMode);
    var lightStyle = new h50(
      kf.a,
      kf.b,
      detectDarkMode
    );
    View decorView = this.getWindow().getDecorView();
    boolean statusBarDark = detectDarkMode.invoke(decorView.getResources());
    boolean navigationBarDark = detectDarkMode.invoke(decorView.getResources());

    gv impl;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      impl = new pf();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      impl = new of();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      impl = new nf();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      impl = new mf();
    } else {
      impl = new lf();
    }

    impl.r(style, lightStyle, this.getWindow(), decorView, statusBarDark, navigationBarDark);
    impl.a(this.getWindow());

    boolean restored = (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

    if (savedInstanceState == null && !restored) {
      this.bridge.accept(this.getIntent());
    }

    super.onCreate(savedInstanceState);

    View content = this.findViewById(android.R.id.content);

    y80.u(content, new v2(13));

    getOnBackPressedDispatcher().a(this, new hw(true) {
      @Override
      public void a() {
        MainActivity.this.bridge.back(new f(1, MainActivity.this));
      }
    });
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.setIntent(intent);
    if (this.bridge.accept(intent)) {
      this.bridge.notifyPage();
    }
  }

  public MainActivity() {
    super();
    this.activityLauncher = this.registerForActivityResult(new v1(1), new nk(this));
  }
}

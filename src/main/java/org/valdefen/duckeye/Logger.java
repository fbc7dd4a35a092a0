package org.valdefen.duckeye;

import android.text.TextUtils;

public final class Logger {
  public static final class Companion {
    // Joins the segments with "/"; the joined text is not used.
    public static void joinSegments(String... segments) {
      if (segments.length == 0) {
        return;
      }
      TextUtils.join("/", segments);
    }
  }
}

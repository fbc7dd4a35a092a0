package org.valdefen.duckeye;

public final class BuildConfig {
}

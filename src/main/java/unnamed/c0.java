package unnamed;

import android.content.pm.PackageManager;

public final class c0 {
    // The flags for reading the requested permissions, API 33 and up.
    public static PackageManager.PackageInfoFlags b() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}

/*
 * Stand-in for androidx.core.content.pm.PackageInfoCompat (the androidx core AAR is not served by
 * the reachable registries): hands on to the platform's PackageInfo.
 */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public class PackageInfoCompat {
    @SuppressWarnings("deprecation")
    public static long getLongVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
}

/*
 * Stand-in for androidx.core.content.ContextCompat (the androidx core AAR is not served by the
 * reachable registries): hands on to the platform's Context.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

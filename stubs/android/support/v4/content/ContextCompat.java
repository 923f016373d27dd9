/*
 * Stand-in for the support library's ContextCompat, which no registry here serves.
 * Hands on to the platform calls that it wraps.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // This needs API 26, unlike the library version, which falls back to startService on older
        // releases.
        context.startForegroundService(intent);
    }
}

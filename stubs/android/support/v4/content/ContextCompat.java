/*
 * Stand-in for the Android support library's ContextCompat, which no reachable registry serves:
 * only the call that the app makes, done by the framework's own permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Needs API 23, unlike the support library.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

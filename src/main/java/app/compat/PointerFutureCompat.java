/*
 * Fetches the system hand pointer icon and completes a CompletableFuture with a given value.
 */
package app.compat;

import android.content.Context;
import android.view.PointerIcon;

import java.util.concurrent.CompletableFuture;

public final class PointerFutureCompat {
    public static PointerIcon getSystemPointerIcon(Context context) {
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND);
    }

    public static void completeFuture(CompletableFuture future, Object value) {
        // The boolean from complete, which is false when the future was already finished, is
        // dropped.
        future.complete(value);
    }
}

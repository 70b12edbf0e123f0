/*
 * Forwards system-window and system-gesture insets to a WindowInsets.Builder; each call replaces
 * the builder's earlier value for that inset kind.
 */
package app.compat;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class InsetsBuilderCompat {
    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }
}

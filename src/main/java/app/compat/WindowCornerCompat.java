package app.compat;

import android.app.Notification;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/**
 * Reads the top-right rounded display corner from window insets and sets a big-picture content
 * description.
 */
public final class WindowCornerCompat {
    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        // Returns null when the display has no rounded corner at that position.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static void setContentDescription(Notification.BigPictureStyle style, CharSequence description) {
        style.setContentDescription(description);
    }
}

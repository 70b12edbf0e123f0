package app.compat;

import android.app.Notification;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/**
 * Reads the top-left rounded corner from insets, sets an Icon as a big picture, and sets flags and
 * a link Uri on a ContentInfo.Builder.
 */
public final class WindowInsetsIconCompat {
    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static void setBigPictureIcon(Notification.BigPictureStyle style, Icon bigPictureIcon) {
        // Icon overload of bigPicture, used by BigPictureStyleCompat on API 31 and above; it
        // accepts non-bitmap icon types as well.
        style.bigPicture(bigPictureIcon);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }
}

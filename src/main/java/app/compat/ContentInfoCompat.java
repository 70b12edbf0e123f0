/*
 * Static one-line forwarders that set big-picture collapsed visibility, ContentInfo extras and a
 * view's receive-content MIME types.
 */
package app.compat;

import android.app.Notification;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;

public final class ContentInfoCompat {
    public static void showBigPictureWhenCollapsed(Notification.BigPictureStyle style, boolean showWhenCollapsed) {
        style.showBigPictureWhenCollapsed(showWhenCollapsed);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    public static void setOnReceiveContentListener(View view, String[] mimeTypes) {
        // Passing a null listener along with the MIME types leaves the view with no
        // receive-content listener.
        view.setOnReceiveContentListener(mimeTypes, null);
    }
}

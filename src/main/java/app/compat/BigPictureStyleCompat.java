/*
 * Turns the picture, optional large icon and summary text held here into a platform
 * Notification.BigPictureStyle attached to the builder passed to apply. Each platform call goes
 * through one of three nested helper classes or a sibling compat class, so methods added in newer
 * API levels sit behind the Build.VERSION.SDK_INT checks in apply. On newer releases icons are
 * converted with IconCompat.toIcon, and older ones fall back to raw bitmaps.
 */
package app.compat;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

public final class BigPictureStyleCompat extends NotificationStyle {
    /**
     * Image shown in the expanded notification; when null, apply leaves the style without a big
     * picture.
     */
    public IconCompat picture;
    public IconCompat bigLargeIcon;
    /**
     * apply touches the large icon only when this is true, and then a null bigLargeIcon clears it
     * by passing a null bitmap.
     */
    public boolean showLargeIcon;

    @Override
    public final void apply(PlatformNotificationBuilder builder) {
        int sdkInt = Build.VERSION.SDK_INT;
        Notification.Builder platformBuilder = builder.builder;
        // Building the style from the platform builder binds it to that builder, so later setters
        // act on the notification being built.
        Notification.BigPictureStyle bigPicture = BigPictureHelper.createBigPictureStyle(platformBuilder);
        Notification.BigPictureStyle style = BigPictureHelper.setBigContentTitle(bigPicture, bigContentTitle);
        IconCompat icon = this.picture;
        Context context = builder.context;
        if (icon != null) {
            // From API 31 any icon type is passed as an Icon. Earlier releases accept only a
            // Bitmap, so non-bitmap pictures are skipped there.
            if (sdkInt >= Build.VERSION_CODES.S) {
                StyleSetterHelper.setBigPictureIcon(style, icon.toIcon(context));
            } else if (icon.getType() == IconCompat.TYPE_BITMAP) {
                style = BigPictureHelper.setBigPicture(style, this.picture.getBitmap());
            }
        }
        if (this.showLargeIcon) {
            IconCompat iconCompat = this.bigLargeIcon;
            if (iconCompat != null) {
                // The Icon overload needs API 23. Below that, only bitmap-type icons are kept and
                // anything else is cleared to null.
                if (sdkInt >= Build.VERSION_CODES.M) {
                    ApiLevelStyleHelper.setLargeIconApi23(style, iconCompat.toIcon(context));
                } else if (iconCompat.getType() == IconCompat.TYPE_BITMAP) {
                    BigPictureHelper.setBigLargeIconBitmap(style, this.bigLargeIcon.getBitmap());
                } else {
                    BigPictureHelper.setBigLargeIconBitmap(style, null);
                }
            } else {
                BigPictureHelper.setBigLargeIconBitmap(style, null);
            }
        }
        // summaryTextSet tells a summary that was set on purpose, including null, apart from one
        // that was never set.
        if (summaryTextSet) {
            BigPictureHelper.setSummaryText(style, summaryText);
        }
        // On API 31 and above, the picture is hidden in the collapsed view and the content
        // description is cleared.
        if (sdkInt >= Build.VERSION_CODES.S) {
            StyleSetterHelper.setShowWhenCollapsed(style, false);
            StyleSetterHelper.setDescription(style, null);
        }
    }

    @Override
    public final String getClassName() {
        // Reports the androidx NotificationCompat BigPictureStyle class name for this style, not
        // this class's own name.
        return "androidx.core.app.NotificationCompat$BigPictureStyle";
    }

    public static final class ApiLevelStyleHelper {
        public static void setLargeIconApi23(Notification.BigPictureStyle style, Icon bigLargeIcon) {
            ResourceServiceCompat.setBigLargeIcon(style, bigLargeIcon);
        }
    }

    public static final class BigPictureHelper {
        public static Notification.BigPictureStyle setBigPicture(Notification.BigPictureStyle style, Bitmap bitmap) {
            return style.bigPicture(bitmap);
        }

        public static Notification.BigPictureStyle createBigPictureStyle(Notification.Builder builder) {
            return new Notification.BigPictureStyle(builder);
        }

        public static Notification.BigPictureStyle setBigContentTitle(Notification.BigPictureStyle style, CharSequence title) {
            return style.setBigContentTitle(title);
        }

        public static void setBigLargeIconBitmap(Notification.BigPictureStyle style, Bitmap largeIcon) {
            style.bigLargeIcon(largeIcon);
        }

        public static void setSummaryText(Notification.BigPictureStyle style, CharSequence summaryText) {
            style.setSummaryText(summaryText);
        }
    }

    public static final class StyleSetterHelper {
        public static void setBigPictureIcon(Notification.BigPictureStyle style, Icon pictureIcon) {
            WindowInsetsIconCompat.setBigPictureIcon(style, pictureIcon);
        }

        public static void setDescription(Notification.BigPictureStyle style, CharSequence description) {
            WindowCornerCompat.setContentDescription(style, description);
        }

        public static void setShowWhenCollapsed(Notification.BigPictureStyle style, boolean showWhenCollapsed) {
            ContentInfoCompat.showBigPictureWhenCollapsed(style, showWhenCollapsed);
        }
    }
}

/*
 * Collects notification settings in public fields through chained setters and turns them into a
 * platform Notification in build. The icon, flags, sound and timestamp are written straight onto
 * the held Notification, while the rest wait until build hands this object to
 * PlatformNotificationBuilder. An attached NotificationStyle is applied to the platform builder
 * before building and adds its extras to the result afterward, so the style must be set before
 * build is called.
 */
package app.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import com.gartadex.R;

import java.util.ArrayList;

public final class NotificationBuilderCompat {
    /**
     * The list reference is final; callers add actions to it instead of replacing it.
     */
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public boolean autoCancel;
    public String channelId;
    /**
     * 0 equals Notification.COLOR_DEFAULT, meaning no accent color was chosen.
     */
    public int color = 0;
    public PendingIntent contentIntent;
    public CharSequence contentText;
    public CharSequence contentTitle;
    public final Context context;
    public Bundle extras;
    public String groupKey;
    public boolean isGroupSummary;
    public IconCompat iconCompat;
    public boolean localOnly = false;
    public final ArrayList<NotificationMessage> messages = new ArrayList<>();
    public int number;
    /**
     * Created in the constructor and edited directly by setAutoCancel, setSound and setSmallIcon.
     */
    public final Notification notification;
    public NotificationStyle style;
    @Deprecated
    public final ArrayList<String> legacyPeople;
    /**
     * Always true, because the constructor is its only assignment.
     */
    public final boolean highPriority;
    public final ArrayList<NotificationAction> invisibleActions = new ArrayList<>();
    public int priority;
    public boolean showWhen = true;
    public int visibility = 0;

    public static final class AudioAttributesHelper {
        public static AudioAttributes.Builder newBuilder() {
            return new AudioAttributes.Builder();
        }

        public static AudioAttributes.Builder setUsage(AudioAttributes.Builder builder, int usage) {
            return builder.setUsage(usage);
        }

        public static AudioAttributes.Builder setContentType(AudioAttributes.Builder builder, int contentType) {
            return builder.setContentType(contentType);
        }

        public static AudioAttributes build(AudioAttributes.Builder builder) {
            return builder.build();
        }

        public static AudioAttributes.Builder setLegacyStreamType(AudioAttributes.Builder builder, int streamType) {
            return builder.setLegacyStreamType(streamType);
        }
    }

    public NotificationBuilderCompat(Context context, String channelId) {
        Notification notification = new Notification();
        this.notification = notification;
        this.context = context;
        this.channelId = channelId;
        // The timestamp is fixed when this object is constructed, not when build runs.
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        this.priority = 0;
        this.legacyPeople = new ArrayList<>();
        this.highPriority = true;
    }

    public final NotificationBuilderCompat setAutoCancel(boolean enabled) {
        // Sets or clears only the auto-cancel bit (0x10). For example, flags 0x2 with enabled
        // becomes 0x12, and disabling brings it back to 0x2. The autoCancel field is left
        // unchanged.
        notification.flags = enabled ? notification.flags | Notification.FLAG_AUTO_CANCEL : notification.flags & ~Notification.FLAG_AUTO_CANCEL;
        return this;
    }

    public final NotificationBuilderCompat setSound(Uri sound) {
        this.notification.sound = sound;
        this.notification.audioStreamType = Notification.STREAM_DEFAULT;
        // The audio attributes mark the sound as notification sonification, next to the default
        // stream type.
        AudioAttributes.Builder builder = AudioAttributesHelper.newBuilder();
        builder = AudioAttributesHelper.setContentType(builder, AudioAttributes.CONTENT_TYPE_SONIFICATION);
        builder = AudioAttributesHelper.setUsage(builder, AudioAttributes.USAGE_NOTIFICATION);
        this.notification.audioAttributes = AudioAttributesHelper.build(builder);
        return this;
    }

    public final NotificationBuilderCompat setStyle(NotificationStyle notificationStyle) {
        // Setting the same style again does nothing, so setBuilder runs only when the style
        // changes. A null style is stored without any callback.
        if (this.style != notificationStyle) {
            this.style = notificationStyle;
            if (notificationStyle != null) {
                notificationStyle.setBuilder(this);
            }
        }
        return this;
    }

    // Caps text at 5120 characters
    public static CharSequence limitCharSequence(CharSequence charSequence) {
        if (charSequence == null) {
            return charSequence;
        }
        // A 6000-character text keeps only characters 0 to 5119; shorter text comes back as the
        // same object, and null passes through unchanged.
        return charSequence.length() > 5120 ? charSequence.subSequence(0, 5120) : charSequence;
    }

    public final Notification build() {
        PlatformNotificationBuilder impl = new PlatformNotificationBuilder(this);
        NotificationStyle notificationStyle = this.style;
        if (notificationStyle != null) {
            notificationStyle.apply(impl);
        }
        // Before API 24, the collected extras are copied onto the platform builder here, because
        // the platform build happens next.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            PlatformNotificationBuilder.ExtrasHelper.setExtras(impl.builder, impl.extras);
        }
        Notification result = PlatformNotificationBuilder.BuildHelper.build(impl.builder);
        // The style adds its extras to the built notification's bundle; this step is skipped when
        // that bundle is null.
        if (notificationStyle != null) {
            Bundle extras = result.extras;
            if (extras != null) {
                notificationStyle.addExtras(extras);
            }
        }
        return result;
    }

    public final NotificationBuilderCompat setLargeIcon(Bitmap bitmap) {
        IconCompat icon;
        if (bitmap == null) {
            icon = null;
        } else {
            // Before API 27, bitmaps larger than the dimension limits are scaled down with their
            // aspect ratio kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources resources = context.getResources();
                int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                    // With 200x200 limits, a 400x300 bitmap gives min(0.5, 0.667) = 0.5 and is
                    // scaled to 200x150. Math.max(1, …) avoids dividing by a zero-length side.
                    double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()), (double) maxHeight / Math.max(1, bitmap.getHeight()));
                    // Math.ceil rounds each scaled side up, so a side can reach the limit but
                    // never drops below its exact scaled value.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale), (int) Math.ceil(bitmap.getHeight() * scale), true);
                }
            }
            icon = IconCompat.createWithBitmap(bitmap);
        }
        this.iconCompat = icon;
        return this;
    }

    public final NotificationBuilderCompat setSmallIcon(int icon) {
        this.notification.icon = icon;
        return this;
    }

    public final NotificationBuilderCompat setContentTitle(CharSequence title) {
        this.contentTitle = limitCharSequence(title);
        return this;
    }

    public final NotificationBuilderCompat setContentText(CharSequence text) {
        this.contentText = limitCharSequence(text);
        return this;
    }

    public final NotificationBuilderCompat setNumber(int number) {
        this.number = number;
        return this;
    }

    public final NotificationBuilderCompat setContentIntent(PendingIntent intent) {
        this.contentIntent = intent;
        return this;
    }

    public final NotificationBuilderCompat setColor(int color) {
        this.color = color;
        return this;
    }

    public final NotificationBuilderCompat setShowWhen(boolean show) {
        this.showWhen = show;
        return this;
    }

    public final NotificationBuilderCompat setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
        return this;
    }

    public final NotificationBuilderCompat setGroup(String groupKey) {
        this.groupKey = groupKey;
        return this;
    }

    public final NotificationBuilderCompat setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }
}

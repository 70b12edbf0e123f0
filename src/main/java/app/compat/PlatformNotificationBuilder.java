package app.compat;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

/**
 * Copies a NotificationBuilderCompat's settings into a platform Notification.Builder on its
 * channel.
 */
public final class PlatformNotificationBuilder {
    public final NotificationBuilderCompat compat;
    public final Notification.Builder builder;
    public final Bundle extras = new Bundle();
    public final Context context;

    public PlatformNotificationBuilder(NotificationBuilderCompat compat) {
        this.compat = compat;
        this.context = compat.context;
        Notification notification = compat.notification;
        this.builder = new Notification.Builder(compat.context, compat.channelId)
                .setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setContentTitle(compat.contentTitle)
                .setContentText(compat.contentText)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setSound(notification.sound, notification.audioAttributes)
                .setNumber(compat.number)
                .setContentIntent(compat.contentIntent)
                .setColor(compat.color)
                .setShowWhen(compat.showWhen)
                .setLocalOnly(compat.localOnly)
                .setGroup(compat.groupKey)
                .setVisibility(compat.visibility);
        if (compat.iconCompat != null) {
            builder.setLargeIcon(compat.iconCompat.toIcon(context));
        }
        if (compat.extras != null) {
            extras.putAll(compat.extras);
        }
        ExtrasHelper.setExtras(builder, extras);
    }

    public static final class ExtrasHelper {
        public static void setExtras(Notification.Builder builder, Bundle extras) {
            builder.setExtras(extras);
        }
    }

    public static final class BuildHelper {
        public static Notification build(Notification.Builder builder) {
            return builder.build();
        }
    }
}

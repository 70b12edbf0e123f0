package app.compat;

import android.os.Bundle;

/**
 * A notification style kept on a NotificationBuilderCompat and applied to the platform builder on
 * build().
 */
public abstract class NotificationStyle {
    protected NotificationBuilderCompat builder;
    protected CharSequence bigContentTitle;
    protected CharSequence summaryText;
    protected boolean summaryTextSet = false;

    public void setBuilder(NotificationBuilderCompat builder) {
        this.builder = builder;
    }

    public abstract void apply(PlatformNotificationBuilder builder);

    public abstract String getClassName();

    // Records which support-library template the notification uses.
    public void addExtras(Bundle extras) {
        extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", getClassName());
    }
}

package app.compat;

import android.app.Notification;

public final class BigTextStyle extends NotificationStyle {
    public CharSequence bigText;

    public BigTextStyle bigText(CharSequence text) {
        this.bigText = NotificationBuilderCompat.limitCharSequence(text);
        return this;
    }

    public BigTextStyle setBigContentTitle(CharSequence title) {
        this.bigContentTitle = NotificationBuilderCompat.limitCharSequence(title);
        return this;
    }

    public BigTextStyle setSummaryText(CharSequence text) {
        this.summaryText = NotificationBuilderCompat.limitCharSequence(text);
        this.summaryTextSet = true;
        return this;
    }

    @Override
    public void apply(PlatformNotificationBuilder builder) {
        // Constructing the style with the builder attaches it to that builder.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder.builder)
                .setBigContentTitle(bigContentTitle)
                .bigText(bigText);
        if (summaryTextSet) {
            style.setSummaryText(summaryText);
        }
    }

    @Override
    public String getClassName() {
        return "androidx.core.app.NotificationCompat$BigTextStyle";
    }
}

package app.compat;

public final class NotificationAction {
}

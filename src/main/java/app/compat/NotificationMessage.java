package app.compat;

public final class NotificationMessage {
}

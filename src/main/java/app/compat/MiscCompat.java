/*
 * Single-call wrappers for view transition visibility, notification delegation, window insets, TLS
 * session tickets and binding a service with an executor.
 */
package app.compat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.view.View;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

public final class MiscCompat {
    public static void setTransitionVisibility(int visibility, View view) {
        view.setTransitionVisibility(visibility);
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Names a fixed package as the delegate allowed to post notifications on this app's
        // behalf.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void setTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    public static void setUseSessionTickets(SSLSocket sslSocket) {
        // Turns on session tickets so later connections can resume TLS sessions; the platform call
        // throws if the socket is not a platform-provided one.
        SSLSockets.setUseSessionTickets(sslSocket, true);
    }

    public static boolean bindServiceCompat(int flags, Context context, Intent intent, ServiceConnection connection, Executor executor) {
        // Callbacks on the connection run on the given executor. The boolean tells whether binding
        // started.
        return context.bindService(intent, flags, executor, connection);
    }

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }
}

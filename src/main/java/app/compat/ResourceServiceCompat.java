/*
 * Looks up system services by class, reads app colors without a theme, and forwards view,
 * big-picture and StaticLayout settings. Each lookup returns Object, so callers cast it to the
 * manager type they asked for.
 */
package app.compat;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.View;

import com.gartadex.R;

public final class ResourceServiceCompat {
    public static Object getNotificationManagerService(Context context) {
        // Class-based getSystemService needs API 23 and can return null when the service is not
        // available.
        return context.getSystemService(NotificationManager.class);
    }

    public static int getTextSecondaryColor(Resources resources) {
        return resources.getColor(R.color.text_secondary, null);
    }

    public static Object getAppOpsService(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static void setScrollIndicators(int indicators, View view) {
        view.setScrollIndicators(indicators);
    }

    public static void setBigLargeIcon(Notification.BigPictureStyle style, Icon largeIcon) {
        // Icon overload of bigLargeIcon, reached from BigPictureStyleCompat on API 23 and above.
        style.bigLargeIcon(largeIcon);
    }

    public static void setTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
        // Sets how the layout decides paragraph direction, for example fixed left-to-right or
        // first-strong detection.
        builder.setTextDirection(heuristic);
    }

    public static int getChipSpMotorTextColor(Resources resources) {
        return resources.getColor(R.color.chip_sp_motor_text, null);
    }
}

/*
 * Wraps a permission check, a color read, icon creation from a resource, a user-manager lookup,
 * icon tinting, a StrictMode option and a StaticLayout line limit.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.StrictMode;
import android.os.UserManager;
import android.text.StaticLayout;

import com.gartadex.R;

public final class SystemServiceCompat {
    public static int checkMediaLocationPermission(Context context) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process; it
        // never asks the user for the permission.
        return context.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION");
    }

    public static int getChipDpMotorTextColor(Resources resources) {
        return resources.getColor(R.color.chip_dp_motor_text, null);
    }

    public static Icon createIconWithResource(int resourceId, String packageName) {
        // The platform call takes the package name first, the reverse of this method's parameter
        // order.
        return Icon.createWithResource(packageName, resourceId);
    }

    public static Object getUserManagerService(Context context) {
        return context.getSystemService(UserManager.class);
    }

    public static void setIconTintList(Icon icon, ColorStateList tintList) {
        icon.setTintList(tintList);
    }

    public static void detectResourceMismatches(StrictMode.ThreadPolicy.Builder builder) {
        // Makes the thread policy flag resource lookups whose stored value type does not match the
        // type requested.
        builder.detectResourceMismatches();
    }

    public static void setMaxLines(StaticLayout.Builder builder, int maxLines) {
        // Caps the layout at maxLines lines; text beyond that is not laid out.
        builder.setMaxLines(maxLines);
    }
}

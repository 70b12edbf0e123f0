/*
 * Reads fixed colors from resources without a theme, and wraps creating a StaticLayout builder and
 * setting an icon's tint mode.
 */
package app.compat;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.gartadex.R;

public final class LayoutColorCompat {
    public static int getWhiteColor(Resources resources) {
        // With a null theme, the color resolves without any theme attributes.
        return resources.getColor(android.R.color.white, null);
    }

    public static int getPrimaryColor(Resources resources) {
        return resources.getColor(R.color.primary, null);
    }

    public static StaticLayout.Builder obtainStaticLayoutBuilder(CharSequence source, int end, TextPaint paint, int width) {
        // Lays out source from index 0 up to end, so end must not exceed source.length().
        return StaticLayout.Builder.obtain(source, 0, end, paint, width);
    }

    public static void setIconTintMode(Icon icon, PorterDuff.Mode mode) {
        icon.setTintMode(mode);
    }

    public static int getHoloRedDarkColor(Resources resources) {
        return resources.getColor(android.R.color.holo_red_dark, null);
    }
}

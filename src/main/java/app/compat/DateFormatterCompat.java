/*
 * Builds locale-aware time formatters and clears the output color space of a bitmap decode option.
 */
package app.compat;

import android.graphics.BitmapFactory;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DateFormatterCompat {
    public static DateTimeFormatter hourMinuteSecondFormatter(Locale locale) {
        // "HH" pads the hour to two digits, so 9:05:07 formats as 09:05:07, while the "H:mm"
        // pattern below gives 9:05.
        return DateTimeFormatter.ofPattern("HH:mm:ss", locale);
    }

    public static DateTimeFormatter hourMinuteFormatter(Locale locale) {
        return DateTimeFormatter.ofPattern("H:mm", locale);
    }

    public static void clearColorSpace(BitmapFactory.Options options) {
        options.outColorSpace = null;
    }
}

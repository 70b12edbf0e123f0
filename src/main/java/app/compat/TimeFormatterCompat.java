/*
 * Provides 24-hour and 12-hour formatters, a one-day shift, a configuration color-mode setter and
 * two BitmapFactory option setters.
 */
package app.compat;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class TimeFormatterCompat {
    public static DateTimeFormatter hourMinuteFormatter(Locale locale) {
        // "HH:mm" pads the hour to 09:05, while the "H:mm:ss" pattern below gives 9:05:07.
        return DateTimeFormatter.ofPattern("HH:mm", locale);
    }

    public static DateTimeFormatter hourMinuteSecondFormatter(Locale locale) {
        return DateTimeFormatter.ofPattern("H:mm:ss", locale);
    }

    public static LocalDateTime plusOneDay(LocalDateTime localDateTime) {
        // LocalDateTime has no zone, so 14:00 becomes 14:00 the next day even across a
        // daylight-saving change.
        return localDateTime.plusDays(1L);
    }

    public static DateTimeFormatter amPmFormatter(Locale locale) {
        return DateTimeFormatter.ofPattern("h:mm a", locale);
    }

    public static void setColorMode(Configuration configuration, int mode) {
        configuration.colorMode = mode;
    }

    public static void clearOutConfig(BitmapFactory.Options options) {
        options.outConfig = null;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // When decoding, the decoder prefers this color space where the source supports it.
        options.inPreferredColorSpace = colorSpace;
    }
}

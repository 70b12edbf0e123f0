/*
 * Stateless single-call wrappers for 12-hour time formatters, date arithmetic, a fixed time zone,
 * view autofill and keyboard-cluster settings, registering a non-exported receiver, clearing a
 * color space and clipping a canvas. Each method returns or changes only what it is given.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import app.background.BroadcastHelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DisplayZoneCompat {
    public static DateTimeFormatter hourMinuteSecondAmPmFormatter(Locale locale) {
        // "hh" pads the hour, so 9:05:07 PM formats as 09:05:07 PM, while the "h" pattern below
        // gives 9:05:07 PM.
        return DateTimeFormatter.ofPattern("hh:mm:ss a", locale);
    }

    public static void setImportantForAutofill(int importance, View view) {
        view.setImportantForAutofill(importance);
    }

    public static DateTimeFormatter twelveHourMinuteSecondFormatter(Locale locale) {
        return DateTimeFormatter.ofPattern("h:mm:ss a", locale);
    }

    public static LocalDate minusOneDay(LocalDate localDate) {
        return localDate.minusDays(1L);
    }

    /**
     * ZoneId.of throws a ZoneRulesException if the rules for this region ID cannot be found.
     */
    public static ZoneId asiaKolkataZone() {
        return ZoneId.of("Asia/Kolkata");
    }

    public static DateTimeFormatter twelveHourMinuteAmPmFormatter(Locale locale) {
        return DateTimeFormatter.ofPattern("hh:mm a", locale);
    }

    public static void setNextClusterForwardId(int id, View view) {
        view.setNextClusterForwardId(id);
    }

    public static void registerReceiver(Activity activity, BroadcastHelper.Receiver callback, IntentFilter intentFilter) {
        // Registers the receiver as not exported, so broadcasts sent by other apps are not
        // delivered to the callback; this flag needs API 33.
        activity.registerReceiver(callback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options options) {
        options.inPreferredColorSpace = null;
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Removes the rectangle from the clip, so later drawing skips that area until the clip is
        // restored.
        canvas.clipOutRect(rect);
    }
}

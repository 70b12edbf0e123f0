/*
 * Wraps compact HTML parsing, exceptional completion of a CompletableFuture, and LocaleList
 * equality.
 */
package app.compat;

import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

import java.util.concurrent.CompletableFuture;

public final class HtmlFutureLocaleCompat {
    public static Spanned fromHtmlString(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    }

    public static void completeExceptionally(CompletableFuture<?> future, Throwable throwable) {
        future.completeExceptionally(throwable);
    }

    /**
     * The list is the receiver of equals, so a null locales throws a NullPointerException, while a
     * null other just yields false.
     */
    public static boolean localeListEquals(Object other, LocaleList locales) {
        return locales.equals(other);
    }
}

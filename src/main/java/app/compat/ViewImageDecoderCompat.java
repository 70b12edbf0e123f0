/*
 * Finds a required view by id and asks an ImageDecoder to favour low memory use over quality.
 */
package app.compat;

import android.graphics.ImageDecoder;
import android.view.View;

public final class ViewImageDecoderCompat {
    public static View requireViewByIdOf(int viewId, View view) {
        // Throws IllegalArgumentException rather than returning null when no view has this id.
        return view.requireViewById(viewId);
    }

    public static void setMemorySizePolicy(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }
}

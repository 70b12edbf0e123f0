/*
 * Chooses where an ImageDecoder allocates decoded pixels: hardware memory, or software memory that
 * code can read and draw into.
 */
package app.compat;

import android.graphics.ImageDecoder;

public final class ImageDecoderCompat {
    public static void setHardwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
    }

    public static void setSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}

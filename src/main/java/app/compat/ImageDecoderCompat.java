package app.compat;

import android.graphics.ImageDecoder;

public final class ImageDecoderCompat {
    /**
     * Only valid inside onHeaderDecoded, and the allocator value is fixed here.
     */
    public static void setHardwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(3);
    }

    public static void setSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(1);
    }
}

package unnamed;

import android.graphics.ImageDecoder;

/**
 * Decodes shared pictures into software memory, so the bitmap can be scaled and compressed.
 */
public final class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}

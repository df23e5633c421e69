/*
 * Ties the overlay's decoding to its surface's lifetime: a new surface gets a fresh decode thread
 * and a destroyed one stops it. Size changes are ignored.
 */
package unnamed;

import android.view.Surface;
import android.view.SurfaceHolder;

public final class OverlaySurfaceCallback implements SurfaceHolder.Callback {
    public final PinkyOverlay overlay;

    public OverlaySurfaceCallback(PinkyOverlay pinkyOverlay) {
        this.overlay = pinkyOverlay;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        PinkyOverlay pinkyOverlay = this.overlay;
        // The old thread is told to stop before its reference is replaced, so two decoders are not
        // left tracked for one overlay.
        pinkyOverlay.stopCapture();
        VideoDecodeThread videoDecodeThread = new VideoDecodeThread(pinkyOverlay, surface);
        videoDecodeThread.start();
        pinkyOverlay.decodeThread = videoDecodeThread;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
        this.overlay.stopCapture();
    }
}

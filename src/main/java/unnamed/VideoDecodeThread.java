package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.LocalSocket;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Decodes the background screen into the floating window's preview. It asks the core for the
 * stream ("video"); a refusal leaves the preview empty. After the one-line reply {width, height}
 * the core sends H.264 frames, each a 12-byte header (an 8-byte tag whose top bit marks codec
 * config data, the low 62 bits the time in µs; a 4-byte length) and the frame's bytes.
 */
public final class VideoDecodeThread extends Thread {
    public final PinkyOverlay overlay;
    public final Surface surface;
    public volatile boolean stopped;
    public volatile LocalSocket socket;

    public VideoDecodeThread(PinkyOverlay overlay, Surface surface) {
        super("pinky-video-" + overlay.sequence.incrementAndGet());
        this.overlay = overlay;
        this.surface = surface;
    }

    @Override
    public final void run() {
        MediaCodec codec = null;
        try {
            LocalSocket s = CoreClient.connect();
            socket = s;
            if (stopped) return;
            OutputStream out = s.getOutputStream();
            out.write((CoreClient.command("video").toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The reply line is read byte by byte, so no frame bytes are buffered away.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) return;
                line.write(b);
            }
            JSONObject reply = new JSONObject(line.toString("UTF-8"));
            if (!reply.optBoolean("ok")) return;
            overlay.videoWidth = reply.optInt("width");
            overlay.videoHeight = reply.optInt("height");
            overlay.handler.post(new SocketTask(overlay, 2));
            codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(MediaFormat.createVideoFormat("video/avc", Math.max(overlay.videoWidth, 1), Math.max(overlay.videoHeight, 1)), surface, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!stopped) {
                long tag = in.readLong();
                int length = in.readInt();
                if (length < 0 || length > (8 << 20)) throw new IOException("frame of " + length + " bytes");
                byte[] frame = new byte[length];
                in.readFully(frame);
                int index = codec.dequeueInputBuffer(100000);
                if (index >= 0) {
                    codec.getInputBuffer(index).put(frame);
                    codec.queueInputBuffer(index, 0, length, tag & (-1L >>> 2), tag < 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                }
                for (int outIndex = codec.dequeueOutputBuffer(info, 0); outIndex >= 0 || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED; outIndex = codec.dequeueOutputBuffer(info, 0)) {
                    if (outIndex >= 0) codec.releaseOutputBuffer(outIndex, true);
                }
            }
        } catch (Exception e) {
            // A close from stopCapture ends the read; only other failures are worth a line.
            if (!stopped) Log.w("PinkyAgentWindow", "the preview stopped", e);
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            CompanionUtils.closeQuietly(socket);
        }
    }
}

/*
 * Decodes H.264 ("video/avc") frames with a MediaCodec that renders directly onto the surface of a
 * SurfaceHolder. getInstance creates one shared instance on first use. Later calls return that
 * instance and ignore their arguments until stop releases the codec and clears it. Frames arrive
 * through IFrameGet.onFrameGot. Each frame becomes one input buffer, and every ready output buffer
 * is released to the surface.
 */
package svs.meeting.activity.external2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Decoder implements IFrameGet {
    private MediaCodec mCodec;
    private static Decoder instance;
    private int mCount;

    private String MIME_TYPE = "video/avc";

    /**
     * Video size passed to the codec format; it is fixed when the instance is built.
     */
    private int tw, th;

    private Decoder(SurfaceHolder sh, int width, int height) {
        tw = width;
        th = height;
        initDecoder(sh);
    }

    public static Decoder getInstance(SurfaceHolder sh, int width, int height) {
        if (instance == null) {
            instance = new Decoder(sh, width, height);
        }
        return instance;
    }


    /**
     * If createDecoderByType throws IOException, mCodec stays null and onFrameGot silently drops
     * every frame.
     */
    private void initDecoder(SurfaceHolder holder) {
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, tw, th);
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mCodec.configure(mediaFormat, holder.getSurface(), null, 0);
            mCodec.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFrameGot(byte[] data, int length, boolean keyFrame) {
        if (mCodec != null) {
            try {
                onFrame(data, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Waits up to 100 microseconds for a free input buffer. If none is free, the frame is dropped
     * and false is returned without draining any output. The presentation time is mCount * 30, so
     * the fifth frame (mCount 4) gets 120.
     */
    private boolean onFrame(byte[] buf, int offset, int length) {
        try {
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            int inputBufferIndex = mCodec.dequeueInputBuffer(100);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buf, offset, length);
                mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * 30, 0);
                mCount++;
            } else {
                return false;
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The first output dequeue waits 100 microseconds. Later ones use a zero timeout,
            // draining every frame already decoded. Passing true to releaseOutputBuffer renders
            // the frame to the surface.
            int outIndex = mCodec.dequeueOutputBuffer(info, 100);
            while (outIndex >= 0) {
                mCodec.releaseOutputBuffer(outIndex, true);
                outIndex = mCodec.dequeueOutputBuffer(info, 0);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    @Override
    public void reStart(String host) {

    }

    /**
     * Stops and then releases the codec. Clearing instance lets the next getInstance build a new
     * decoder with new arguments. Errors during shutdown are swallowed.
     */
    public void stop() {
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
                instance = null;
            }
        } catch (Exception e) {

        }
    }
}

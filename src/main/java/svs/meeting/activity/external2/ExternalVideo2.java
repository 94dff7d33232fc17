/*
 * Plays an H.264 stream received over TCP port 6278 from host on this SurfaceView. When the
 * surface is created, it configures a MediaCodec on its surface at width×height, which default to
 * the screen size minus 150, and starts a UiThread. That thread connects, reads a greeting, and
 * sends an InitReq with stream type 7. It then loops, reading a 16-byte StreamHeader, the frame
 * payload and a 4-byte trailer, and passes each payload to onFrame to decode and render. The
 * socket, streams and codec are fields shared by the surface callbacks and the worker thread.
 * surfaceDestroyed stops the loop and closes them. setHost, setWidth and setHeight only take
 * effect if called before the surface is created.
 */
package svs.meeting.activity.external2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import svs.meeting.activity.external.FormatTransfer;
import svs.meeting.app.R;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;

public class ExternalVideo2 extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private boolean mIsDrawing;
    private UiThread uiThread;
    private DataInputStream din;
    private DataOutputStream dout;

    /**
     * read holds the byte count of the latest socket read. last holds the most recent 4-byte
     * trailer value.
     */
    private int read, last;
    /**
     * Kept so the loop can resend the same request whenever a header arrives with no usable
     * payload.
     */
    private byte[] reqBytes;

    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Step added to the presentation time for each queued frame.
     */
    private static final int TIME_IN_FRAME = 30;

    private int height, width;
    private String host;
    private MediaCodec mCodec;
    private int mCount;
    private Socket socket;

    private int[] drawables = {
            R.drawable.bg_popup,
            R.drawable.zt,
            R.drawable.win,
            R.drawable.android,

            R.drawable.zm_fill,
            R.drawable.activity_fill,
            R.drawable.addressbook_fill,
            R.drawable.brush_fill,

            R.drawable.computer_fill,
            R.drawable.dynamic_fill,
            R.drawable.exit_fill,
            R.drawable.bks,
    };


    public ExternalVideo2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ExternalVideo2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ExternalVideo2(Context context) {
        super(context);
        initView();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Registers this view for surface callbacks and creates an unstarted UiThread. start() can
     * launch it because isAlive() is false.
     */
    private void initView() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        uiThread = new UiThread();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        height = DisplayHelper.getScreenHeight(getContext())-150;
        width = DisplayHelper.getScreenWidth(getContext())-150;
    }

    /**
     * A Thread cannot be started twice, so a new UiThread replaces one that has finished or has
     * been flagged as stopped.
     */
    public void start() {
        if (!uiThread.isAlive() || !uiThread.isRunning) {
            uiThread = new UiThread();
            uiThread.start();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.e("surfaceCreated");
        setHost(host);
        initDecoder(holder);
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.e("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.e("surfaceDestroyed");
        // Clears the loop flag and interrupts any sleep. Closing the socket and streams makes a
        // blocking read throw so the loop can exit. The codec is released last and set to null.
        uiThread.isRunning = false;
        uiThread.interrupt();
        try {
            if (din != null)
                din.close();
            if (dout != null)
                dout.close();
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }

    private class UiThread extends Thread {

        private Bitmap bitmap;
        /**
         * Set true in the constructor, so a new thread counts as running before it starts. start()
         * therefore also checks isAlive().
         */
        private boolean isRunning = false;
        private boolean isPlaying = false;

        private UiThread() {
            this.isRunning = true;
        }

        /**
         * Clears both flags, then waits for run to finish. It must be called from another thread,
         * because a thread joining itself never returns.
         */
        private void stopThread() {
            isRunning = false;
            isPlaying = false;
            boolean retry = true;
            while (retry) {
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry = false;
            }
        }

        @Override
        public void run() {
            try {
                isPlaying = true;
                // If the connection fails, the IOException is printed and dout stays null, so the
                // read loop is skipped.
                socket = new Socket(host, 6278);
                dout = new DataOutputStream(socket.getOutputStream());
                din = new DataInputStream(socket.getInputStream());

                byte[] bufi = new byte[64];
                // The greeting of up to 64 bytes is read and discarded.
                din.read(bufi);
                InitReq req = new InitReq();
                req.setMsg(1);
                req.setType((byte) 9);
                req.setCh((byte) 0);
                req.setE((byte) 1);
                req.setStrtype((byte) 7);
                reqBytes = req.getBytes();
                dout.write(reqBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] rbuf = new byte[1024];
            byte[] headerBytes = new byte[24];

            ByteArrayOutputStream bof = null;
            StreamHeader sh;
            int now;
            int total;
            if (dout != null) {

                while ((this.isRunning)) {

                    try {
                        now = (int) System.currentTimeMillis();
                        // A single read may return fewer than 16 bytes. readFully below fills in
                        // the rest of the header.
                        read = din.read(headerBytes, 0, 16);
                        if (read <= 0) {
                            //没有数据要取
                            break;
                        }
                        din.readFully(headerBytes, read, 16 - read);
                        sh = StreamHeader.fromBytes(headerBytes);
                        // A frame is accepted only with a positive length, width and height.
                        // Otherwise the request is sent again and the thread waits 30 ms.
                        if ((sh.getStreamLen() > 0) &&
                                ((sh.getWidth() > 0) && (sh.getHeight() > 0))) {

                            bof = new ByteArrayOutputStream();

                            total = 0;
                            // Collects the payload in chunks of at most 1024 bytes. For example, a
                            // streamLen of 3000 is read as 1024, 1024 and then 952.
                            while (total != sh.getStreamLen()) {
                                now = sh.getStreamLen() - total;
                                if (now > 1024) {
                                    now = 1024;
                                }
                                read = din.read(rbuf, 0, now);
                                total += read;
                                bof.write(rbuf, 0, read);
                            }
                            //这里采用了直接将数据拿给解码器解析,然而如果在不可用的情况下会抛出异常
                            onFrame(bof.toByteArray(), 0, bof.size());
                            // Four more bytes follow each payload and are read as an int through
                            // lBytesToInt. The value is stored in both now and last, so the sleep
                            // below is now - last, which is 0.
                            din.readFully(rbuf, 0, 4);
                            now = FormatTransfer.lBytesToInt(rbuf);
                            last = now;
                        } else {
                            dout.write(reqBytes);
                            Thread.sleep(30);
                            continue;
                        }
                        try {
                            Thread.sleep(now - last);
                        } catch (Exception x) {
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                try {
                    socket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    long tempFrameNo = -1L;
    Map<Long, Long> map = new HashMap<>();

    /**
     * Unlike Decoder, this method still drains output when no input buffer frees up within 100
     * microseconds. The frame is then lost. If mCodec is null, the call throws, and run's catch
     * handles it. Presentation time is mCount * TIME_IN_FRAME, so the third frame (mCount 2) gets
     * 60.
     */
    public void onFrame(byte[] buf, int offset, int length) {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        int inputBufferIndex = mCodec.dequeueInputBuffer(100);
        Log.e("Media", "onFrame index:" + inputBufferIndex);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buf, offset, length);
            mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * TIME_IN_FRAME, 0);
            mCount++;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = mCodec.dequeueOutputBuffer(info, 100);
        while (outIndex >= 0) {
            mCodec.releaseOutputBuffer(outIndex, true);
            outIndex = mCodec.dequeueOutputBuffer(info, 0);
        }

        Log.e("Media", "onFrame end");

    }

    /**
     * Uses whatever width and height hold when the surface is created. An IOException leaves
     * mCodec null, so each onFrame call then throws.
     */
    public void initDecoder(SurfaceHolder holder) {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

            mCodec.configure(mediaFormat, holder.getSurface(), null, 0);
            mCodec.start();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}

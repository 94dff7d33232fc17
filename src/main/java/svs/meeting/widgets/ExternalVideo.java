/*
 * Shows a live image stream from a network host on a SurfaceView. A worker thread connects to the
 * host on port 6278 and sends an initial request. It then loops: it sends a frame request, reads a
 * 16-byte header giving the body length, reads that many bytes, decodes them with BitmapFactory,
 * scales the result to width×height and draws it on the surface. The view owns the socket, streams
 * and drawn-frame map, and the worker reads and closes them. Host, name and size must be set
 * before start(); surfaceDestroyed stops the worker, and reStart replaces it after a connection
 * reset or a body timeout.
 */
package svs.meeting.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import svs.meeting.activity.external.InitReq;
import svs.meeting.activity.external.ReqPacket;
import svs.meeting.activity.external.StreamHeader;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;

public class ExternalVideo extends SurfaceView implements
        SurfaceHolder.Callback {
    private static final int TIME_IN_FRAME = 5 * 6;
    private SurfaceHolder mHolder;
    private boolean mIsDrawing;
    /**
     * Canvas locked for the frame being drawn; it is set back to null after each post so the next
     * frame locks a fresh one.
     */
    private Canvas mCanvas;
    private UiThread uiThread;

    /**
     * Read by run() when it opens the socket, so it must be set before start() or reStart().
     */
    private String host;
    /**
     * Used only as a prefix in log messages, so each stream's errors can be told apart.
     */
    private String name;
    /**
     * The streams and socket are replaced by every run and closed by stopThread, whichever thread
     * calls it.
     */
    private DataInputStream din;
    private DataOutputStream dout;
    private Socket socket;
    /**
     * Target size every decoded frame is scaled to; initView defaults it to the screen size and
     * the setters override it.
     */
    private int height;
    private int width;
    private byte[] reqBytes;
    /**
     * Byte count of the last read, also used as a status: 16 after a full header, -16 after a
     * failed header read so the frame is skipped.
     */
    private int read;
    private long tempFrameNo = -1;
    /**
     * Frame numbers already drawn, key and value the same; it is cleared when it grows past 300
     * entries and on every stop.
     */
    Map<Long, Long> map = new HashMap<>();

    public ExternalVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ExternalVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ExternalVideo(Context context) {
        super(context);
        initView();
    }

    public void setName(String name) {
        this.name = name;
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
     * All three constructors call this, so every instance registers itself as surface callback and
     * has one worker created but not yet started.
     */
    private void initView() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        uiThread = new UiThread();

        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setKeepScreenOn(true);
        height = DisplayHelper.getScreenHeight(getContext());
        width = DisplayHelper.getScreenWidth(getContext());
    }

    /**
     * A Thread object can run only once, so a restart closes the old connection and starts a new
     * worker; the old worker returns right after calling this.
     */
    private void reStart() {
        uiThread.stopThread();
        uiThread = new UiThread();
        start();
    }

    /**
     * Starts the current worker; calling it twice on the same worker without reStart throws
     * IllegalThreadStateException.
     */
    public void start() {
        uiThread.start();
    }

    /**
     * Thread.State name of the current worker, e.g. NEW before start() and TERMINATED once run()
     * has returned.
     */
    public String getState() {
        return uiThread.getState().toString();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.e("surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        LogUtils.e("surfaceChanged");
    }

    /**
     * The interrupt wakes the 40 ms sleep, and closing the socket makes a blocked read fail with
     * "Socket closed", which returns without a restart.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.e("surfaceDestroyed");
        uiThread.interrupt();
        uiThread.stopThread();
    }

    /**
     * Worker that owns one connection from connect to close and does all reading, decoding and
     * drawing.
     */
    private class UiThread extends Thread {

        /**
         * Set in the constructor and cleared by stopThread; the loop tests it only at the top of
         * each frame cycle.
         */
        private boolean isRunning = false;
        private Bitmap bitmap;

        private UiThread() {
            isRunning = true;
        }

        /**
         * One try covers every close, so an exception from an earlier close skips the later closes
         * and the map clear.
         */
        private void stopThread() {
            isRunning = false;
            try {
                if (din != null)
                    din.close();
                if (dout != null)
                    dout.close();
                if (socket != null)
                    socket.close();
                map.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Connects and sends the init request, then runs the request-read-draw cycle until stopped
         * or a read fails.
         */
        @Override
        public void run() {

            try {
                // A failed reconnect must not leave the previous connection's closed stream here.
                dout = null;
                socket = new Socket(host, 6278);
                socket.setKeepAlive(true);
                // A read blocked longer than 5000 ms throws SocketTimeoutException; a header timeout
                // skips to the next request, a body timeout reconnects.
                socket.setSoTimeout(5000);
                dout = new DataOutputStream(socket.getOutputStream());
                din = new DataInputStream(socket.getInputStream());
                // Reads up to 64 bytes of whatever the host sends first; their content is not
                // used.
                byte[] bytes = new byte[64];
                read = din.read(bytes);
                // The init request is built with fixed field values and written once per
                // connection.
                InitReq req = new InitReq();
                req.setMsg(1);
                req.setType((byte) 9);
                req.setCh((byte) 0);
                req.setE((byte) 1);
                req.setStrtype((byte) 8);
                reqBytes = req.getBytes();
                dout.write(reqBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The body is read in chunks of at most 1024 bytes through this buffer.
            byte[] temByte = new byte[1024];
            // One packet per connection; after each header its frame number is set, so the next
            // request carries the last frame number received.
            ReqPacket packet = new ReqPacket();
            byte[] headerByte = new byte[24];

            if (dout != null) {
                while (isRunning) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // The whole request, read and draw for one frame runs while holding the
                        // holder's monitor.
                        synchronized (mHolder) {
                            byte[] bytes = packet.getBytes();
                            dout.write(bytes);
                            try {
                                // Only the first 16 of the 24 header bytes are filled, however many
                                // reads they take.
                                din.readFully(headerByte, 0, 16);
                                read = 16;
                            } catch (SocketTimeoutException e) {
                                LogUtils.e(name
                                        + "-1--ex-------SocketTimeoutException--------"
                                        + e.getMessage());
                                // The header wait timed out; the next iteration sends a fresh
                                // request.
                                continue;
                            } catch (SocketException e) {
                                LogUtils.e(name
                                        + "-1--ex-------SocketException--------"
                                        + e.getMessage());
                                boolean notConnected = e.getMessage().contains(
                                        "Socket closed");
                                // Only a reset reconnects; other socket errors, such as the close
                                // done by stopThread, end the worker.
                                if (e.getMessage()
                                        .contains("Connection reset")) {
                                    reStart();
                                }
                                return;
                            } catch (EOFException e) {
                                // The box closed the stream: no more frames will come.
                                return;
                            } catch (Exception e) {
                                LogUtils.e(name
                                        + "-1--ex-------Exception--------"
                                        + e.getMessage());
                                read = -16;
                            }
                            if (read < 16)
                                continue;

                            StreamHeader streamHeader = StreamHeader
                                    .fromBytes(headerByte);
                            // Lengths from 1 to 999,999 are accepted; e.g. a length of 0 skips the
                            // body read and sends the next request at once.
                            if (streamHeader.getStreamLen() <= 0
                                    || streamHeader.getStreamLen() >= 1000000)
                                continue;

                            packet.setFrameNo(streamHeader.getFrameNo());
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            int hasRead = 0;
                            try {
                                // Each read asks for the remaining bytes capped at 1024, e.g. a
                                // length of 2500 asks for 1024, 1024, then 452 if every read is
                                // full; short reads just add another pass.
                                while (hasRead != streamHeader.getStreamLen()) {
                                    read = din
                                            .read(temByte,
                                                    0,
                                                    streamHeader.getStreamLen()
                                                            - hasRead > 1024 ? 1024
                                                            : streamHeader
                                                            .getStreamLen()
                                                            - hasRead);
                                    outputStream.write(temByte, 0, read);
                                    hasRead += read;
                                }
                            } catch (IndexOutOfBoundsException e) {
                                LogUtils.e(name
                                        + "-2--ex-------IndexOutOfBoundsException--------"
                                        + e.getMessage());
                                return;
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                                LogUtils.e(name
                                        + "-2--ex-------SocketTimeoutException--------"
                                        + e.getMessage());
                                // The rest of the frame may still come and would be read as the
                                // next header, so the connection starts again.
                                reStart();
                                return;
                            } catch (SocketException e) {
                                LogUtils.e(name
                                        + "-2--ex-------SocketException--------"
                                        + e.getMessage());
                                if (e.getMessage()
                                        .contains("Connection reset")) {
                                    reStart();
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.e(name
                                        + "-2--ex-------Exception--------" + e);
                                return;
                            }
                            // getBitmapFromByte returns null for bytes that do not decode, and
                            // such a frame is skipped.
                            bitmap = null;
                            bitmap = getBitmapFromByte(outputStream
                                    .toByteArray());
                            if (bitmap == null)
                                continue;

                            // draw each frame number only once
                            if (!map.containsKey(packet.getFrameNo())) {
                                map.put(packet.getFrameNo(), packet.getFrameNo());
                                // lockCanvas returns null while the surface is not ready; the
                                // frame is then not drawn but its number is still recorded.
                                if (mCanvas == null)
                                    mCanvas = mHolder.lockCanvas();
                                if (mCanvas != null) {
                                    // The bitmap is already scaled to width×height, so it fills
                                    // that area from the top-left corner.
                                    mCanvas.drawBitmap(bitmap, 0, 0, null);
                                }
                                if (mCanvas != null)
                                    mHolder.unlockCanvasAndPost(mCanvas);

                                // Past 300 distinct numbers the map empties, so a frame number
                                // seen long ago could be drawn again.
                                if (map.size() > 300) {
                                    map.clear();
                                }

                                // Pixel memory is freed right after posting instead of waiting for
                                // garbage collection.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }
                                mCanvas = null;
                                try {
                                    // A 40 ms pause after each drawn frame caps drawing at about
                                    // 25 frames per second, plus network and decode time; repeated
                                    // frames skip it.
                                    Thread.sleep(40);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The request could not be sent: the connection is gone.
                        return;
                    }
                }
            }
            else {
                try {
                    // Reached when no output stream was set; if the Socket constructor threw, this
                    // closes the socket of an earlier run or throws NullPointerException on the
                    // first, and the catch absorbs either.
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Decodes at half resolution, e.g. 1280×720 to 640×360, then scales to width×height.
     */
    public Bitmap byteToBitmap(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        InputStream is = new ByteArrayInputStream(bytes);
        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
                BitmapFactory.decodeStream(is, null, options));
        Bitmap bitmap = softReference.get();

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);

    }

    /**
     * Decodes at full resolution, then scales to width×height; null input or undecodable bytes
     * give null.
     */
    private Bitmap getBitmapFromByte(byte[] temp) {
        if (temp != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            if (bitmap != null)
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return null;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth(); // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        // The intrinsic size read above is overwritten, so the bitmap is always screen-sized
        // whatever the drawable.
        height = DisplayHelper.getScreenHeight(getContext());
        width = DisplayHelper.getScreenWidth(getContext());

        // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent parts of the
        // drawable lose their transparency.
        Bitmap.Config config = Bitmap.Config.RGB_565;

        Bitmap bitmap = Bitmap.createBitmap(width, height, config); // 建立对应的bitmap

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas); // 把drawable画到到bitmap
        return bitmap; // 返回bitmap
    }

    /**
     * Encodes as JPEG at quality 100; flush and close do nothing on a ByteArrayOutputStream, so
     * toByteArray still works after them.
     */
    private byte[] getBitmapByte(Bitmap bitmap) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Fills the whole surface with one color; if lockCanvas returns null, drawColor throws, the
     * catch logs it and nothing is posted.
     */
    private void clearDraw(SurfaceHolder holder, int color) {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas(null);
            canvas.drawColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }


}

/*
 * Plays H.264 video on a SurfaceView by feeding encoded units to a MediaCodec decoder that renders
 * straight to the view's surface. The surface callbacks set up and tear down everything.
 * surfaceCreated configures the decoder and starts a FrameGetThread with the activity as its
 * IFrameGet host. surfaceDestroyed stops that thread and releases the decoder. onFrame
 * dereferences mCodec, so it relies on these callbacks having set it. Units reaching onFrameGot go
 * to onFrame unchanged, while the readFile runnable is a second source that uses findHead and
 * checkHead to split a file on external storage at start codes.
 */
package svs.meeting.activity.external2;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.LogUtils;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.XLog;

public class H264Activity extends Activity implements IFrameGet {
    /**
     * findHead starts looking for the next start code at this index, so a start code inside the
     * first HEAD_OFFSET bytes of the buffer never splits off a unit.
     */
    private static final int HEAD_OFFSET = 512;
    /**
     * Used in two ways: as the sleep in milliseconds between reads in readFile, and as the
     * per-unit step of the presentation time that onFrame gives the decoder.
     */
    private static final int TIME_INTERNAL = 30;
    private static final int VIDEO_WIDTH = 1920;
    private static final int VIDEO_HEIGHT = 1080;
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private MediaCodec mCodec;
    private SurfaceView mSurfaceView;
    private Button mReadButton;
    /**
     * Source file for readFile, resolved once when the activity is constructed.
     */
    private String h264Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "720pq.h264";
    private File h264File = new File(h264Path);
    private InputStream input = null;
    private FileInputStream fileStream = null;
    /**
     * reStart, surfaceDestroyed and onDestroy stop the thread held here before dropping it, while
     * surfaceCreated assigns a new one directly.
     */
    private FrameGetThread frameGetThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h264);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        mSurfaceView = findViewById(R.id.surfaceView1);
        mReadButton = findViewById(R.id.btn_readfile);

        // The decoder renders into this surface, so both the decoder and the network thread are
        // tied to its lifetime.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The decoder is configured on each surfaceCreated, as surfaceDestroyed releases
                // it with its surface.
                if(!isInit)
                {
                    try {
                        initDecoder();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This flag is set even when initDecoder throws, so the decoder is tried only
                    // once per surface.
                    isInit = true;
                }

                // Config.LOCAL_HOST is only the starting host; reStart can later swap in a thread
                // for another host.
                frameGetThread = new FrameGetThread(H264Activity.this);
                frameGetThread.setHost(Config.LOCAL_HOST);
                frameGetThread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The producer is stopped before the codec is released, so no further onFrame call
                // should reach a released or null mCodec.
                if (frameGetThread != null) {
                    frameGetThread.stopThread();
                    frameGetThread = null;
                }
                if (null != mCodec) {
                    mCodec.stop();
                    mCodec.release();
                    mCodec = null;
                }
                isInit = false;
            }
        });

    }

    @Override
    public void onFrameGot(byte[] frame, int len, boolean isKey) {
        XLog.log("get a frame::" + len);
        onFrame(frame, 0, len);
    }

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed.
     */
    boolean isInit = false;


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // surfaceDestroyed may already have released and nulled mCodec, hence the null check.
        super.onDestroy();
        if (frameGetThread != null) {
            frameGetThread.stopThread();
            frameGetThread = null;
        }
        if(null != mCodec)
        {
            mCodec.stop();
            mCodec.release();
        }
    }

    //自定义的该Runnable类，主要用于解析出H264数据
    Runnable readFile = new Runnable() {
        // Reads the file in chunks of up to 100000 bytes into mPixel, appends them to mFrame, and
        // peels off units that end where findHead finds the next start code. Example: with 4000
        // bytes buffered and start codes at 0 and 3000, bytes 0..2999 go to onFrame, the last 1000
        // move to index 0, and the search repeats.
        @Override
        public void run() {
            byte[] mPixel = new byte[100000];
            byte[] mFrame = new byte[200000];
            try {
                fileStream = new FileInputStream(h264File);
                input = new BufferedInputStream(fileStream);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            int h264Read = 0;
            int length = 0;
            int len = 1;

            while (!Thread.interrupted() && len != 0) {
                try {
                    // When no bytes are available, len becomes 0, which ends this loop after the
                    // sleep, and a new thread running this same runnable is started.
                    if (input.available() > 0) {
                        len = input.read(mPixel);
                        Log.i("count",""+len);
                        h264Read = h264Read + len;
                        Log.d("Read", "count:" + len + " h264Read:" + h264Read);
                        // mFrame keeps at most 199999 bytes; if appending would reach 200000, the
                        // buffered bytes are dropped and the new chunk starts at index 0. Example:
                        // length 150000 plus a read of 100000 gives 250000, so length becomes
                        // 100000.
                        if (length + len < 200000) {

                            System.arraycopy(mPixel, 0, mFrame, length, len);
                            length = length + len;

                        } else {
                            System.arraycopy(mPixel, 0, mFrame, 0, len);
                            length = 0 + len;
                        }
                        int Head = findHead(mFrame, length);
                        Log.i("find head", " Head:" + Head);
                        //分离出一组H264数据解码
                        while (Head > 0) {
                            // Only data that begins with a start code is split; otherwise Head is
                            // set to 0 and the bytes wait for the next read.
                            if (checkHead(mFrame, 0)) {

                                // 解码器未接收时重试同一帧
                                if (onFrame(mFrame, 0, Head)) {

                                    //开启解码
                                    byte[] frame = new byte[200000];
                                    // The remaining length - Head bytes move to index 0 of a new
                                    // array, so the next unit again starts at offset 0, as
                                    // checkHead(mFrame, 0) expects.
                                    System.arraycopy(mFrame, Head, frame, 0, length
                                            - Head);
                                    mFrame = frame;
                                    length -= Head;
                                    Log.e("Check", "is Head:" + Head);
                                    Head = findHead(mFrame, length);
                                }
                            } else {
                                Head = 0;
                            }
                        }
                        Log.d("loop", "end loop");
                    }
                    else {
                        //如果没有可读数据重新开启线程Read
                        len = 0;
                        readFileThread = new Thread(readFile);
                        readFileThread.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Limits reading to at most one chunk per TIME_INTERNAL milliseconds.
                    Thread.sleep(TIME_INTERNAL);

                } catch (InterruptedException e) {
                }
            }
        }
    };

    /**
     * Holds the latest thread that readFile starts when it runs out of available bytes.
     */
    Thread readFileThread;

    /**
     * 初始化解码器
     *
     * @throws Exception
     */
    public void initDecoder() throws Exception {
        // Binds the decoder to the view's surface so decoded frames render there, with no crypto
        // and flags 0. The surface must already exist, which is why surfaceCreated calls this.
        mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mCodec.configure(format, mSurfaceView.getHolder().getSurface(), null, 0);
        mCodec.start();
    }

    /**
     * 解码H264
     *
     * @param buf
     * @param offset
     * @param length
     */
    int mCount = 0;

    /**
     * Queues one unit, then drains every ready output buffer. It returns false without queueing
     * when no input buffer frees up within the 100 microsecond wait, so the caller can offer the
     * same bytes again. Otherwise it returns true, even if no frame has come out yet. length must
     * fit the input buffer, since put throws otherwise. Presentation times step by TIME_INTERNAL:
     * the fourth unit, with mCount 3, gets 90 microseconds.
     */
    public boolean onFrame(byte[] buf, int offset, int length) {
        // 获取输入buffer index
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        //-1表示一直等待；0表示不需要等待 ；100表示要等待100ms
        int inputBufferIndex = mCodec.dequeueInputBuffer(100);
        Log.e("Media", "onFrame index:" + inputBufferIndex);

        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // clear resets the position to 0 so put writes the unit from the start of the buffer.
            inputBuffer.clear();
            //重新写入编码数据
            inputBuffer.put(buf, offset, length);
            // 把数据传给解码器
            mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * TIME_INTERNAL, 0);
            mCount++;
        } else {
            return false;
        }

        // 获取输出buffer index
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        //100ms timeout
        int outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 100);
        Log.e("Media", "outputBufferIndex====0000::" + outputBufferIndex);

        //循环解码，直到数据全部解码完成
        while (outputBufferIndex >= 0) {//保持解码并渲染
            // Passing true renders this buffer to the configured surface.
            mCodec.releaseOutputBuffer(outputBufferIndex, true);
            Log.e("Media", "outputBufferIndex====1111::" + outputBufferIndex);
            // Later polls use a zero timeout, so only frames already decoded are drained. A
            // negative index, such as try-again or format-changed, ends the loop.
            outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
            Log.e("Media", "outputBufferIndex====22222:::::" + outputBufferIndex);
        }
        Log.e("Media", "onFrame end");
        return true;
    }

    //解析一组H264数据的帧头
    static int findHead(byte[] buffer, int len) {
        // Returns the index of the first start code at or after HEAD_OFFSET. It returns 0 if none
        // appears before len or if it sits exactly at HEAD_OFFSET. Example: len 4000 with codes at
        // 0 and 3000 returns 3000, while a single code at 512 returns 0.
        int i;
        //第一帧跳过512
        for (i = HEAD_OFFSET; i < len; i++) {
            if (checkHead(buffer, i))
                break;
        }
        if (i == len)
            return 0;
        if (i == HEAD_OFFSET)
            return 0;
        return i;
    }

    //判断帧头
    static boolean checkHead(byte[] buffer, int offset) {
        // 00 00 00 01
        if (buffer[offset] == 0x00 && buffer[offset + 1] == 0x00
                && buffer[offset + 2] == 0x00 && buffer[offset + 3] == 0x01) {
            return true;
        }
        // 00 00 01
        if (buffer[offset] == 0x00 && buffer[offset + 1] == 0x00
                && buffer[offset + 2] == 0x01) {
            return true;
        }
        // Any other pattern fails, e.g. 00 00 00 00 or 00 01 01. The caller must keep offset + 3
        // inside the array, because the first test can read that far.
        return false;
    }
    /**
     * The thread in frameGetThread is stopped before the new one for host starts. The decoder is
     * left as it is, bound to the current surface.
     */
    public void reStart(String host) {
        LogUtils.e("------------------------" + host);
        if (frameGetThread != null) {
            frameGetThread.stopThread();
            frameGetThread = null;
        }
        frameGetThread = new FrameGetThread(this);
        frameGetThread.setHost(host);
        frameGetThread.start();
    }
}

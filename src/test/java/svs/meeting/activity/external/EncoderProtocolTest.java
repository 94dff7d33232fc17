/*
 * Checks the byte layouts used by both encoder clients: the JPEG one in external and the H.264 one
 * in external2, with every number written low byte first. Requests are compared byte by byte, and
 * each stream header is read from a fixed 16-byte array and written back. The parser test writes
 * two header-plus-payload frames with the JPEG-side StreamHeader and cuts the second one short. It
 * then runs H264Parser once and expects the whole first frame and one restart call.
 */
package svs.meeting.activity.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import svs.meeting.activity.external2.H264Parser;
import svs.meeting.activity.external2.IFrameListener;

/** The encoder protocol's byte layouts (all numbers low byte first) and a stream cut mid-frame. */
@RunWith(RobolectricTestRunner.class)
public class EncoderProtocolTest {

    /**
     * 16 bytes: frame number (4), length (4), width (2), height (2), flag (4); for example E8 03
     * read low byte first is 0x03E8 = 1000, and 80 07 is 0x0780 = 1920.
     */
    private static final byte[] HEADER = {
            (byte) 0xE8, 0x03, 0, 0,        // frame 1000
            0x04, 0x03, 0x02, 0x01,         // length 0x01020304
            (byte) 0x80, 0x07,              // width 1920
            0x38, 0x04,                     // height 1080
            1, 0, 0, 0};                    // flag 1: key frame

    @Test
    public void requestsAreLaidOutLowByteFirst() {
        InitReq jpeg = new InitReq();
        jpeg.setMsg(1);
        jpeg.setType((byte) 9);
        jpeg.setCh((byte) 0);
        jpeg.setE((byte) 1);
        jpeg.setStrtype((byte) 8);
        // msg 1 takes four bytes, 1 0 0 0, followed by type 9, ch 0, e 1 and strtype 8 as single
        // bytes.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 9, 0, 1, 8}, jpeg.getBytes());

        svs.meeting.activity.external2.InitReq h264 = new svs.meeting.activity.external2.InitReq();
        h264.setMsg((short) 1);
        h264.setType((byte) 9);
        h264.setCh((byte) 0);
        h264.setE((byte) 1);
        h264.setStrtype((byte) 6);
        // The H.264 request has the same 8-byte layout even though msg is a short there; only
        // strtype differs, 6 instead of 8.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 9, 0, 1, 6}, h264.getBytes());

        ReqPacket next = new ReqPacket();
        next.setFrameNo(0x0102);
        // 0x0102 is written as 02 01 00 00, followed by eight zero bytes, for 12 bytes in all.
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, next.getBytes());
    }

    @Test
    public void headersAreLaidOutLowByteFirst() {
        // The header is zero-padded to 24 bytes for this fromBytes, yet getBytes gives back
        // exactly the 16 header bytes.
        StreamHeader sh = StreamHeader.fromBytes(Arrays.copyOf(HEADER, 24));
        assertEquals(1000, sh.getFrameNo());
        assertEquals(0x01020304, sh.getStreamLen());
        assertEquals(1920, sh.getWidth());
        assertEquals(1080, sh.getHeight());
        assertEquals(1, sh.getFrameFlag());
        assertArrayEquals(HEADER, sh.getBytes());

        svs.meeting.activity.external2.StreamHeader sh2 = svs.meeting.activity.external2.StreamHeader.fromBytes(HEADER);
        assertEquals(0x01020304, sh2.getStreamLen());
        // Flag 1 reads as a key frame and flag 0 does not.
        assertTrue(sh2.isKeyFrame());
        assertArrayEquals(HEADER, sh2.getBytes());
        sh2.setFrameFlag(0);
        assertFalse(sh2.isKeyFrame());
    }

    @Test
    public void aStreamEndingMidFrameGivesTheWholeFramesThenAsksForARestart() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Declares a 5-byte payload, so only 0 0 0 1 0x67 belong to frame 1.
        stream.write(header(1, 5));
        stream.write(new byte[]{0, 0, 0, 1, 0x67, 9, 9, 9, 9});  // frame 1 and its 4-byte tail
        stream.write(header(2, 5));
        stream.write(new byte[]{0, 0, 0});                      // frame 2 cut short
        List<byte[]> frames = new ArrayList<>();
        int[] restarts = {0};
        // ReadOneNaluFromBuf runs on this thread and returns once the stream ends, so the listener
        // results can be checked right after.
        new H264Parser(new ByteArrayInputStream(stream.toByteArray()), new IFrameListener() {
            @Override
            public void onFrame(byte[] frame, int len) {
                // Only the first len bytes of the buffer belong to the frame.
                frames.add(Arrays.copyOf(frame, len));
            }

            @Override
            public void notifyRestart() {
                restarts[0]++;
            }
        }).ReadOneNaluFromBuf();

        assertEquals(1, frames.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, frames.get(0));
        // Hitting end of stream inside frame 2 calls notifyRestart once, and the partial frame is
        // never delivered.
        assertEquals(1, restarts[0]);
    }

    /**
     * Builds headers with the JPEG-side StreamHeader for a stream the H.264 parser reads; this
     * works because both layouts match, as the header test shows.
     */
    private static byte[] header(int frameNo, int length) {
        StreamHeader sh = new StreamHeader();
        sh.setFrameNo(frameNo);
        sh.setStreamLen(length);
        sh.setWidth((short) 64);
        sh.setHeight((short) 48);
        sh.setFrameFlag(1);
        return sh.getBytes();
    }
}

/*
 * Feeds ScreenRecorder's drain step hand-built H.264 output and checks the FLV video tags it
 * passes to its callback. The test also holds the fixtures RtmpStreamingSenderTest reuses: the
 * start code, SPS, PPS, an encoder output format, and helpers for BufferInfo and byte arrays.
 */
package net.brivora.screenrecorder.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brivora.screenrecorder.rtmp.RESFlvData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorder's drain step: encoder output, in the order the encoder gives it, becomes FLV video tags. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /**
     * The four-byte Annex B start code.
     */
    static final byte[] START = {0, 0, 0, 1};
    /** Baseline 3.0, 320x240. */
    static final byte[] SPS = bytes(0x67, 0x42, 0xC0, 0x1E, 0xDA, 0x05, 0x07, 0xE4);
    static final byte[] PPS = bytes(0x68, 0xCE, 0x3C, 0x80);

    @Test
    public void encoderOutputBecomesTagsSequenceHeaderFirst() {
        List<RESFlvData> tags = new ArrayList<>();
        ScreenRecorder recorder = new ScreenRecorder((flvData, type) -> {
            assertEquals(RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO, type);
            tags.add(flvData);
        }, 320, 240, 1000000, 160, null);
        byte[] idr = bytes(0x65, 0x88, 0x84, 0x21);
        byte[] p = bytes(0x41, 0x9A, 0x02);

        // The sequence header tag comes from the format's csd buffers. The CODEC_CONFIG buffer
        // after it must add no tag, which is why four calls yield three tags.
        recorder.sendAVCDecoderConfigurationRecord(outputFormat());
        recorder.encodeToVideoTrack(ByteBuffer.wrap(cat(START, SPS, START, PPS)),
                info(0, 8 + SPS.length + PPS.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        // The encoder's buffer may hold other bytes before the frame: info.offset says where it starts.
        recorder.encodeToVideoTrack(ByteBuffer.wrap(cat(bytes(9, 9), START, idr, bytes(0, 0, 1), idr)),
                info(2, 4 + idr.length + 3 + idr.length, 5000000, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        recorder.encodeToVideoTrack(ByteBuffer.wrap(cat(START, p)), info(0, 4 + p.length, 5040000, 0));

        // Config output yields no tag, so there is one header tag and two frame tags.
        assertEquals(3, tags.size());
        // 0x17 means key frame plus AVC, and packet type 0 with composition time 0. Then comes the
        // decoder configuration record: version 1, then profile, compatibility and level copied
        // from SPS bytes 1-3, then 0xFF (4-byte NAL lengths), then 0xE1 (one SPS). The SPS and PPS
        // each follow a 16-bit length.
        assertTag(tags.get(0), 0, cat(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, SPS.length),
                SPS, bytes(1, 0, PPS.length), PPS));
        // Packet type 1. Each NAL's start code, whether 4-byte or 3-byte, is replaced by its
        // 4-byte big-endian length. The frame at 5 s has dts 0, so times count from the first
        // frame.
        assertTag(tags.get(1), 0, cat(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, idr.length), idr, bytes(0, 0, 0, idr.length), idr));
        // 0x27 means an inter frame. (5040000 − 5000000) µs gives dts 40 ms.
        assertTag(tags.get(2), 40, cat(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, p.length), p));
    }

    private static void assertTag(RESFlvData tag, int dts, byte[] body) {
        assertEquals(dts, tag.dts);
        assertEquals(body.length, tag.size);
        // Only the first size bytes count; the buffer may be longer.
        assertArrayEquals(body, Arrays.copyOf(tag.byteBuffer, tag.size));
    }

    /** The output format an H.264 encoder reports: SPS in csd-0, PPS in csd-1. */
    static MediaFormat outputFormat() {
        // csd-0 holds the SPS and csd-1 the PPS, each with its start code, as an encoder reports
        // them.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(cat(START, SPS)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(cat(START, PPS)));
        return format;
    }

    static MediaCodec.BufferInfo info(int offset, int size, long presentationTimeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, presentationTimeUs, flags);
        return info;
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Joins the arrays in order, with no separators.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

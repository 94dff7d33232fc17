package net.brivora.screenrecorder.rtmp;

/**
 * One FLV tag as the RTMP sender sends it: the tag body (for video: frame type and codec byte,
 * AVC packet type, composition time, then the data), its length and its timestamp.
 */
public class RESFlvData {
    /** FLV tag type of video, also the RTMP message type it travels as. */
    public static final int FLV_RTMP_PACKET_TYPE_VIDEO = 9;

    /** Decoding timestamp in milliseconds from the start of the stream. */
    public int dts;
    public byte[] byteBuffer;
    /** Number of bytes of byteBuffer that make up the tag body. */
    public int size;
}

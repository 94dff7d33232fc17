package net.brivora.screenrecorder.rtmp;

/** Receives each FLV tag the recorder makes, with its tag type (RESFlvData.FLV_RTMP_PACKET_TYPE_*). */
public interface RESFlvDataCollecter {
    void collect(RESFlvData flvData, int type);
}

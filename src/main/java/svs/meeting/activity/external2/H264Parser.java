/*
 * Splits a stream of framed packets into frames for an IFrameListener. The stream opens with a
 * 16-byte header, and its StreamHeader length gives the payload size. Each packet is then that
 * payload, a 4-byte tail and the 16-byte header of the next packet, so the parser reads one header
 * ahead. Bytes arrive through the 64K buffer and are gathered in bufferTmp before delivery.
 * setRuning ends the loop by clearing isRuning and stream.
 */
package svs.meeting.activity.external2;

import java.io.InputStream;

import svs.meeting.util.LogUtils;

public class H264Parser {

    public static final int BUFFER_SIZE = 65536; // 64K buffer

    private byte[] buffer = new byte[BUFFER_SIZE]; // 64K cache
    /**
     * Gathers one packet; its size caps the accepted payload at 20 * 65536 - 20 = 1310700 bytes.
     */
    private byte[] bufferTmp = new byte[20 * BUFFER_SIZE]; // 1.25M buffer
    /**
     * Bytes of the current packet already in bufferTmp; reset to 0 after each delivery.
     */
    private int dataLen = 0;
    private int nalhead_pos; // 查找过程中处理的相对位置
    private IFrameListener listener;
    private InputStream stream;

    boolean isRuning = true;

    public H264Parser(InputStream stream, IFrameListener l) {
        nalhead_pos = 0;
        this.listener = l;
        this.stream = stream;

    }

    /**
     * Clearing stream makes the next refill return false instead of reading.
     */
    public void setRuning(boolean r) {
        isRuning = r;
        stream = null;
    }

    /**
     * Loops, delivering one frame per packet, until the stream fails, a length is out of range, or
     * isRuning is cleared; every exit returns false. Example: streamLen 1000 makes pakagelen 1020.
     * Bytes 0-999 go to onFrame, 1000-1003 are the tail and 1004-1019 are the next header.
     */
    public boolean ReadOneNaluFromBuf() throws Exception {
        if (stream == null)
            return false;
        int startlen = stream.read(buffer, 0, buffer.length);
        int headlen = 16;
        byte[] head = new byte[headlen];
        int taillen = 4;
        byte[] tail = new byte[taillen];
        // Reads until all 16 header bytes are in; a negative read stops this and leads to
        // notifyRestart below.
        while (startlen >= 0 && startlen < headlen) {
            int more = stream.read(buffer, startlen, buffer.length - startlen);
            startlen = more < 0 ? more : startlen + more;
        }
        if (startlen < headlen) {
            if (listener != null) {
                this.listener.notifyRestart();
            }
            return false;
        }
        System.arraycopy(buffer, 0, head, 0, headlen);
        StreamHeader sh = StreamHeader.fromBytes(head);
        nalhead_pos += headlen;
        int ReConnectCount = 0;
        while (isRuning) {
            int streamLen = sh.getStreamLen();
            // Rejects lengths that would not fit in bufferTmp together with the tail and the next
            // header.
            if (streamLen < 0 || streamLen > bufferTmp.length - headlen - taillen) {
                return false;
            }
            int pakagelen = streamLen + headlen + taillen;
            while (dataLen < pakagelen) {
                // buffer already holds the rest of the packet, so only the missing part is copied,
                // leaving nalhead_pos at the following bytes.
                if (startlen - nalhead_pos >= pakagelen - dataLen) {
                    System.arraycopy(buffer, nalhead_pos, bufferTmp, dataLen,
                            pakagelen - dataLen);
                    nalhead_pos += pakagelen - dataLen;
                    dataLen += pakagelen - dataLen;
                    break;
                } else {
                    try {
                        // Otherwise everything left in buffer is taken, and buffer is refilled
                        // from index 0.
                        System.arraycopy(buffer, nalhead_pos, bufferTmp,
                                dataLen, startlen - nalhead_pos);
                        dataLen += startlen - nalhead_pos;
                        LogUtils.i("isRuning" + isRuning);
                        if (!(isRuning)) {
                            break;
                        }
                        if (stream != null)
                            startlen = stream.read(buffer, 0, buffer.length);
                        else {
                            return false;
                        }
                        while (true) {
                            if (startlen > 0) {
                                nalhead_pos = 0;
                                break;
                            } else {
                                // Empty reads are retried after a 10 ms pause. At the fifth empty
                                // read in one call, ReConnectCount is already 4, so the parser
                                // stops, and pakagelen -1 ends the copy loop.
                                if (ReConnectCount++ > 3) {
                                    isRuning = false;
                                    pakagelen = -1;
                                    if (listener != null) {
                                        this.listener.notifyRestart();
                                    }
                                    nalhead_pos = 0;
                                    break;
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (Exception e) {
                                }
                                startlen = stream.read(buffer, 0, buffer.length);
                                continue;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            this.listener.notifyRestart();
                        }
                        return false;
                    }

                }
            }
            if ((isRuning)) {
                // The next header is the last 16 bytes of the packet, and the tail sits just
                // before it.
                System.arraycopy(bufferTmp, pakagelen - headlen, head, 0,
                        headlen);
                System.arraycopy(bufferTmp, pakagelen - headlen - taillen,
                        tail, 0, taillen);
                if (listener != null) {
                    // The listener receives bufferTmp itself, which the next packet overwrites, so
                    // it must use or copy the bytes before returning.
                    this.listener.onFrame(bufferTmp, pakagelen - headlen
                            - taillen);
                }
                sh = StreamHeader.fromBytes(head);
                dataLen = 0;
            } else {
                return false;
            }
        }
        return false;
    }
}

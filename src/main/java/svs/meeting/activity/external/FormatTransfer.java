package svs.meeting.activity.external;

/**
 * Byte order for the encoder protocol: numbers go on the wire low byte first (little-endian).
 * toLH writes a number that way; lBytesTo* read one back from the start of an array.
 */
public class FormatTransfer {

    public static byte[] toLH(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (n >> (8 * i));
        }
        return b;
    }

    public static byte[] toLH(short n) {
        return new byte[]{(byte) n, (byte) (n >> 8)};
    }

    public static byte[] toLH(long n) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (n >> (8 * i));
        }
        return b;
    }

    public static int lBytesToInt(byte[] b) {
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public static short lBytesToShort(byte[] b) {
        return (short) ((b[0] & 0xff) | (b[1] & 0xff) << 8);
    }

    public static long lBytesToLong(byte[] b) {
        long n = 0;
        for (int i = 7; i >= 0; i--) {
            n = n << 8 | (b[i] & 0xff);
        }
        return n;
    }
}

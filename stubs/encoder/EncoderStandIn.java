// Stand-in for an external video encoder box: the device the app's external video screens
// connect to on TCP port 6278. Written from the app's clients (widgets/ExternalVideo,
// activity/external2/FrameGetThread, FrameGetThread2, H264Parser), not from the device.
// Run: java stubs/encoder/EncoderStandIn.java [bind address, default 127.0.0.1]
//
// Per connection: send a greeting (the clients read up to 64 bytes and ignore them), read the
// 8-byte InitReq (int msg LE, type, channel, flag, strtype) and answer in the mode asked:
//   strtype 8: for every 12-byte ReqPacket, one 16-byte header and one JPEG frame;
//   strtype 7, 6: frames pushed every 40 ms, each a header, the frame and a 4-byte tail
//   (milliseconds since the connection started). This box has no H.264 encoder: what it frames
//   there is the same JPEG it makes for mode 8.
// Header, little-endian: int frameNo, int length, short width, short height, int flag (1 = key).
// Every frame is one solid colour that changes with the frame number.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class EncoderStandIn {

    static final int PORT = 6278;
    static final int WIDTH = 640;
    static final int HEIGHT = 360;

    public static void main(String[] args) throws IOException {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(bind))) {
            System.out.println("encoder stand-in listening on " + bind + ":" + PORT);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        int frameNo = 0;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write("ENCODER STAND-IN".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] initReq = new byte[8];
            in.readFully(initReq);
            int strtype = initReq[7];
            System.out.println(peer + " InitReq msg=" + ByteBuffer.wrap(initReq).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
                    + " type=" + initReq[4] + " ch=" + initReq[5] + " e=" + initReq[6] + " strtype=" + strtype);
            if (strtype == 8) {
                byte[] reqPacket = new byte[12];
                while (true) {
                    in.readFully(reqPacket);
                    byte[] jpeg = jpeg(++frameNo);
                    out.write(header(frameNo, jpeg.length));
                    out.write(jpeg);
                    out.flush();
                }
            } else if (strtype == 7 || strtype == 6) {
                // the clients may send the InitReq again when a header looks wrong: read and drop
                Thread drain = new Thread(() -> {
                    try {
                        InputStream s = socket.getInputStream();
                        byte[] b = new byte[256];
                        while (s.read(b) >= 0) {
                        }
                    } catch (IOException ignored) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                long start = System.currentTimeMillis();
                while (true) {
                    byte[] frame = jpeg(++frameNo);
                    out.write(header(frameNo, frame.length));
                    out.write(frame);
                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt((int) (System.currentTimeMillis() - start)).array());
                    out.flush();
                    Thread.sleep(40);
                }
            } else {
                System.out.println(peer + " unknown strtype " + strtype + ", closing");
            }
        } catch (IOException | InterruptedException e) {
            System.out.println(peer + " closed after " + frameNo + " frames (" + e.getMessage() + ")");
        }
    }

    static byte[] header(int frameNo, int length) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(frameNo).putInt(length).putShort((short) WIDTH).putShort((short) HEIGHT).putInt(1)
                .array();
    }

    static byte[] jpeg(int frameNo) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((frameNo % 100) / 100f, 0.7f, 0.9f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}

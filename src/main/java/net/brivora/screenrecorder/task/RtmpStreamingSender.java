package net.brivora.screenrecorder.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.brivora.screenrecorder.rtmp.RESFlvData;

import svs.meeting.util.LogUtils;

/**
 * Publishes FLV tags to an RTMP server (rtmp://host[:port]/app/stream) over a plain socket. run()
 * does the handshake, connect, createStream, publish and the stream's metadata, then sends each
 * tag handed to sendFood as an RTMP message, split into chunks. It ends on sendStop() or quit(),
 * or when the server refuses or the connection breaks; tags handed over after that are dropped.
 */
public class RtmpStreamingSender implements Runnable {
    private static final String TAG = "RtmpStreamingSender";
    private static final int CHUNK_SIZE = 4096; // announced to the server right after the handshake
    private static final int TIMEOUT_MS = 5000;
    private static final int HANDSHAKE_SIZE = 1536;
    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int CSID_MEDIA = 6;
    private static final int MSG_SET_CHUNK_SIZE = 1;
    private static final int MSG_USER_CONTROL = 4;
    private static final int MSG_DATA = 18;
    private static final int MSG_COMMAND = 20;

    private final int width;
    private final int height;
    private final LinkedBlockingQueue<Food> foodQueue = new LinkedBlockingQueue<>();
    private volatile String url;
    private volatile boolean stopping;
    private volatile boolean quit;
    private volatile boolean closed;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int inChunkSize = 128;
    private final Map<Integer, int[]> inHeaders = new HashMap<>(); // csid -> {length, type}
    private final Map<Integer, ByteArrayOutputStream> inBodies = new HashMap<>();
    private int streamId;

    private static final class Food {
        final RESFlvData data;
        final int type;

        Food(RESFlvData data, int type) {
            this.data = data;
            this.type = type;
        }
    }

    public RtmpStreamingSender(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Where to publish; run() connects to it. */
    public void sendStart(String rtmpUrl) {
        url = rtmpUrl;
    }

    /** Queues one tag; type is its RTMP message type (RESFlvData.FLV_RTMP_PACKET_TYPE_*). */
    public void sendFood(RESFlvData flvData, int type) {
        if (!closed) {
            foodQueue.offer(new Food(flvData, type));
        }
    }

    /** Ends the publishing (deleteStream) and closes the connection. */
    public void sendStop() {
        stopping = true;
    }

    public void quit() {
        quit = true;
    }

    @Override
    public void run() {
        try {
            connect();
            while (!stopping && !quit) {
                Food food = foodQueue.poll(100, TimeUnit.MILLISECONDS);
                if (food != null) {
                    writeMessage(CSID_MEDIA, food.type, food.data.dts, streamId, food.data.byteBuffer, food.data.size);
                }
                while (in.available() > 0) {
                    readMessage();
                }
            }
            if (stopping) {
                writeCommand(0, "deleteStream", 0, null, streamId);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "push to " + url + " ended: " + e);
        } finally {
            closed = true;
            foodQueue.clear();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void connect() throws IOException {
        URI uri = URI.create(url);
        String path = uri.getPath().substring(1);
        String app = path.substring(0, path.indexOf('/'));
        String stream = path.substring(app.length() + 1);
        int port = uri.getPort() < 0 ? 1935 : uri.getPort();
        socket = new Socket();
        socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        handshake();

        writeMessage(CSID_CONTROL, MSG_SET_CHUNK_SIZE, 0, 0, ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array(), 4);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", app);
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        params.put("tcUrl", "rtmp://" + uri.getHost() + ":" + port + "/" + app);
        writeCommand(0, "connect", 1, params);
        awaitResult(1);
        writeCommand(0, "createStream", 2, (Object) null);
        streamId = ((Double) awaitResult(2).get(3)).intValue();
        writeCommand(streamId, "publish", 0, null, stream, "live");
        List<Object> status;
        do {
            status = readMessage();
        } while (status == null || !"onStatus".equals(status.get(0)));
        Object code = ((Map<?, ?>) status.get(3)).get("code");
        if (!"NetStream.Publish.Start".equals(code)) {
            throw new IOException("publish refused: " + code);
        }

        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("width", width);
        meta.put("height", height);
        meta.put("videocodecid", 7); // AVC
        writeMessage(CSID_MEDIA, MSG_DATA, 0, streamId, amf("@setDataFrame", "onMetaData", meta), -1);
        LogUtils.i(TAG, "publishing " + url);
    }

    /** C0+C1 out, S0+S1 in, C2 (an echo of S1) out, S2 in. */
    private void handshake() throws IOException {
        byte[] c1 = new byte[HANDSHAKE_SIZE];
        new Random().nextBytes(c1);
        ByteBuffer.wrap(c1).putInt((int) System.currentTimeMillis()).putInt(0);
        out.write(3);
        out.write(c1);
        out.flush();
        int version = in.readUnsignedByte();
        if (version != 3) {
            throw new IOException("handshake refused: server speaks RTMP version " + version);
        }
        byte[] s1 = new byte[HANDSHAKE_SIZE];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[HANDSHAKE_SIZE]);
    }

    private List<Object> awaitResult(int transactionId) throws IOException {
        while (true) {
            List<Object> reply = readMessage();
            if (reply != null && reply.size() > 1 && Double.valueOf(transactionId).equals(reply.get(1))) {
                if (!"_result".equals(reply.get(0))) {
                    throw new IOException("refused: " + reply);
                }
                return reply;
            }
        }
    }

    private void writeCommand(int msgStreamId, String name, int transactionId, Object... args) throws IOException {
        Object[] values = new Object[args.length + 2];
        values[0] = name;
        values[1] = transactionId;
        System.arraycopy(args, 0, values, 2, args.length);
        writeMessage(CSID_COMMAND, MSG_COMMAND, 0, msgStreamId, amf(values), -1);
    }

    /**
     * One message as chunks: a type-0 header, then a type-3 header before each further
     * CHUNK_SIZE bytes. length -1 sends all of body.
     */
    private void writeMessage(int csid, int type, int timestamp, int msgStreamId, byte[] body, int length) throws IOException {
        if (length < 0) {
            length = body.length;
        }
        boolean extended = timestamp >= 0xFFFFFF;
        int pos = 0;
        do {
            if (pos == 0) {
                out.write(csid);
                write24(extended ? 0xFFFFFF : timestamp);
                write24(length);
                out.write(type);
                out.writeInt(Integer.reverseBytes(msgStreamId)); // little-endian
            } else {
                out.write(0xC0 | csid);
            }
            if (extended) {
                out.writeInt(timestamp);
            }
            int n = Math.min(CHUNK_SIZE, length - pos);
            out.write(body, pos, n);
            pos += n;
        } while (pos < length);
        out.flush();
    }

    private void write24(int value) throws IOException {
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Reads chunks until one message is whole. Takes the server's chunk size, answers its ping;
     * returns the values of a command, null for anything else.
     */
    private List<Object> readMessage() throws IOException {
        while (true) {
            int basic = in.readUnsignedByte();
            int fmt = basic >> 6;
            int csid = basic & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            }
            int[] header = inHeaders.get(csid);
            if (header == null) {
                inHeaders.put(csid, header = new int[2]);
                inBodies.put(csid, new ByteArrayOutputStream());
            }
            if (fmt <= 2) {
                int timestamp = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                if (fmt <= 1) {
                    header[0] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                    header[1] = in.readUnsignedByte();
                }
                if (fmt == 0) {
                    in.readInt(); // message stream id
                }
                if (timestamp == 0xFFFFFF) {
                    in.readInt();
                }
            }
            ByteArrayOutputStream body = inBodies.get(csid);
            byte[] chunk = new byte[Math.min(inChunkSize, header[0] - body.size())];
            in.readFully(chunk);
            body.write(chunk, 0, chunk.length);
            if (body.size() < header[0]) {
                continue;
            }
            byte[] payload = body.toByteArray();
            body.reset();
            if (header[1] == MSG_SET_CHUNK_SIZE) {
                inChunkSize = ByteBuffer.wrap(payload).getInt();
            } else if (header[1] == MSG_USER_CONTROL && payload[1] == 6) { // ping request
                payload[1] = 7; // ping response, same timestamp
                writeMessage(CSID_CONTROL, MSG_USER_CONTROL, 0, 0, payload, -1);
            } else if (header[1] == MSG_COMMAND) {
                DataInputStream values = new DataInputStream(new ByteArrayInputStream(payload));
                List<Object> command = new ArrayList<>();
                while (values.available() > 0) {
                    command.add(readAmf(values));
                }
                return command;
            }
            return null;
        }
    }

    /** AMF0: numbers, booleans, strings, objects (maps) and null. */
    private static byte[] amf(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (Object value : values) {
            writeAmf(data, value);
        }
        return bytes.toByteArray();
    }

    private static void writeAmf(DataOutputStream data, Object value) throws IOException {
        if (value instanceof Number) {
            data.write(0);
            data.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            data.write(1);
            data.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            data.write(2);
            writeAmfString(data, (String) value);
        } else if (value instanceof Map) {
            data.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeAmfString(data, (String) entry.getKey());
                writeAmf(data, entry.getValue());
            }
            writeAmfString(data, "");
            data.write(9); // object end
        } else {
            data.write(5);
        }
    }

    private static void writeAmfString(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.writeShort(bytes.length);
        data.write(bytes);
    }

    private static Object readAmf(DataInputStream data) throws IOException {
        int marker = data.readUnsignedByte();
        switch (marker) {
            case 0:
                return data.readDouble();
            case 1:
                return data.readBoolean();
            case 2:
                return readAmfString(data);
            case 8: // ECMA array: a count, then the same as an object
                data.readInt();
            case 3:
                Map<String, Object> object = new LinkedHashMap<>();
                for (String key = readAmfString(data); !key.isEmpty(); key = readAmfString(data)) {
                    object.put(key, readAmf(data));
                }
                data.readUnsignedByte(); // object end
                return object;
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("AMF0 type " + marker + " not handled");
        }
    }

    private static String readAmfString(DataInputStream data) throws IOException {
        byte[] bytes = new byte[data.readUnsignedShort()];
        data.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

// Stand-in for the meeting server the app talks to: HTTP API and files on 8888, MQTT broker on 1883,
// data in SQLite (schema.sql + seed.sql) under a data folder. Not the real server.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import io.moquette.broker.Server;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.jcodec.api.awt.AWTSequenceEncoder;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class ServerMain {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("server.host", "0.0.0.0");
        int httpPort = Integer.parseInt(System.getProperty("server.http", "8888"));
        int mqttPort = Integer.parseInt(System.getProperty("server.mqtt", "1883"));
        Path data = Paths.get(System.getProperty("server.data",
                Paths.get(System.getProperty("server.home", "."), "data").toString())).toAbsolutePath().normalize();

        Path dbFile = data.resolve("meeting.db");
        boolean fresh = !Files.exists(dbFile);
        Files.createDirectories(data);
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
        if (fresh) {
            try (Statement st = db.createStatement()) {
                st.executeUpdate(resource("schema.sql"));
                st.executeUpdate(resource("seed.sql"));
            }
            System.out.println("created " + dbFile + " from schema.sql and seed.sql");
        }
        makeSampleFiles(data);

        Properties mq = new Properties();
        mq.setProperty("host", host);
        mq.setProperty("port", String.valueOf(mqttPort));
        mq.setProperty("websocket_port", "disabled");
        mq.setProperty("allow_anonymous", "true");
        mq.setProperty("allow_zero_byte_client_id", "true");
        mq.setProperty("netty.mqtt.message_size", "1048576");
        mq.setProperty("persistence_enabled", "false");
        mq.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(mq);

        Api api = new Api(db, data, broker);
        org.eclipse.jetty.server.Server http = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector(http);
        connector.setHost(host);
        connector.setPort(httpPort);
        http.addConnector(connector);
        http.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request ex, Response rsp, Callback callback) throws Exception {
                try {
                    ServerMain.handle(ex, rsp, api, data, dbFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(rsp, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                callback.succeeded();
                return true;
            }
        });
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                http.stop();
            } catch (Exception ignored) {
            }
            broker.stopServer();
        }));
        System.out.println("meeting server stand-in: http " + host + ":" + httpPort + ", mqtt " + host + ":" + mqttPort
                + ", data " + data);
    }

    static void handle(Request ex, Response rsp, Api api, Path data, Path dbFile) throws Exception {
        String path = ex.getHttpURI().getDecodedPath();
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getHttpURI().getQuery(), params);
        if ("POST".equals(ex.getMethod())) {
            parseForm(Content.Source.asString(ex, StandardCharsets.UTF_8), params);
        }
        String method = path.substring(1);
        String remote = Request.getRemoteAddr(ex);
        JsonObject answer = api.call(method, params, remote);
        if (answer != null) {
            System.out.println(ex.getMethod() + " " + path + " " + abbreviate(params) + " -> " + abbreviate(answer));
            send(rsp, 200, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data) || file.equals(dbFile) || !Files.isRegularFile(file)) {
            send(rsp, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveFile(ex, rsp, file);
    }

    /** GET/HEAD of a file, honouring "Range: bytes=a-[b]" with 206 and Content-Range. */
    static void serveFile(Request ex, Response rsp, Path file) throws IOException {
        long size = Files.size(file), from = 0, to = size - 1;
        String range = ex.getHeaders().get("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && range.contains("-")) {
            String[] r = range.substring(6).split("-", 2);
            from = r[0].isEmpty() ? Math.max(0, size - Long.parseLong(r[1].trim())) : Long.parseLong(r[0].trim());
            if (!r[0].isEmpty() && !r[1].isBlank()) to = Math.min(size - 1, Long.parseLong(r[1].trim()));
            if (from >= size) {
                rsp.getHeaders().put("Content-Range", "bytes */" + size);
                send(rsp, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            rsp.getHeaders().put("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        rsp.getHeaders().put("Content-Type", type == null ? "application/octet-stream" : type);
        rsp.getHeaders().put("Accept-Ranges", "bytes");
        rsp.getHeaders().put("Content-Length", length);
        rsp.setStatus(code);
        if ("HEAD".equals(ex.getMethod())) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = Content.Sink.asOutputStream(rsp)) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    static void send(Response rsp, int code, String type, byte[] body) throws IOException {
        rsp.getHeaders().put("Content-Type", type);
        rsp.getHeaders().put("Content-Length", body.length);
        rsp.setStatus(code);
        Content.Sink.write(rsp, true, ByteBuffer.wrap(body));
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String abbreviate(Object o) {
        String s = o instanceof JsonObject ? GSON.toJson((JsonObject) o) : String.valueOf(o);
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    static String resource(String name) throws IOException {
        try (InputStream in = ServerMain.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " not on the classpath");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The files the seed rows point at: logo, documents, video, blank board, speed-test file. Made once. */
    static void makeSampleFiles(Path data) throws IOException {
        Path logo = data.resolve("upload/logo.png");
        if (!Files.exists(logo)) writeImage(logo, 1280, 720, new Color(0x1e3a5f), new Color(0x2f6db5), "png");
        Path photo = data.resolve("upload/files/photo.png");
        if (!Files.exists(photo)) writeImage(photo, 800, 600, new Color(0x8fbc8f), new Color(0x2e8b57), "png");
        Path board = data.resolve("public/images/android/bord_empty.jpg");
        if (!Files.exists(board)) writeImage(board, 1280, 800, Color.WHITE, Color.WHITE, "jpg");
        writePdf(data.resolve("upload/files/agenda.pdf"), "Meeting agenda");
        writePdf(data.resolve("upload/private/plan.pdf"), "Work plan");
        Path video = data.resolve("upload/video/meeting.mp4");
        if (!Files.exists(video)) writeVideo(video);
        Path speed = data.resolve("download_test_files");
        if (!Files.exists(speed)) {
            byte[] bytes = new byte[4 * 1024 * 1024];
            new Random(1).nextBytes(bytes);
            Files.write(speed, bytes);
        }
    }

    static void writeImage(Path to, int w, int h, Color top, Color bottom, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, top, 0, h, bottom));
        g.fillRect(0, 0, w, h);
        g.dispose();
        Files.createDirectories(to.getParent());
        ImageIO.write(img, format, to.toFile());
    }

    /** Two seconds of H.264 (a bar sweeping over a gradient), so the seeded meeting video plays. */
    static void writeVideo(Path to) throws IOException {
        Files.createDirectories(to.getParent());
        AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(to.toFile(), 10);
        for (int f = 0; f < 20; f++) {
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = img.createGraphics();
            g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x1e3a5f), 0, 240, new Color(0x2f6db5)));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.ORANGE);
            g.fillRect(f * 15, 100, 20, 40);
            g.dispose();
            enc.encodeImage(img);
        }
        enc.finish();
    }

    static void writePdf(Path to, String title) throws IOException {
        if (Files.exists(to)) return;
        Files.createDirectories(to.getParent());
        try (PDDocument doc = new PDDocument()) {
            for (int page = 1; page <= 2; page++) {
                PDPage p = new PDPage(PDRectangle.A4);
                doc.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 24);
                    cs.newLineAtOffset(72, 760);
                    cs.showText(title + " - page " + page);
                    cs.endText();
                    cs.addRect(72, 400, 450, 300);
                    cs.stroke();
                }
            }
            doc.save(to.toFile());
        }
    }
}

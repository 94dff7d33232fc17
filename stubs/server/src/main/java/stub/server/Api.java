// Stand-in for the meeting server's HTTP methods (the app's RequestManager and RequestManagerForMedia):
// each answers {"success":..., "rows":[...], ...} from the SQLite database and the request.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.moquette.broker.Server;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import javax.imageio.ImageIO;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

class Api {
    private final Connection db;
    private final Path data;
    private final Server broker;

    Api(Connection db, Path data, Server broker) {
        this.db = db;
        this.data = data;
        this.broker = broker;
    }

    /** Answers one method call, or null when the name is not a method (then the path is a file). */
    JsonObject call(String m, Map<String, String> p, String remote) throws Exception {
        if (m.equals("sendSocket")) return sendSocket(p.get("ip"), p.get("port"), p.get("cmdStr"));
        synchronized (db) {
            switch (m) {
                case "do_query": case "startSign": case "endSign": case "setMeetingStatu": case "endVoteBallot":
                    return runSql(p.get("ql"));
                case "get_settings": return getSettings(p.get("ip"), p.get("terminal_type"));
                case "mq_conn_status": return mqConnStatus(p.get("ip"));
                case "do_login": return login("logins", "meeting_id", p.get("meeting_id"), p);
                case "do_vote_login": return login("vote_logins", "vote_id", p.get("vote_id"), p);
                case "logOff": return logOff(p.get("ip"), p.get("meeting_id"), p.get("mac"));
                case "endMeeting": return endMeeting(p.get("mid"));
                case "get_file_list": return fileList(p.get("meeting_id"), "11".equals(p.get("file_type")) ? "11" : "00",
                        p.get("father_id"), p.get("seat_no"));
                case "get_soure_file_list": return fileList(p.get("meeting_id"), "00", p.get("father_id"), null);
                case "png_check": return pngCheck(p.get("pdf"));
                case "new_page": return newPage(p.get("file_id"), p.get("meeting_id"), p.get("uid"), p.get("doc_name"));
                case "saveDoc": return saveDoc(p.get("rawImage"), p.get("raw"));
                case "ffmpegVideo": return ffmpegVideo(p.get("execType"), p.get("path"), remote);
                case "video_conn_handle": return videoConn(p.get("action"), remote);
                case "voiceStart": case "voiceStop":
                    JsonObject res = ok();
                    res.addProperty("id", insert("insert into media_tasks (kind, action, ip, status, created) values ('voice',?,?,?,?)",
                            m, remote, m.equals("voiceStart") ? "recording" : "stopped", now()));
                    return res;
                default: return null;
            }
        }
    }

    /** The app's own SQL (do_query and the four update methods): a select answers rows, anything else its count. */
    JsonObject runSql(String ql) {
        if (ql == null || ql.isBlank()) return fail("ql is empty");
        try (Statement st = db.createStatement()) {
            JsonObject res = ok();
            if (st.execute(ql)) res.add("rows", rows(st.getResultSet()));
            else res.addProperty("count", st.getUpdateCount());
            return res;
        } catch (SQLException e) {
            return fail(e.getMessage());
        }
    }

    JsonObject getSettings(String ip, String terminalType) throws SQLException {
        JsonObject meeting = one("select * from meeting where status<>'02' order by id limit 1");
        if (meeting == null) return fail("请进入管理端设置会议");
        parseJson(meeting, "postion");
        JsonObject client = one("select * from meeting_devices where meeting_id=? and ip_addr=? and enabled='01'",
                meeting.get("id").getAsLong(), ip);
        JsonObject res;
        if (client == null) {
            res = fail("无效终端:" + (ip == null || ip.isEmpty() ? "null" : ip));
        } else if (!client.get("terminal_type").isJsonNull() && terminalType != null
                && !client.get("terminal_type").getAsString().equals(terminalType)) {
            res = fail("终端类型不匹配:" + client.get("terminal_type").getAsString());
        } else {
            res = ok();
            parseJson(client, "display_atts");
            res.add("client", client);
            JsonObject config = new JsonObject();
            for (JsonElement row : query("select name, value from config order by id")) {
                config.add(row.getAsJsonObject().get("name").getAsString(), row.getAsJsonObject().get("value"));
            }
            res.add("config", config);
            res.add("sign_setting", config.get("sign_setting"));
        }
        res.add("meeting", meeting);
        return res;
    }

    /** Whether a broker client with this IP (as client id or remote address) is connected now. */
    JsonObject mqConnStatus(String ip) {
        JsonObject res = ok();
        res.addProperty("connected", ip != null && broker.listConnectedClients().stream()
                .anyMatch(c -> ip.equals(c.getClientID()) || ip.equals(c.getAddress())));
        return res;
    }

    /** Records a sign-in (logins for a meeting, vote_logins for a vote): login_type '01' for this seat. */
    JsonObject login(String table, String key, String keyValue, Map<String, String> p) throws SQLException {
        if (keyValue == null || p.get("seat_no") == null) return fail(key + " and seat_no are required");
        int n = update("update " + table + " set login_type='01', ip_addr=?, uname=?, login_time=? where " + key + "=? and seat_no=?",
                p.get("ip_addr"), p.get("uname"), now(), keyValue, p.get("seat_no"));
        if (n == 0) {
            insert("insert into " + table + " (" + key + ", seat_no, ip_addr, uname, login_type, login_time) values (?,?,?,?,'01',?)",
                    keyValue, p.get("seat_no"), p.get("ip_addr"), p.get("uname"), now());
        }
        JsonObject res = ok();
        res.add("rows", query("select * from " + table + " where " + key + "=? and seat_no=?", keyValue, p.get("seat_no")));
        return res;
    }

    /** Releases this terminal's seat: the seat's MAC binding and the device's registered MAC. */
    JsonObject logOff(String ip, String meetingId, String mac) throws SQLException {
        int n = update("update meeting_devices set bind_ip=null, terminal_type=null where meeting_id=? and ip_addr=?", meetingId, ip);
        if (n == 0) return fail("终端未绑定座位:" + ip);
        update("update devices set mac=null where ip_addr=? and mac=?", ip, mac);
        return ok();
    }

    /** Ends the meeting; rows are the meetings still to come. */
    JsonObject endMeeting(String mid) throws SQLException {
        if (update("update meeting set status='02', end_time=? where id=?", now(), mid) == 0) return fail("会议不存在:" + mid);
        JsonObject res = ok();
        res.add("rows", query("select * from meeting where status<>'02' order by begin_time, id"));
        return res;
    }

    /** Files of a folder ("null" = top level); the private list (seat given) also holds the seat's saved documents. */
    JsonObject fileList(String meetingId, String fileType, String fatherId, String seat) throws SQLException {
        String father = fatherId == null || fatherId.equals("null") || fatherId.isEmpty() ? null : fatherId;
        JsonArray rows = query("select * from files where meeting_id=? and file_type=? and father_id is ? and (uid is null or uid=?)"
                + " order by case when file_ext='catalog' then 0 else 1 end, id", meetingId, fileType, father, seat);
        if (fileType.equals("11") && father == null) {
            rows.addAll(query("select id, file_id, file_url, doc_name, max(modified) as modified, count(*) as pageCount,"
                    + " group_concat(page) as page, '11' as file_type from documents where meeting_id=? and uid=?"
                    + " group by file_id, case when file_id=0 then id end order by modified desc", meetingId, seat));
        }
        JsonObject res = ok();
        res.add("rows", rows);
        return res;
    }

    /** Renders the PDF's pages to <path>/p_<n>.png under the data folder (once) and answers path and count. */
    JsonObject pngCheck(String pdf) throws IOException {
        Path src = pdf == null ? null : data.resolve(pdf).normalize();
        if (src == null || !src.startsWith(data) || !Files.isRegularFile(src) || !pdf.toLowerCase().endsWith(".pdf")) {
            return fail("不是可转换的PDF文件:" + pdf);
        }
        String dir = "pages/" + pdf.replaceAll("[^A-Za-z0-9]", "_") + "_" + Integer.toHexString(pdf.hashCode());
        Path out = Files.createDirectories(data.resolve(dir));
        int count;
        try (PDDocument doc = PDDocument.load(src.toFile())) {
            count = doc.getNumberOfPages();
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < count; i++) {
                Path png = out.resolve("p_" + (i + 1) + ".png");
                if (!Files.exists(png) || Files.getLastModifiedTime(png).compareTo(Files.getLastModifiedTime(src)) < 0) {
                    ImageIO.write(renderer.renderImageWithDPI(i, 96), "png", png.toFile());
                }
            }
        }
        JsonObject res = ok();
        res.addProperty("path", "/" + dir);
        res.addProperty("count", count);
        return res;
    }

    /** Adds an empty page after the last page of this seat's document, on the same background. */
    JsonObject newPage(String fileId, String meetingId, String uid, String docName) throws SQLException {
        String doc = " from documents where file_id=? and meeting_id=? and uid=? and doc_name=?";
        JsonObject last = one("select coalesce(max(page),0) as page" + doc, fileId, meetingId, uid, docName);
        int page = last.get("page").getAsInt() + 1;
        JsonObject res = ok();
        res.addProperty("id", insert("insert into documents (file_id, meeting_id, uid, doc_name, page, doc_content, modified, file_url)"
                + " values (?,?,?,?,?,'[]',?, coalesce((select file_url" + doc + " order by page desc limit 1),"
                + " (select file_path from files where id=?)))", fileId, meetingId, uid, docName, page, now().substring(0, 10),
                fileId, meetingId, uid, docName, fileId));
        res.addProperty("page", page);
        return res;
    }

    /** Upserts the documents row (by doc_id, else by file, seat and page) and stores the board image as docs/d<id>.png. */
    JsonObject saveDoc(String rawImage, String raw) throws Exception {
        if (raw == null || rawImage == null) return fail("raw and rawImage are required");
        JsonObject r = JsonParser.parseString(raw).getAsJsonObject();
        String mid = str(r, "meeting_id"), uid = str(r, "uid"), fileId = str(r, "file_id"), page = str(r, "page"), docId = str(r, "doc_id");
        JsonObject found = docId != null && !docId.equals("0") && !docId.isEmpty()
                ? one("select id from documents where id=?", docId)
                : fileId != null && !fileId.equals("0")
                ? one("select id from documents where file_id=? and meeting_id=? and uid=? and page=?", fileId, mid, uid, page) : null;
        Object[] values = {fileId, mid, uid, str(r, "uname"), str(r, "file_url"), page, str(r, "doc_name"), str(r, "doc_content"),
                str(r, "modified"), str(r, "width"), str(r, "height"), null};
        long id;
        if (found == null) {
            id = insert("insert into documents (file_id, meeting_id, uid, uname, file_url, page, doc_name, doc_content, modified,"
                    + " width, height, img_path) values (?,?,?,?,?,?,?,?,?,?,?,?)", values);
        } else {
            id = found.get("id").getAsLong();
            values[values.length - 1] = id;
            update("update documents set file_id=?, meeting_id=?, uid=?, uname=?, file_url=?, page=?, doc_name=?, doc_content=?,"
                    + " modified=?, width=?, height=? where id=?", values);
        }
        String img = "docs/d" + id + ".png";
        Files.createDirectories(data.resolve("docs"));
        Files.write(data.resolve(img), Base64.getMimeDecoder().decode(rawImage));
        update("update documents set img_path=? where id=?", "/" + img, id);
        JsonObject res = ok();
        res.addProperty("id", id);
        res.addProperty("img_path", "/" + img);
        return res;
    }

    /** Records a transcoding request for a video of the tables; its id is the pid, the stream name follows from it. */
    JsonObject ffmpegVideo(String execType, String path, String remote) throws SQLException {
        if (one("select id from meeting_videos where file_path=? union all select id from files where file_path=?", path, path) == null) {
            return fail("视频不存在:" + path);
        }
        long id = insert("insert into media_tasks (kind, action, path, ip, status, created) values ('ffmpeg',?,?,?,'running',?)",
                execType, path, remote, now());
        JsonObject res = ok();
        res.addProperty("pid", String.valueOf(id));
        res.addProperty("videoName", "video_" + id);
        return res;
    }

    /** Viewer slots: "01" takes one (up to config video_conn_limit), "02" gives this address's back, other actions are recorded. */
    JsonObject videoConn(String action, String remote) throws SQLException {
        JsonObject limitRow = one("select value from config where name='video_conn_limit'");
        int limit = limitRow == null ? Integer.MAX_VALUE : Integer.parseInt(limitRow.get("value").getAsString());
        int open = one("select count(*) as n from media_tasks where kind='conn' and status='open'").get("n").getAsInt();
        if ("01".equals(action)) {
            if (open >= limit) return fail("连接数已达上限");
            insert("insert into media_tasks (kind, action, ip, status, created) values ('conn',?,?,'open',?)", action, remote, now());
            open++;
        } else if ("02".equals(action)) {
            open -= update("update media_tasks set status='closed', action='02' where id=(select min(id) from media_tasks"
                    + " where kind='conn' and status='open' and ip=?)", remote);
        } else {
            insert("insert into media_tasks (kind, action, ip, status, created) values ('conn',?,?,'done',?)", action, remote, now());
        }
        JsonObject res = ok();
        res.addProperty("connections", open);
        return res;
    }

    /** Sends the hex command bytes ("A1 B2 ... 0D") over TCP to ip:port. */
    JsonObject sendSocket(String ip, String port, String cmdStr) {
        if (ip == null || port == null || cmdStr == null) return fail("ip, port and cmdStr are required");
        String[] hex = cmdStr.trim().split("\\s+");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException | NumberFormatException e) {
            return fail("场景控制器连接失败:" + e.getMessage());
        }
        JsonObject res = ok();
        res.addProperty("sent", bytes.length);
        return res;
    }

    // ---- database helpers

    JsonArray query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rows(rs);
        }
    }

    JsonObject one(String sql, Object... args) throws SQLException {
        JsonArray rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject();
    }

    int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    long insert(String sql, Object... args) throws SQLException {
        update(sql, args);
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("select last_insert_rowid()")) {
            return rs.getLong(1);
        }
    }

    PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    static JsonArray rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        JsonArray rows = new JsonArray();
        while (rs.next()) {
            JsonObject row = new JsonObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                row.add(md.getColumnLabel(i), v == null ? JsonNull.INSTANCE
                        : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
            }
            rows.add(row);
        }
        return rows;
    }

    static void parseJson(JsonObject row, String key) {
        JsonElement v = row.get(key);
        if (v != null && v.isJsonPrimitive()) row.add(key, JsonParser.parseString(v.getAsString()));
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        o.add("rows", new JsonArray());
        return o;
    }
}

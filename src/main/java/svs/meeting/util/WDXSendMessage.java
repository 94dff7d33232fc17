/*
 * Builds terminal-configuration messages as six fields joined by a literal backslash-tilde-caret
 * separator and publishes them through the shared MqttManagerV3 instance. One message answers a
 * scan with this device's IP and MAC, and the other binds the MAC to a chosen dot.
 */
package svs.meeting.util;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;

public class WDXSendMessage {


    //回复报道
    public static void sendReply(Context context){
        String client_ip = LogUtils.getIPAddress(context);
        String[] ip = client_ip.split("\\.");

        try {
            MqttManagerV3 manager = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "reply");
            jsonObject.put("type", "scan");
            jsonObject.put("ip", client_ip);
            jsonObject.put("mac", LogUtils.getMacAddress(context));
            jsonObject.put("terminal_type", "02");
            // The fields are, in order: the fixed "xxxx", the last octet, the message type, the
            // JSON payload, the current epoch milliseconds and the full IP. A JSONException skips
            // the send and only prints the trace.
            String message = "xxxx" + "\\~^" + ip[3] + "\\~^" + MsgType.MSG_TERMINAL_CONFIG + "\\~^" + jsonObject.toString() + "\\~^" + new Date().getTime() + "\\~^" + client_ip;
            manager.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //选择我的点位
    public static void sendChoseMyDot(String dot_id,Context context){
        String client_ip = LogUtils.getIPAddress(context);
        String[] ip = client_ip.split("\\.");
        MqttManagerV3 manager = MqttManagerV3.getInstance();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "confirm");
            jsonObject.put("type", "bind");
            jsonObject.put("mac", LogUtils.getMacAddress(context));
            jsonObject.put("dot_id", dot_id);
            // Same layout as the reply, but the last field is Config.CLIENT_IP rather than the
            // address looked up above.
            String message = "xxxx" + "\\~^" + ip[3] + "\\~^" + MsgType.MSG_TERMINAL_CONFIG + "\\~^" +
                     jsonObject.toString() + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            manager.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Wraps android.util.Log with a default tag and null-tolerant messages, and reads this terminal's
 * network identity. The IPv4 address comes from the Wi-Fi connection, then from the network
 * interfaces; the MAC address from wlan0, then from the Wi-Fi info. getWifiSetting joins both into
 * one log line, and a failed lookup falls back instead of throwing.
 */
package svs.meeting.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Logging helpers and the network identity of this terminal (Wi-Fi IP and MAC address).
 */
public class LogUtils {

    private static final String TAG = "svs.meeting";

    public static void e(String msg) {
        // String.valueOf logs a null message as "null", since Log throws on a null message.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The current Wi-Fi connection as one line of text (for the log). */
    public static String getWifiSetting(Context context) {
        WifiInfo info = wifiInfo(context);
        return "wifi ssid=" + (info == null ? null : info.getSSID()) + ", ip=" + getIPAddress(context)
                + ", mac=" + getMacAddress(context);
    }

    /** IPv4 address of the Wi-Fi connection; otherwise the first non-loopback IPv4 address of this device. */
    public static String getIPAddress(Context context) {
        WifiInfo info = wifiInfo(context);
        // getIpAddress gives 0 when Wi-Fi has no address, and 0 selects the interface search
        // below.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            // The int holds the address lowest byte first: 0x0A01A8C0 gives 192.168.1.10.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first non-loopback IPv4 address in the order the system lists its
                    // interfaces is taken, which may belong to a network other than Wi-Fi.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loopback text keeps the result non-null when nothing else was found.
        return "127.0.0.1";
    }

    /** MAC address of wlan0 (as "aa:bb:cc:dd:ee:ff"); otherwise the one Wi-Fi reports. */
    public static String getMacAddress(Context context) {
        try {
            // The hardware address is read from the interface because from Android 6 WifiInfo
            // reports a placeholder MAC instead of the real one.
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Masking makes the signed byte 0..255, so -86 prints as "aa".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WifiInfo info = wifiInfo(context);
        // Null when the Wi-Fi service is unavailable.
        return info == null ? null : info.getMacAddress();
    }
}

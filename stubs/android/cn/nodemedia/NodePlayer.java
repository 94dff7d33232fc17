// Stand-in for NodeMediaClient-Android (cn.nodemedia, an RTMP/HTTP stream player, native decoder): only the members this app calls.
package cn.nodemedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A player that opens no stream and decodes nothing. It keeps its address and settings, logs what
 * it plays under the tag "NodePlayer", and reports to its delegate, on the main thread, the events
 * a player goes through: start() gives 1000 (connecting), 1001 (connected) and 1102 (playing);
 * stop() gives 1004 (playback ended).
 */
public class NodePlayer {
    private static final String TAG = "NodePlayer";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NodePlayerDelegate delegate;
    private NodePlayerView playerView;
    private String inputUrl;
    private boolean hwEnable;
    private int bufferTime;
    private int maxBufferTime;
    private boolean audioEnable = true;
    private boolean playing;

    public NodePlayer(Context context) {
    }

    public void setNodePlayerDelegate(NodePlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPlayerView(NodePlayerView playerView) {
        this.playerView = playerView;
    }

    public void setHWEnable(boolean hwEnable) {
        this.hwEnable = hwEnable;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }

    public void setMaxBufferTime(int maxBufferTime) {
        this.maxBufferTime = maxBufferTime;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public void start() {
        if (playing) return;
        playing = true;
        Log.i(TAG, "play " + inputUrl + (audioEnable ? "" : " (audio off)"));
        report(1000, "connecting " + inputUrl);
        report(1001, "connected");
        report(1102, "playing");
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        Log.i(TAG, "stop " + inputUrl);
        report(1004, "ended");
    }

    public void release() {
        stop();
        delegate = null;
        playerView = null;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
        Log.i(TAG, "audio " + (audioEnable ? "on " : "off ") + inputUrl);
    }

    private void report(int event, String msg) {
        NodePlayerDelegate d = delegate;
        if (d != null) handler.post(() -> d.onEventCallback(this, event, msg));
    }
}

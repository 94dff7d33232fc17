/*
 * Plays the current meeting's RTMP record stream through NodePlayer as a bound service. Binding
 * appends the meeting id from Config.meetingInfo to the stream URL, builds and starts the player,
 * and returns a binder that clients use to switch audio on or off. Unbinding stops and releases
 * the player. Player events are only logged.
 */
package svs.meeting.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.nodemedia.NodePlayer;
import cn.nodemedia.NodePlayerDelegate;
import cn.nodemedia.NodePlayerView;

import org.json.JSONException;

import svs.meeting.data.Config;
import svs.meeting.util.LogUtils;

public class VoiceRecoderService extends Service implements NodePlayerDelegate {
    /**
     * Base stream address; onBind appends the meeting id to it.
     */
    private String url = "rtmp://" + Config.LOCAL_HOST + "/record/";
    private PlayBinder playBinder = new PlayBinder();
    private NodePlayer np;

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // If the id cannot be read, the exception is only printed. The URL stays at the base
            // address and the player still starts.
            url += Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initNodePlayer();
        return playBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * np is created in onBind, so these calls work only once the service has been bound.
     */
    public class PlayBinder extends Binder {
        public void setVoiceEnable(boolean enable) {
            np.setAudioEnable(enable);
        }
    }

    @Override
    public void onEventCallback(NodePlayer nodePlayer, int event, String msg) {
        // Each listed event code is logged with a description, with end and interruption codes at
        // error level. Any other code is ignored.
        switch (event) {
            case 1000:
                LogUtils.i("livePaly", "正在连接视频:" + event);
                break;
            case 1001:
                LogUtils.i("livePaly", "视频连接成功:" + event);
                break;
            case 1002:
                LogUtils.i("livePaly", "视频连接失败:" + event);
                break;
            case 1003:
                LogUtils.i("livePaly", "视频开始重连:" + event);
                break;
            case 1004:
                LogUtils.e("livePaly", "视频播放结束:" + event);
                break;
            case 1005:
                LogUtils.e("livePaly", "网络异常,播放中断,播放中途网络异常:" + event);
                break;
            case 1006:
                LogUtils.i("livePaly", "RTMP连接播放超时:" + event);
                break;
            case 1100:
                LogUtils.i("livePaly", "播放缓冲区为空:" + event);
                break;
            case 1101:
                LogUtils.i("livePaly", "正在缓冲数据:" + event);
                break;
            case 1102:
                LogUtils.i("livePaly", "开始播放:" + event);
                break;
            case 1103:
                LogUtils.e("livePaly", "视频流停止:" + event);

                break;
            default:
                break;
        }
    }

    private void initNodePlayer() {
        np = new NodePlayer(this);
        NodePlayerView nodePlayerView = new NodePlayerView(this);
        nodePlayerView.setRenderType(NodePlayerView.RenderType.SURFACEVIEW);
        nodePlayerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill);
        np.setNodePlayerDelegate(this);
        np.setHWEnable(true);
        try {
            // A small starting buffer and capped maximum are tried first. If setting them throws,
            // both buffers fall back to the same larger value so playback can still start.
            np.setBufferTime(0);
            np.setMaxBufferTime(1000);
        } catch (Exception e) {
            e.printStackTrace();
            np.setBufferTime(5000);
            np.setMaxBufferTime(5000);
        }
        // The URL must be complete before start, which is why onBind builds it before calling this
        // method.
        np.setInputUrl(url);
        np.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The player is stopped before release. np is not cleared afterwards, so the binder should
        // not be used after unbinding.
        if (np != null) {
            np.stop();
            np.release();
        }
        return super.onUnbind(intent);
    }
}

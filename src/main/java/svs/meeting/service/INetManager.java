/*
 * Contract for a network message manager: string constants name its connection states, and callers
 * register a MessageListener, start or stop it, change the relay server and send text to an id.
 */
package svs.meeting.service;

public interface INetManager {

    //定义网络链接状态
    String CONNECTED = "connected";
    String CONNECTING = "connecting";
    String CLOSED = "closed";
    //就绪状态
    String READY = "ready";

    //消息监听
    void setMsgListener(MessageListener listener);

    //开始
    void startManager();

    //停止
    void stopManager();

    //更改relayserver
    void setRelayServer(String relayserver);

    //发送消息
    void send(String id, String ctx);

    void sendWithThread(String dev_id, String ctx);

    //连接变化
    void notifyConnectionEvent(String event);


}

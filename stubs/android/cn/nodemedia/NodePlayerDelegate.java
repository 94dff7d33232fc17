// Stand-in for NodeMediaClient-Android (cn.nodemedia, an RTMP/HTTP stream player): the player's event callback.
package cn.nodemedia;

/**
 * Receives a NodePlayer's events: 1000 connecting, 1001 connected, 1004 playback ended,
 * 1102 playing, and the other codes the app's handlers name.
 */
public interface NodePlayerDelegate {
    void onEventCallback(NodePlayer player, int event, String msg);
}

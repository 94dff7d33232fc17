/*
 * Callback for arriving message text and for connection state changes.
 */
package svs.meeting.service;

public interface MessageListener {

    void onMessageArrived(String s);

    void onConnectionEvent(String s);

}

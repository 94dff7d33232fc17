/*
 * Callbacks for the start and stop of a screen push.
 */
package svs.meeting.listener;

public interface OnScreenPushListener {
    void onStartPush();
    void onStopPush();
}

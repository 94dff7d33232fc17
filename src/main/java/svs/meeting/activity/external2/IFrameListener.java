package svs.meeting.activity.external2;

/**
 * Receives each frame's bytes and length, and a signal to restart the source.
 */
public interface IFrameListener {
	void onFrame(byte[] frame ,int len);
	void notifyRestart();
}

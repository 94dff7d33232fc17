package svs.meeting.activity.external2;

/**
 * Receives encoded frames with length and key flag, and host restart requests.
 */
public interface IFrameGet {
	void onFrameGot(byte[] frame,int len,boolean isKey);
	void reStart(String host);
}

/*
 * Holds the 16-byte header that precedes each video frame on the stream: a frame number, a payload
 * length, a width, a height and a flag. getBytes writes the fields in that order through
 * FormatTransfer.toLH. fromBytes reads them back from fixed offsets with lBytesToInt and
 * lBytesToShort. Both methods must keep the same field order and widths. main builds a sample
 * header, prints its bytes and parses them again.
 */
package svs.meeting.activity.external;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 视频流头信息
 */
public class StreamHeader {
	private int frameNo;
	private int streamLen;
	private short width;
	private short height;
	private int frameFlag;

	public int getFrameNo() {
		return frameNo;
	}

	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
	}

	public int getStreamLen() {
		return streamLen;
	}

	public void setStreamLen(int streamLen) {
		this.streamLen = streamLen;
	}

	public short getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public short getHeight() {
		return height;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	public int getFrameFlag() {
		return frameFlag;
	}

	public void setFrameFlag(int frameFlag) {
		this.frameFlag = frameFlag;
	}

	/**
	 * If any write throws, the stack trace is printed and null is returned, so callers must check
	 * for null. The bytes are taken with toByteArray before the streams are closed.
	 */
	public byte[] getBytes(){
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bo);
			dout.write(FormatTransfer.toLH(frameNo));
			dout.write(FormatTransfer.toLH(streamLen));
			dout.write(FormatTransfer.toLH(width));
			dout.write(FormatTransfer.toLH(height));
			dout.write(FormatTransfer.toLH(frameFlag));
			byte[] returnBytes = bo.toByteArray();
			dout.close();
			bo.close();
			return returnBytes;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * bufs must hold at least 16 bytes, or System.arraycopy throws IndexOutOfBoundsException. Any
	 * bytes past offset 15 are ignored, so callers can pass a larger reusable buffer such as a
	 * 24-byte one.
	 */
	public static StreamHeader fromBytes(byte[] bufs){
		StreamHeader sh = new StreamHeader();
		byte[] b1 = new byte[4];
		byte[] b2 = new byte[4];
		byte[] b3 = new byte[2];
		byte[] b4 = new byte[2];
		byte[] b5 = new byte[4];
		// Layout: frameNo at bytes 0–3, streamLen at 4–7, width at 8–9, height at 10–11 and
		// frameFlag at 12–15.
		System.arraycopy(bufs, 0, b1, 0, 4);
		System.arraycopy(bufs, 4, b2, 0, 4);
		System.arraycopy(bufs, 8, b3, 0, 2);
		System.arraycopy(bufs, 10, b4, 0, 2);
		System.arraycopy(bufs, 12, b5, 0, 4);
		sh.setFrameNo(FormatTransfer.lBytesToInt(b1));
		sh.setStreamLen(FormatTransfer.lBytesToInt(b2));
		sh.setWidth(FormatTransfer.lBytesToShort(b3));
		sh.setHeight(FormatTransfer.lBytesToShort(b4));
		sh.setFrameFlag(FormatTransfer.lBytesToInt(b5));
		return sh;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("frame=" + frameNo);
		buf.append(",len=" + streamLen);
		buf.append(",width=" + width);
		buf.append(",height=" + height);
		buf.append(",flag=" + frameFlag);
		return buf.toString();
	}

	/**
	 * For example, a header of 1000, 127, 800, 600 and 7 is serialized, each byte is printed, and
	 * then it is parsed back; toString should show the same five values.
	 */
	public static void main(String args[]){
		StreamHeader header = new StreamHeader();
		header.setFrameNo(1000);
		header.setStreamLen(127);
		header.setWidth((short)800);
		header.setHeight((short)600);
		header.setFrameFlag(7);
		byte[] bytes = header .getBytes();
		for(int i=0;i<bytes.length;i++){
			System.out.println(i + "=" + bytes[i]);
		}
		byte[] lh = FormatTransfer.toLH(19);
		System.out.println("===>" + FormatTransfer.lBytesToInt(lh));
		lh = FormatTransfer.toLH((long)32765);
		System.out.println("xxx>" + FormatTransfer.lBytesToLong(lh));
		StreamHeader parsed = fromBytes(bytes);
		System.out.println("sh=" + parsed.toString());
	}
}

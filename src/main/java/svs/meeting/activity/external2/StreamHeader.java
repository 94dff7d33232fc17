/*
 * Holds a video frame header (frame number, payload length, width, height and flag) and converts
 * it to and from a byte block using FormatTransfer's low-byte-order helpers. getBytes writes the
 * fields in a fixed order, and fromBytes reads them back at fixed offsets over 16 bytes, so the
 * two must change together. isKeyFrame derives key-frame status from the first encoded byte of the
 * flag.
 */
package svs.meeting.activity.external2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import svs.meeting.activity.external.FormatTransfer;

/**
 * 视频流的包头。包括帧号、帧长度、宽高、帧的标志
 * 
 * 
 */
public class StreamHeader {
	private int frameNo;
	private int streamLen;
	private short width;
	private short height;
	private int frameFlag; // i帧为1,其它帧为0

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
	 * 帧标志的低字节序表示
	 */
	public byte[] getFrameFlagBytes() {
		return FormatTransfer.toLH(this.frameFlag);
	}
	
	/**
	 * 判断是否为key frame（帧标志的低字节不为0）
	 */
	public boolean isKeyFrame(){
		byte firstByte = FormatTransfer.toLH(this.frameFlag)[0];
		// toBinaryString drops leading zeros, and a negative byte sign-extends to a 32-bit string,
		// so every nonzero byte gives a string starting with "1" and only 0 gives "0"; e.g. 7
		// gives "111" and -1 gives thirty-two 1s.
		String bits = Integer.toBinaryString(firstByte);
		return bits.startsWith("1");
	}

	/**
	 * 由成员属性生成一个byte[]
	 * 
	 */
	public byte[] getBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// The write order frameNo, streamLen, width, height, frameFlag defines the layout and
			// must match the offsets in fromBytes; width and height go through the short overload,
			// which fromBytes expects to take two bytes each.
			dos.write(FormatTransfer.toLH(frameNo));
			dos.write(FormatTransfer.toLH(streamLen));
			dos.write(FormatTransfer.toLH(width));
			dos.write(FormatTransfer.toLH(height));
			dos.write(FormatTransfer.toLH(frameFlag));

			byte[] data = bos.toByteArray();
			dos.close();
			bos.close();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Callers get null instead of an exception when encoding fails, so they must check the
			// result.
			return null;
		}
	}

	/**
	 * 从一个byte[]中读出一个StreamHeader
	 * 
	 */
	public static StreamHeader fromBytes(byte[] data) {
		// Data must hold at least 16 bytes, with fields at offsets 0, 4, 8, 10 and 12; a shorter
		// array makes System.arraycopy throw IndexOutOfBoundsException, null data throws
		// NullPointerException, and any bytes past 16 are ignored.
		StreamHeader sh = new StreamHeader();
		byte[] frameNo = new byte[4];// 帧号
		byte[] streamLen = new byte[4];
		byte[] width = new byte[2];
		byte[] height = new byte[2];
		byte[] frameFlag = new byte[4];

		System.arraycopy(data, 0, frameNo, 0, 4);
		System.arraycopy(data, 4, streamLen, 0, 4);
		System.arraycopy(data, 8, width, 0, 2);
		System.arraycopy(data, 10, height, 0, 2);
		System.arraycopy(data, 12, frameFlag, 0, 4);

		sh.setFrameNo(FormatTransfer.lBytesToInt(frameNo));
		sh.setStreamLen(FormatTransfer.lBytesToInt(streamLen));
		sh.setWidth(FormatTransfer.lBytesToShort(width));
		sh.setHeight(FormatTransfer.lBytesToShort(height));
		sh.setFrameFlag(FormatTransfer.lBytesToInt(frameFlag));
		return sh;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("frame=" + frameNo);
		sb.append(",len=" + streamLen);
		sb.append(",width=" + width);
		sb.append(",height=" + height);
		sb.append(",flag=" + frameFlag);
		return sb.toString();
	}

	/**
	 * Round-trip demo: encodes a sample header, prints each byte, checks the int and long
	 * conversions, then decodes the bytes so the printed fields can be compared with those set.
	 */
	public static void main(String[] args) {
		StreamHeader header = new StreamHeader();
		header.setFrameNo(1000);
		header.setStreamLen(127);
		header.setWidth((short) 800);
		header.setHeight((short) 600);
		header.setFrameFlag(7);

		byte[] bytes = header.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			System.out.println(i + "=" +  bytes[i]);
		}

		byte[] lh = FormatTransfer.toLH(19);
		System.out.println("===>" + FormatTransfer.lBytesToInt(lh));

		byte[] lhLong = FormatTransfer.toLH(Long.valueOf("32765").longValue());
		System.out.println("xxx>" + FormatTransfer.lBytesToLong(lhLong));

		StreamHeader sh = StreamHeader.fromBytes(bytes);
		System.out.println("sh=" + sh.toString());

	}

}

/*
 * Serializes a frame number followed by two reserved ints into one byte array, each int passed
 * through FormatTransfer.toLH in that order. main prints a sample with frame number 1.
 */
package svs.meeting.activity.external;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ReqPacket {
    //帧号
    private  int frameNo =0;
    //保留位
    private int[]reserved=new int[2];

    /**
     * Widens the int frame number to long.
     */
    public long getFrameNo() {
        return frameNo;
    }

    public void setFrameNo(int frameNo) {
        this.frameNo = frameNo;
    }

    /**
     * The reserved ints are never assigned in this class, so they are always written as 0; null is
     * returned if a write fails.
     */
    public byte[]getBytes(){
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(byteOut);

        try {
            dout.write(FormatTransfer.toLH(frameNo));
            dout.write(FormatTransfer.toLH(reserved[0]));
            dout.write(FormatTransfer.toLH(reserved[1]));

            byte[]b =byteOut.toByteArray();
            dout.close();
            byteOut.close();
            return b;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public static void main(String[] args) {
        ReqPacket reqPacket=new ReqPacket();
        reqPacket.setFrameNo(1);
        byte[]b=reqPacket.getBytes();
        for (int i=0;i<b.length;i++){
            System.out.println(i+"="+b[i]);
        }
    }

}

/*
 * Builds a fixed request of one int followed by four single bytes. getBytes writes msg in the form
 * FormatTransfer.toLH returns, then type, channel, flag and strtype in that order. It returns null
 * if writing fails.
 */
package svs.meeting.activity.external2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import svs.meeting.activity.external.FormatTransfer;

/**
 * getCh and setCh use the channel field, and getE and setE use flag.
 */
public class InitReq {
    private int msg;//4
    private byte type;//1
    private byte channel;//1
    private byte flag;//1
    private byte strtype;//1
    public int getMsg() {
        return msg;
    }
    public void setMsg(int msg) {
        this.msg = msg;
    }
    public byte getType() {
        return type;
    }
    public void setType(byte type) {
        this.type = type;
    }
    public byte getCh() {
        return channel;
    }
    public void setCh(byte channel) {
        this.channel = channel;
    }
    public byte getE() {
        return flag;
    }
    public void setE(byte flag) {
        this.flag = flag;
    }
    public byte getStrtype() {
        return strtype;
    }
    public void setStrtype(byte strtype) {
        this.strtype = strtype;
    }

    public byte[] getBytes(){
        try{
            ByteArrayOutputStream bis = new ByteArrayOutputStream();
            DataOutputStream dis = new DataOutputStream(bis);
            dis.write(FormatTransfer.toLH(msg));
            dis.writeByte(type);
            dis.writeByte(channel);
            dis.writeByte(flag);
            dis.writeByte(strtype);
            byte[] data = bis.toByteArray();
            dis.close();
            bis.close();
            return data;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Prints each byte of a sample request as index=value. With the values set here, the last four
     * printed values are 9, 0, 1 and 8.
     */
    public static void main(String[] args) {
        InitReq req = new InitReq();
        req.setMsg(0x01);
        req.setType((byte)0x09);
        req.setCh((byte)0x00);
        req.setE((byte)0x01);
        req.setStrtype((byte)0x08);
        byte [] data = req.getBytes();
        for(int i=0;i<data.length;i++){
            System.out.println(i+"="+data[i]);
        }
    }
}

/*
 * Holds a request header made of one int and four single-byte fields, and getBytes serializes them
 * into one array. The int goes first, through FormatTransfer.toLH, followed by type, ch, e and
 * strtype in that order. main builds a sample header and prints each resulting byte with its
 * index.
 */
package svs.meeting.activity.external;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class InitReq {
    private int msg;   //消息类型
    private  byte type;   //类型
    private  byte ch;   //通道
      private  byte e;
    private   byte  strtype;   //字符串类型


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
        return ch;
    }

    public void setCh(byte ch) {
        this.ch = ch;
    }

    public byte getE() {
        return e;
    }

    public void setE(byte e) {
        this.e = e;
    }

    public byte getStrtype() {
        return strtype;
    }

    public void setStrtype(byte strtype) {
        this.strtype = strtype;
    }

    /**
     * The write order fixes the byte layout; the array is taken before the streams are closed, and
     * null is returned after printing the stack trace if writing fails.
     */
    public byte[] getBytes(){
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(byteOut);

        try {
            dout.write(FormatTransfer.toLH(msg));
            dout.writeByte(type);
            dout.writeByte(ch);
            dout.writeByte(e);
            dout.writeByte(strtype);

            byte[]b =byteOut.toByteArray();
            dout.close();
            byteOut.close();
            return b;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sample values only; each byte is printed as index=value in Java's signed byte form.
     */
    public static void main(String[] args) {
        InitReq initReq=new InitReq();
        initReq.setMsg(1);
        initReq.setType((byte)0x09);
        initReq.setCh((byte)0x00);
        initReq.setE((byte)0x01);
        initReq.setStrtype((byte)0x08);

        byte[]b=initReq.getBytes();
        for (int i=0;i<b.length;i++){
            System.out.println(i+"="+b[i]);
        }
    }

}

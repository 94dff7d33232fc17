/*
 * Pulls a framed video stream from port 6278 of the set host on its own thread and hands each
 * frame to an IFrameGet. run connects, reads a 64-byte greeting and sends an InitReq. It then
 * loops over a 16-byte StreamHeader, a payload of getStreamLen bytes and a 4-byte tail, pausing 50
 * ms per frame. A header with zero length, width or height makes it resend the request. Read
 * failures and timeouts call reStart on the handler unless stopThread has cleared isRunning first.
 */
package svs.meeting.activity.external2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import svs.meeting.activity.external.FormatTransfer;
import svs.meeting.util.LogUtils;

/** 
* @ClassName: FrameGetThread 
* @Description: 实际获取数据 并回调出去
*  
*/ 
public class FrameGetThread extends Thread{

	private Socket socket;
	/**
	 * 输出流
	 */
	private DataOutputStream dout;
	/** 输入流*/
	private DataInputStream din;
	private String host;
	/** 回调接口*/
	public IFrameGet handler;
	private int last;
	/** 开关*/
	boolean isRunning =true;
	public FrameGetThread(IFrameGet handler){
		this.handler=handler;
	}
	public void setHost(String host){
		this.host=host;
	}
	@Override
	public void run() {
		try{
			socket=new Socket(host,6278);
			dout=new DataOutputStream(socket.getOutputStream());
			socket.setKeepAlive(true);
			// Reads block for at most one second; a timeout shows up as an exception in the header
			// read below and ends the loop with a restart.
			socket.setSoTimeout(1000);
			if(dout!=null){
				din=new DataInputStream(socket.getInputStream());
				byte[] b=new byte[64];
				din.read(b);
				InitReq req = new InitReq();
				req.setMsg(1);
				req.setType((byte) 0x9);
				req.setCh((byte) 0);
				req.setE((byte) 0x01);
				req.setStrtype((byte) 0x07);
				byte[] reqb = req.getBytes();
				dout.write(reqb);
				byte[] buf = new byte[1024];
				byte[] strheader=new byte[24];
				while(isRunning){
					int read = 0;
					 try{
						  read = din.read(strheader,0,16);
					}catch(Exception ex){
						LogUtils.e("run: ex::::"+ex.getMessage());
						read = -1;
					}
					LogUtils.e("run: read:"+read);
					if (read >0 ) {
						if (read< 16) {
							// 如果header不完整，就继续读第二个
							din.readFully(strheader, read, 16 - read);
						}
						StreamHeader streamheader = StreamHeader.fromBytes(strheader);
						if(streamheader.getStreamLen()>0&&streamheader.getWidth()>0&&streamheader.getHeight()>0){
							ByteArrayOutputStream frame = new ByteArrayOutputStream();
							boolean delivered = false;
							try{
								int offset = 0;
								// Copies in chunks of at most 1024 bytes. A 2500-byte frame takes
								// at least three reads of 1024, 1024 and 452, or more if read
								// returns fewer.
								while (offset != streamheader.getStreamLen()) {
									int l = streamheader.getStreamLen() - offset > buf.length ? buf.length : streamheader
											.getStreamLen() - offset;
									read = din.read(buf, 0, l);
									frame.write(buf, 0, read);
									offset += read;
								}
								/** 回调数据*/
								try{
									handler.onFrameGot(frame.toByteArray(), frame.size(),streamheader.isKeyFrame());
									delivered = true;
								}catch(Exception ex){
								}
							}catch(Exception ex){
								LogUtils.e("------------------------ex--------:"+ex.getMessage());
								buf = new byte[1024];
								strheader=new byte[24];
								continue;
							}
							// reStart is requested when the callback threw, yet the loop still
							// goes on to read the tail.
							if(!delivered && isRunning){
								handler.reStart(host);
							}
							din.readFully(buf, 0, 4);
							int frameTail = FormatTransfer.lBytesToInt(buf);
							try{
								Thread.sleep(50);
							}catch(Exception ex){
								handler.reStart(host);
							}
							last = frameTail;
						}else{
							dout.write(reqb);
							LogUtils.e("======");
							Thread.sleep(30);
						}
					} else {
						if (isRunning)
							handler.reStart(host);
						break;
					}
				}
				
			}
		}catch(Exception ex){
			LogUtils.e("------------------------ex--------:"+ex.getMessage());
			if (isRunning)
				handler.reStart(host);
			isRunning=false;
			ex.printStackTrace();
		}
	}
	/** 关闭数据*/
	public void stopThread(){
		try{
			// Clearing the flag before closing lets a read interrupted by the close exit without
			// calling reStart.
			isRunning=false;
			if(din!=null)
				din.close();
			if(dout!=null)
				dout.close();
			if(socket!=null)
				socket.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

/*
 * Another frame reader: it connects to port 6278, sends an InitReq with strtype 0x6, and lets
 * H264Parser read NAL units directly from the socket stream. Each parsed unit reaches the
 * IFrameGet as a frame always flagged as a key frame, and the parser's restart requests become
 * handler.reStart(host).
 */
package svs.meeting.activity.external2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import svs.meeting.util.LogUtils;

/**
* @ClassName: 获取源码线程
*/ 
public class FrameGetThread2 extends Thread{

	private Socket socket;
	/**
	 * 输出流
	 */
	private OutputStream dout;
	/** 输入流*/
	private InputStream din;
	private String host;
	/** 回调接口*/
	public IFrameGet handler;
	/** 解析器*/
	private H264Parser parser;
	/** 开关*/
	boolean isRunning =true;
	public FrameGetThread2(IFrameGet handler){
		if(this.handler==null)
			this.handler=handler;
	}
	public void setHost(String host){
		this.host=host;
	}
	@Override
	public void run() {
		try{
			socket=new Socket(host,6278);
			dout=socket.getOutputStream();
			din=socket.getInputStream();
				byte[] b=new byte[64];
				din.read(b);
				InitReq req = new InitReq();
				req.setMsg(1);
				req.setType((byte) 0x9);
				req.setCh((byte) 0);
				req.setE((byte) 0x01);
				req.setStrtype((byte) 0x6);
				byte[] reqb = req.getBytes();
				dout.write(reqb);
				LogUtils.i(TAG, "开始解析.....");
				parser= new H264Parser(din, new IFrameListener() {
					
					@Override
					public void onFrame(byte[] raw,int rawL) {
						LogUtils.i("onFrame", "raw=="+raw.length);
						if(handler!=null)
							handler.onFrameGot(raw, rawL,true);
					}
					@Override
					public void notifyRestart() {
						
						if(handler!=null)
							handler.reStart(host);
					}
				});
				// Parsing runs on this thread. An exception from it or from the setup is only
				// printed, and reStart is not called.
				parser.ReadOneNaluFromBuf();//进行解析
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static final String TAG="FrameGetThread2";
	/** 关闭数据*/
	public void stopThread(){
		try{
			isRunning=false;
			// Setting handler to null first means callbacks that arrive while the streams close
			// are dropped by the null checks.
			handler=null;
			if(parser!=null)
				parser.setRuning(false);
			parser=null;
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

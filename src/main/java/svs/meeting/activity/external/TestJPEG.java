/*
 * Manual test client that connects to port 6278 on Config.LOCAL_HOST, reads and discards a
 * greeting of up to 64 bytes, and sends an InitReq with stream type 8. It then runs up to 10000
 * rounds. Each round sends a ReqPacket, reads a 16-byte StreamHeader and drains that many payload
 * bytes in chunks, pausing 30 ms between frames.
 */
package svs.meeting.activity.external;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import svs.meeting.data.Config;

public class TestJPEG {

	public static void main(String[] args) {
		Socket socket = null;
		try {
			socket = new Socket(Config.LOCAL_HOST,6278);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			DataInputStream din = new DataInputStream(socket.getInputStream());
			byte[] bufi = new byte[64];
			int ii = din.read(bufi);
			System.out.println("got===" + ii );
			InitReq req = new InitReq();
			req.setMsg(1);
			req.setType((byte)9);
			req.setCh((byte)0);
			req.setE((byte)1);
			req.setStrtype((byte)8);
			byte[] reqBytes = req.getBytes();
			dos.write(reqBytes);

			byte[] rbuf = new byte[1024];

			ReqPacket rp = new ReqPacket();
			System.out.println("\nreading..." + rp.getFrameNo());

			byte[] headerBytes = new byte[24];
			byte[] bf = null;
			StreamHeader sh = null;
			int read = 0;
			int i=0;
			// Stops early when read returns 0 or less, meaning the server has closed the stream.
			while ((++i)<=10000) {
				bf = rp.getBytes();
				System.out.println("\nreading..." + rp.getFrameNo());
				dos.write(bf);
				read = din.read(headerBytes, 0, 16);
				if (read <= 0) {
					//没有数据要取
					break;
				}
				sh = StreamHeader.fromBytes(headerBytes);
				System.out.println("===" + sh.toString());

				// A zero-length header carries no payload, so the next request goes out with the
				// frame number unchanged.
				if (sh.getStreamLen() == 0) {
					continue;
				}

				// The next ReqPacket echoes the frame number just received.
				rp.setFrameNo(sh.getFrameNo());

				ByteArrayOutputStream bof = new ByteArrayOutputStream();
				int fg = 0;
				int total = 0;
				int tsize = 0;
				while (total != sh.getStreamLen()) {
					// Reads at most 1024 bytes at a time. For example, a streamLen of 2500 is read
					// as 1024, 1024 and then 452.
					tsize = sh.getStreamLen() - total;
					if (tsize > 1024) {
						tsize = 1024;
					}
					fg = din.read(rbuf, 0, tsize);
					total += fg;
					bof.write(rbuf, 0, fg);
				}

				try{Thread.sleep(30);}catch(Exception xx){}
			}
			System.out.println("finished@!");
			din.close();
			dos.close();
			socket.close();
		}catch(Exception x){
			x.printStackTrace();
		}
	}
}

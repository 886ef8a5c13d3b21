/*
 * Opens one outgoing TCP connection with init and writes raw packets to it with sendPkg. init
 * connects only while bInitSuccess is false, and a failed write clears that flag, so the next init
 * reconnects to the given address. The socket field is static, so every instance shares the most
 * recently opened socket.
 */
package selnotia.tcp;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpPkgTool {

	String ip;
	int port;
	OutputStream output = null;
	boolean bInitSuccess = false;
	
	private static Socket socket = null;
	/**
	 * Milliseconds, used both for connecting and for reads on the socket.
	 */
	private static int timeout = 50000;
	
	public void setRemoteAddr(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	public boolean init(String ip, int port) {
		// Stays true when a connection already exists, because then nothing is attempted.
		boolean success = true;
		
		if ( bInitSuccess == false ) {
			this.setRemoteAddr(ip, port);
			try  {
				socket = new Socket();
				InetSocketAddress addr = new InetSocketAddress(ip,port);
				socket.connect(addr,  timeout);
				socket.setSoTimeout(timeout);
					
				System.out.println("TcpKeepAliveClientnew ");
					
				output = socket.getOutputStream();
				bInitSuccess = true;
			} catch(Exception ex) {
				System.out.println("TcpClientnew socket error");
				ex.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}
	
	public boolean sendPkg(byte[] pkg) {
		boolean sent = false;
		
		// Returns false without writing when not connected or when pkg is null or empty.
		if ( bInitSuccess == true && pkg != null && pkg.length != 0 ) {
			try {
				output.write(  pkg );
				output.flush();
				sent = true;
			} catch(Exception ex) {
				ex.printStackTrace();
				bInitSuccess = false; // the next init connects anew
			}
		}
		
		return sent;
	}
}

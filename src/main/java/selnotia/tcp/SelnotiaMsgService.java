/*
 * Keeps one TCP connection to the server named in the app's string resources and uses it both to
 * send JSON packets and to receive them. The init thread retries the connection every 5 seconds,
 * and a timer sends a keepalive carrying phone_uid and session_id after 2 seconds and then every
 * 10 minutes. The receive thread decodes each incoming packet and dispatches it by its kind. Order
 * notices become status-bar notifications, while shop chat messages are saved to the database and
 * then either broadcast to an open chat screen or notified. The socket, its streams and
 * bInitSuccess are shared across these threads, so they are changed only inside the synchronized
 * readConfig2Init, sendPkg and closeSocket.
 */
package selnotia.tcp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.udp.SelnotiaUdpProtocol;
import selnotia.util.MyFormat;
import selnotia.zu.pkg.ImActivity;
import selnotia.zu.pkg.MyOrderInfoActivity;
import selnotia.zu.pkg.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SelnotiaMsgService extends Service {
	/**
	 * Used as the log tag and also as the notification tag, so notify calls replace only this
	 * service's own notifications with the same id.
	 */
	public static String tag = "SelnotiaMsgService-TAG";
	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout. A read that waits
	 * longer than this throws, and the receive loop logs it and tries again.
	 */
	public static int timeout = 10000;
	
	private final static String SHOP_IM_ACTION = "com.selnotia.user.shop_im_msg"; 
	
	String serviceHost = null;
	int servicePort = 0;
	InputStream input = null;
	OutputStream output = null;
	
	/**
	 * True only while the socket and its streams can be used. closeSocket clears it, and
	 * readConfig2Init sets it again after a successful connect.
	 */
	boolean bInitSuccess = false;
	volatile boolean bStop = false; // set at destroy: the threads end and nothing connects again
	String phone_uid = null;
	String session_id = null;
	Socket socket = null;
	
	Timer keepTimer = new Timer();
	RecvPkgThread recvThread = new RecvPkgThread();
	ConectSocketInitThread initSockThread = new ConectSocketInitThread();
	
	byte[] keepAlivePkg = null;
	/**
	 * Holds the last whole packet read by recvPkg, or null when that read produced nothing.
	 */
	byte[] recvPkgBuff = null;
	
	SelnotiaDb selnotiaDb = null;
	
	protected NotificationManager manager = null;
	protected PendingIntent contentIntent = null;
	protected Notification nf = null;
    protected Intent nfIntent = null;
	/**
	 * Cycles through 1..9999 and then 0, and is also the basis of each PendingIntent's request
	 * code.
	 */
	protected int notifyId = 0;
	
	SelnotiaApplication selnotiaApp = null;
	
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		
		Log.d(tag,"into onBind");
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		
		Log.d(tag,"into onCreate");

        
        
		try {
			// Connecting happens off the main thread because socket.connect blocks for up to
			// timeout.
			initSockThread.start();
		} catch(Exception ex) {
			Log.d(tag, "" + ( ex!=null ? ex.getLocalizedMessage() : "null" ) );
		}
		
		// Fixed-delay schedule: first run after 2 s, then 600 s after the end of each run.
		keepTimer.schedule(new KeepaliveTimerTask(), 2*1000, 600*1000);

        this.initNotification();
		
		selnotiaDb = selnotiaDb == null ? new SelnotiaDb(this) : selnotiaDb;
	}

	@Override
	public void onDestroy() {

		Log.d(tag, "into onDestroy!");
		bStop = true;
		keepTimer.cancel();
		closeSocket();
        super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.d(tag,"into onStart");
		if( intent != null ) {
			String op = intent.getStringExtra("op");
			
			if ( op == null ) {
				String tmp_uid = intent.getStringExtra("phone_uid");

				if ( tmp_uid != null ) {
					// A uid that is not numeric keeps the previously known phone_uid, and that uid
					// is then used in every keepalive.
					tmp_uid = tmp_uid != null && MyFormat.isNumber(tmp_uid)
							? tmp_uid : phone_uid;
					phone_uid = tmp_uid;
					Log.d(tag, "onStart-intent-phone-uid" + phone_uid);
					if ( initSockThread.isAlive() ) {
						keepTimer.schedule(new KeepaliveTimerTask(), 0); // connected already: the server learns the new phone_uid
					}
	
					try {
						// After onCreate this thread has already been started, and starting it
						// again throws IllegalThreadStateException, which the catch only logs.
						initSockThread.start();
					} catch (Exception ex) {
						Log.d(tag, "" + (ex != null ? ex.getLocalizedMessage()
								: "null"));
					}
				}
			} else if ( op.equals("shop_im_send") ) {
				sendBackMsg(intent);
			}
		}
		
	}

	void sendBackMsg(Intent intent) {
		if ( intent != null ) {
			try {
				Log.d(tag, "into sendBackMsg");
				String jsonStr = intent.getStringExtra("json");
				Log.d(tag, "into sendBackMsg---json:" + jsonStr);

				// The intent's "json" text is sent as it is, wrapped in the same packet encoding
				// that the keepalive uses.
				byte[] sendBackPkg = SelnotiaUdpProtocol.encodeJsonPkg(jsonStr);
				
				sendPkg(sendBackPkg);
			} catch (Exception ex) {
				Log.d(tag, "" + ex.getLocalizedMessage());
			}
		}
	}
	
	
	void getKeepalivePkg() {
		JSONObject json = new JSONObject();
		try {
			// When phone_uid is missing or not numeric, keepAlivePkg is not rebuilt and keeps its
			// previous value, which stays null until a uid is set.
			if( phone_uid != null && MyFormat.isNumber(phone_uid) ) {
				json.put("kind", "user-client-keepalive");
				json.put("phone_uid", phone_uid);
				// Concatenation turns a null session_id into the text "null".
				json.put("session_id", "" + session_id );
			
				keepAlivePkg = SelnotiaUdpProtocol.encodeJsonPkg(json.toString());
			} else {
				Log.d(tag, "getKeepalivePkg and phone_uid is NULL!  phone_uid:" + phone_uid);
			}
		} catch(Exception ex) {
			Log.d(tag,"" + ex.getLocalizedMessage());
		}
	}
	
	synchronized void readConfig2Init() {
		
		// Connects only when the service is running, not yet marked ready, and without an open
		// socket. The method is synchronized, so the init thread, sendPkg and recvPkg cannot open
		// two sockets at once.
		if ( !bStop && !bInitSuccess && ( socket == null || !socket.isConnected() || socket.isClosed() ) ) {
			
			serviceHost = getResources().getString(R.string.udp_service_host);
			servicePort = Integer.parseInt(getResources().getString(R.string.udp_service_port));
			
			Log.d(tag,"remoteHost:"+serviceHost+" keepalivePort:"+servicePort);

			try {
				socket = new Socket();
				InetSocketAddress addr = new InetSocketAddress(serviceHost, servicePort);
				socket.connect(addr,  timeout);
				socket.setSoTimeout(timeout);
					
				System.out.println("shop-msg-service start tcp-connect success! ");
				input = socket.getInputStream();
				output = socket.getOutputStream();
					
				bInitSuccess = true;
					
				getKeepalivePkg();
				//连接成功，第一时间发一个信息
				if ( !recvThread.isAlive() ) {
					// The receive thread starts only after the first successful connect, so its
					// reads always have input set.
					recvThread.start();
				}
				// Java monitors are reentrant, so this nested call into the synchronized sendPkg
				// runs on the same lock and sends a keepalive straight after connecting.
				sendKeepPkg();
			} catch(Exception ex) {
				Log.d(tag, "" + ex.getLocalizedMessage());
			}
		}
		
		// Marks the service ready whenever the current socket is still open, whatever cleared the
		// flag.
		if( !bInitSuccess && socket  != null && socket.isConnected() && !socket.isClosed() ) {
				bInitSuccess = true;
		}
	}
	
	synchronized void sendPkg(byte[] pkg) {
		// Gives at most 3 connect attempts. For example, with bInitSuccess false the first pass
		// connects (iCnt=1), and the second pass writes pkg. If every connect fails, the loop
		// stops after iCnt reaches 3 and pkg is dropped.
		boolean notConnect = false;
		int iCnt = 0;
		do {
			try  {
				notConnect = false;
				if ( bInitSuccess == true && pkg != null && pkg.length != 0 ) {
					Log.d(tag,"send pkg!");
					output.write(pkg, 0, pkg.length);
					output.flush();
				} else {
					if( bInitSuccess != true ) {
						notConnect = true;
						// A successful connect here sends a keepalive first, so the server gets
						// the uid before this packet.
						readConfig2Init();
						iCnt++;
					} else {
						Log.d(tag, "send pkg failed!bInitSuccess=" + bInitSuccess + ",pkg=" + pkg);
					}
				}
			} catch(Exception ex) {
				Log.d(tag,""+( ex!=null ? ex.getLocalizedMessage() : null ));
				
				closeSocket(); // a failed write leaves the socket unusable: connect anew
				notConnect = true;
				readConfig2Init();
				iCnt++;
			}
		} while( notConnect && iCnt < 3 );
	}
	
	synchronized void closeSocket() {
		bInitSuccess = false;
		try {
			if ( socket != null ) socket.close();
		} catch(Exception ex) {
			Log.d(tag, "" + ex.getLocalizedMessage());
		}
	}
	
	void sendKeepPkg() {
		getKeepalivePkg();
		sendPkg(keepAlivePkg);
	}
	
	class ConectSocketInitThread extends Thread {
		public void run() {
			Log.d(tag, "ConectSocketInitThread-run");
			// Checks bStop every 5 s. readConfig2Init does nothing while the connection is ready.
			while(!bStop) {
				readConfig2Init();
				
				try {
					sleep(5*1000);
				} catch(Exception ex) {
					Log.d(tag, "" + ex.getLocalizedMessage());
				}
			}
		}
	}
	
	class KeepaliveTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d(tag,"KeepaliveTimerTask-run");
			sendKeepPkg();
		}
		
	}

	
	class RecvPkgThread extends Thread {
		public void run() {
			
			while (!bStop) {
				Log.d(tag,"RecvPkgThread-run");
				// Each pass blocks on one read for up to timeout and then pauses 1 s.
				recvShopServicePkg();
				
				try {
					sleep(1000);
				} catch(Exception ex) {
					Log.d(tag,""+ex.getLocalizedMessage());
				}
			}
			
		}
	}
	
	void HandleShopImMsg( JSONObject json ) {
		try {
			Log.d(tag,"into HandleShopImMsg");
			
			// getString throws when shop_id or msg is missing, and then the message is neither
			// saved nor shown.
			String shop_id = json.getString("shop_id");
			String msg = json.getString("msg");
			
			if ( selnotiaDb != null ) {
				selnotiaDb.saveMsg( shop_id, phone_uid, msg, "shop", "", json.toString() );
			}
			
			selnotiaApp = (SelnotiaApplication)getApplication();
			// The app keeps a "shop_im:<phone_uid>" entry only while a chat screen is open for
			// that uid. Its presence decides between a broadcast and a notification.
			String uiExists = (String)selnotiaApp.get("shop_im:"+phone_uid);
			
			if ( uiExists != null ) {
				Log.d(tag,"into HandleShopImMsg-uiExist");
				Intent msgIntent = new Intent(SHOP_IM_ACTION);
				msgIntent.putExtra("shop_id", shop_id);
				msgIntent.putExtra("phone_uid", phone_uid);
				msgIntent.putExtra("msg",msg);
				msgIntent.setPackage(getPackageName()); // to this app's own chat screens only
				
				sendBroadcast(msgIntent);
			} else {
				Log.d(tag,"into notification");
				// Rebuilds contentIntent so that a tap on this notification opens ImActivity with
				// this message.
				regetImMsgContent(shop_id,phone_uid, msg);
		    	
		    	String content = "来自商家的消息：" + msg;
	    		nf.setLatestEventInfo(getApplicationContext(), "商家信息", content, this.contentIntent);
	    		nf.tickerText = "商家信息";
	    		notifyId = (notifyId+1)%10000;
	    		manager.notify(tag, notifyId, nf);
			}
		} catch(Exception ex) {
			Log.d(tag, "" + ex.getLocalizedMessage());
		}
	}
	
	void HandlePkg(JSONObject json) {
		
		Log.d(tag,"into HandlePkg");
		if ( json != null ) {
			try {
				String kind = json.getString("kind");
				Log.d(tag,"kind:"+kind);
				
				if( kind != null) {
					if ( kind.equals("shop_order_notice") ) {
						
						// Any refuse value other than true selects the "accepted" wording. A
						// missing refuse, shop_id, order_id, user, shop_name or money key throws,
						// and no notification is shown.
						String order_status= json.getBoolean("refuse")==true ? "拒绝了" : "接受了";
						regetOrderInfoContent(json.getString("shop_id"),json.getString("order_id"));
				    	
				    	String content = json.getString("user")+"："+"商家“"+json.getString("shop_name")+"”"+
				    			order_status+"您的￥" + json.getString("money") + "订单";
			    		nf.setLatestEventInfo(getApplicationContext(), "订单状态提醒", content, this.contentIntent);
			    		nf.tickerText = "订单状态提醒";
			    		notifyId = (notifyId+1)%10000;
			    		manager.notify(tag, notifyId, nf);
					} else if ( kind.equals("shop_im") ) {
						HandleShopImMsg(json);
					}
				}
			} catch(Exception ex) {
				Log.d(tag, "" + ex.getLocalizedMessage());
			}
		}
	}

	void recvShopServicePkg() {
		try {
			recvPkg();
						
			// A packet that does not decode to text yields null and is ignored.
			String jsonStr = SelnotiaUdpProtocol.decodeJsonPkg(recvPkgBuff);
			if ( jsonStr != null ) {
				
				JSONObject json = new JSONObject(jsonStr);
				
				Log.d(tag,"jsonStr:"+json.toString());
				HandlePkg(json);
			}
        } catch (Exception ex) {
        	Log.d(tag, ""+ (ex!=null ? ex.getLocalizedMessage() : "null" ));
        }
	}

	protected void initNotification() {
		manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// A single Notification object is reused for every message, and each notify call sets new
		// text and a new contentIntent on it.
		nf = new Notification(R.drawable.ic_launcher,"订单状态提醒",System.currentTimeMillis());
	 
	    /* 设置Notification的LED灯颜色和闪烁时长 */
	    nf.ledARGB = Color.GREEN;
	    nf.ledOffMS = 1000;
	    nf.ledOnMS = 300;
	 
	    /* 设置Notification的通知灯光 */
	    nf.defaults |= Notification.DEFAULT_LIGHTS;
	    nf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
	    nf.flags |= Notification.FLAG_SHOW_LIGHTS;
	 
	    /* FLAG_AUTO_CANCEL 点击后自动清除Notification */
	    nf.flags |= Notification.FLAG_AUTO_CANCEL;
	 
	    /* 设置Notification的通知震驱动方式 */
	    nf.defaults |= Notification.DEFAULT_VIBRATE;
	 
	    /* 设置Notification的通知音方式 */
	    nf.defaults |= Notification.DEFAULT_SOUND;
	 
	    nf.vibrate = new long[] {0L, 100L, 200L, 300L};
	}
	
	public void regetImMsgContent(String shop_id,String phone_uid, String msg) {
	    nfIntent = new Intent(this,ImActivity.class);
	    nfIntent.putExtra("shop_id",shop_id);
	    nfIntent.putExtra("phone_uid",phone_uid);
	    nfIntent.putExtra("msg", msg);
	    nfIntent.putExtra("notify", true);
	    
	    // The request code equals the id that the coming notify call will use. For example,
	    // notifyId 9999 gives code 0, and the notification then gets id 0. FLAG_UPDATE_CURRENT
	    // replaces the extras of an older intent with the same code.
	    contentIntent = PendingIntent.getActivity(getApplicationContext(), (notifyId+1)%10000, nfIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void regetOrderInfoContent(String shop_id,String order_id) {
	    nfIntent = new Intent(this,MyOrderInfoActivity.class);
	    nfIntent.putExtra("shop_id",shop_id);
	    nfIntent.putExtra("order_id",order_id);
	    nfIntent.putExtra("notify", true);
	    contentIntent = PendingIntent.getActivity(getApplicationContext(), (notifyId+1)%10000, nfIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void recvPkg () throws IOException {
		recvPkgBuff = null;
		
		// Reconnects before reading if the socket is known to be down.
		if ( socket != null && ( !socket.isConnected() || socket.isClosed() ) ) {
			bInitSuccess=false;
			readConfig2Init();
		}
		
		byte[] receiveBytes = new byte[1024];
		// Blocks for up to timeout, and on expiry throws SocketTimeoutException to
		// recvShopServicePkg.
		int len = input.read(receiveBytes);
		
		Log.d(tag, "recvPkg() read-len:" + len);
		
		if ( len < 0 ) closeSocket(); // the server closed the connection: the init thread connects anew
		if ( len <= 0 ) return;

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		byteArray.write(receiveBytes, 0, len);
		
		// the packet's 9-byte head starts with the payload's length: read on to the packet's end, not past it
		int pkgLen = len >= 4 ? 9 + new DataInputStream(new ByteArrayInputStream(receiveBytes)).readInt() : len;
		// For example, if the first 4 bytes read as 2000, then pkgLen is 2009. A full 1024-byte
		// read continues the loop, and a following 985-byte read makes len less than 1024, so the
		// loop stops at 2009 bytes. When fewer than 4 bytes arrive, pkgLen is len and the loop
		// does not run.
		while( len == receiveBytes.length && byteArray.size() < pkgLen ) {
			len = input.read(receiveBytes);
			if ( len < 0 ) break;
			byteArray.write(receiveBytes, 0, len);
		}
		
		recvPkgBuff = byteArray.toByteArray();
	}

}

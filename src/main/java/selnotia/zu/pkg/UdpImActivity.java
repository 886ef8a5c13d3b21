/*
 * Runs a chat screen that sends typed messages to a UDP service and shows sent and received
 * messages as HTML in a WebView. On create it reads shop_id from the intent. It then logs in with
 * the phone and password hash stored in the local database, or shows a login dialog, and opens a
 * datagram socket whose receive thread runs until the socket closes. The HTTP login, the UDP send
 * and the UDP receive all run on background threads. They hand their results to updateUiHandler,
 * which runs them on the UI thread. Sending is refused until dealLoginRet has set bLoginSuccess
 * and phone_uid from a successful login reply.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpGetJson;
import selnotia.udp.SelnotiaUdpProtocol;
import selnotia.util.Md5Tool;
import selnotia.util.PhoneUserFormat;
import selnotia.util.TimeTool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public class UdpImActivity extends Activity{
	public static String tag="ImActivity-TAG";

	protected Intent intent=null;

	protected WebView webView=null;
	protected String head="<html><body>";
	/**
	 * Holds the accumulated HTML body. showMsg2UI appends one div per message and reloads head
	 * plus content in full each time.
	 */
	protected String content="<div style='width:100%;text-align:left'>您好啊，有什么需要帮助的？</div>";

	protected EditText msgText=null;
	SelnotiaDb selnotiaDb=null;	

	TextView phoneText;
	TextView pwdText;		
	Button loginBtn;
	Button registBtn;
	String phone;
	String pwd;
	View loginView=null;
	AlertDialog loginDialog=null;
	
	String shop_id=null;
	String phone_uid=null;
	boolean bLoginSuccess=false;
	
	InetSocketAddress  serviceAddr= null;
	DatagramSocket clientSock=null;
	/**
	 * Created with the activity but started only by initSocket, after clientSock exists, because
	 * its loop reads clientSock.
	 */
	RecvMsgThread recvThead = new RecvMsgThread();

	//联网在子线程中进行，结果回到界面线程处理
	final Handler updateUiHandler = new Handler();
	/**
	 * Written by the login thread and read by dealLoginRet on the UI thread once the posted
	 * mLoginResults runs.
	 */
	JSONObject loginJson = null;
	final Runnable mLoginResults = new Runnable() {
		public void run() {
			dealLoginRet();
		}
	};

		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.im_main);
		
		intent=getIntent();
		shop_id=intent.getStringExtra("shop_id");		
				
		msgText = (EditText)findViewById(R.id.editMsg);
		webView = (WebView)findViewById(R.id.webView);
		webView.loadDataWithBaseURL(null, head+content, "text/html", "utf-8",null);


		selnotiaDb = new SelnotiaDb(this);		
        
        
		bindButtonListener();
		// Login finishes asynchronously, so until dealLoginRet succeeds sendMsg refuses to send.
		loginPhoneUser();		
		initSocket();

		
	}
	
	@Override
	public void onDestroy(){
		if(clientSock!=null) clientSock.close(); //接收线程随之结束
		super.onDestroy();
	}
	
    protected void bindButtonListener(){
    	Button btn = (Button)findViewById(R.id.sendMsg);
    	btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0){
				String msg=msgText.getText().toString();
				UdpImActivity.this.sendMsg(msg); //发送成功后显示
			}
    	});
    }
	
		
	void initSocket(){
		try{			
			// The one socket used by both sendMsg and RecvMsgThread. It is bound to a port the
			// system picks.
			clientSock= new DatagramSocket();
		    clientSock.setReuseAddress(true);

			String host = getResources().getString(R.string.udp_service_host);
			// Host and port come from string resources. A port that is not numeric throws here and
			// is caught below, which leaves serviceAddr null and the receive thread not started.
			int port= Integer.parseInt(getResources().getString(R.string.udp_service_port));
			serviceAddr= new InetSocketAddress(host, port);
			
			recvThead.start();			
            
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Touches the WebView, so it must run on the UI thread. Background callers post to
	 * updateUiHandler first. A null align drops the message. The text is HTML-escaped.
	 * Left-aligned (received) lines put the time first in black, and other lines put it last in
	 * blue.
	 */
	void showMsg2UI(String msg, String align){
		if(align==null) return;
		msg=TextUtils.htmlEncode(msg==null?"":msg);
		msg=align.equals("left")?   "["+TimeTool.getNowTime()+"]"+msg: msg+"["+TimeTool.getNowTime()+"]";
		String color=align.equals("left")?"#000000":"blue";
		content+="<div style='width:100%;text-align:"+align+";color:"+color+"'>"+msg+"</div>";
		webView.loadDataWithBaseURL(null, head+content, "text/html", "utf-8",null);
	}

	/**
	 * Returns true once the send has been handed to a background thread, not once the datagram has
	 * gone out. The bubble and the cleared input come only from the posted success runnable.
	 */
	boolean sendMsg(final String content){
		boolean bret=false;		
		
		if(!bLoginSuccess) {
			Toast.makeText(UdpImActivity.this, "尚未登录小秘书帐号，请先登录", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		try{
			JSONObject json = new JSONObject();
			json.put("msg", content);
			json.put("phone_uid",phone_uid);
			json.put("shop_id",""+shop_id);
			json.put("kind","shop_im");
			
			// The JSON text is packed with SelnotiaUdpProtocol's framing and sent to serviceAddr
			// from initSocket.
			byte [] sendBuff= SelnotiaUdpProtocol.encodeJsonPkg(json.toString());  
			final DatagramPacket sendPkg= new DatagramPacket(sendBuff, sendBuff.length, serviceAddr);
			new Thread(){
				public void run(){
					try{
						clientSock.send(sendPkg);
						updateUiHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(UdpImActivity.this, content, Toast.LENGTH_SHORT).show();
								showMsg2UI(content,"right");
								msgText.setText(""); //只有发出的消息清空输入框
							}
						});
					}catch(Exception ex){
						updateUiHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(UdpImActivity.this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
							}
						});
						Log.d(tag,""+ex.getLocalizedMessage());
					}
				}
			}.start();
            bret=true;
         
			
				
		}catch(Exception ex){
			Toast.makeText(UdpImActivity.this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
			Log.d(tag,""+ex.getLocalizedMessage());
		}			
		return(bret);	
	}	
	
	/**
	 * Returns true only when both fields pass the format checks and a login request was started.
	 * It does not wait for the login result. The hashed pwd it sets is the value that
	 * saveLoginInfo later stores.
	 */
	boolean checkAndLoginPhoneUser(){
		boolean bret=false;
		phone= phoneText.getText().toString();
		pwd= pwdText.getText().toString();
		
		if(phone==null|| !PhoneUserFormat.checkPhone(phone)){
			Toast.makeText(UdpImActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
		}else if (pwd == null || !PhoneUserFormat.checkPwd(pwd)) {
			Toast.makeText(UdpImActivity.this, "密码格式不正确！", Toast.LENGTH_SHORT).show();
		}else{
			pwd=Md5Tool.md5_32bits(pwd); //只保存、发送密码的md5
			bret=loginUser();
			
		}
		return(bret);
	}
	
	void saveLoginInfo(){
		selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
		selnotiaDb.forceSaveKeyValue("user-pwd", pwd, "");
	}	
	
	/**
	 * Always returns true after starting the request thread. The reply, whatever getJson gives, is
	 * stored in loginJson, and mLoginResults is posted in every case.
	 */
	boolean loginUser(){
		String shopHost= getResources().getString(R.string.shop_service_host);
		String loginUrl= getResources().getString(R.string.phone_user_login_url);
		final String url="http://"+shopHost+loginUrl+"?phone="+phone +"&pwd="+pwd;

		new Thread(){
			public void run(){
				loginJson= HttpGetJson.getJson(url);
				updateUiHandler.post(mLoginResults);
			}
		}.start();
		return true;
	}
	
	//登录结果：成功则关掉登录框，失败则显示登录框
	void dealLoginRet(){
		boolean bret=true;
		JSONObject json= loginJson;
		try{
			// A reply counts as success only if ret is true and phone_uid can be read. A missing
			// key throws into the catch and is handled as a failure, with bLoginSuccess left
			// false.
			if(json!=null && json.getBoolean("ret")){
				Toast.makeText(UdpImActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
				saveLoginInfo();
				phone_uid=json.getString("phone_uid");
				bLoginSuccess=true;
			}else{
				Toast.makeText(UdpImActivity.this, "登录默认用户失败！"+
						(json!=null?"原因："+json.getString("msg"):""), 
						Toast.LENGTH_SHORT).show();
				bret=false;

			}			
		}catch(Exception ex){
			Log.d(tag,""+ex.getLocalizedMessage());
			bret=false;
		}
		
		if(bret && loginDialog!=null) loginDialog.dismiss();
		// A dialog is shown only if none has been created yet and the activity is not finishing.
		// Once one exists, a failed retry leaves it in place rather than opening another.
		if(!bret && loginDialog==null && !isFinishing()) showLoginDialog();
	}	
	
	void getLoginViewWidget(){
        phoneText= (TextView) loginView.findViewById(R.id.phone);
        pwdText= (TextView) loginView.findViewById(R.id.pwd);

        loginBtn= (Button) loginView.findViewById(R.id.login_btn);
        registBtn= (Button) loginView.findViewById(R.id.regist_btn);
        
        loginBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			UdpImActivity.this.checkAndLoginPhoneUser(); //登录成功后关掉登录框
    		}});
        
        registBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			Intent intent = new Intent(UdpImActivity.this, UserRegistActivity.class);                  
    			UdpImActivity.this.startActivity(intent);
    			loginDialog.dismiss();
    			UdpImActivity.this.finish();
    					
    		}}); 
        
    	       
	}
	void loginPhoneUser(){
		phone= selnotiaDb.queryOnlyValue("user-phone");
		pwd =  selnotiaDb.queryOnlyValue("user-pwd");
		// The dialog opens here only when no stored phone or password exists. loginUser always
		// returns true, so a stored pair leads to a background login, and a failed login brings
		// the dialog up through dealLoginRet.
		if(phone==null || pwd==null ||  !loginUser()){
			showLoginDialog();
		}
		
	}
	
	void showLoginDialog(){
		loginDialog= new AlertDialog.Builder(UdpImActivity.this)   
		.create();	
		loginView= LayoutInflater.from(UdpImActivity.this)
		.inflate(R.layout.user_login, null);

		getLoginViewWidget();
		
		phoneText.setText(phone==null?"":phone); //密码框不填保存的md5

		loginDialog.setTitle(getResources().getString(R.string.login_user_tip));
		loginDialog.setView(loginView);

		loginDialog.show();		
	}
	
	/**
	 * Runs on RecvMsgThread. Text that fails to parse, or lacks kind or msg, is logged and
	 * dropped. Kinds other than shop_im are ignored.
	 */
	void recvShopMsg(String jsonStr){
		if(jsonStr==null) return;
		
		try{
			JSONObject json= new JSONObject(jsonStr);
			String kind=json.getString("kind");
			if(kind!=null && kind.equals("shop_im")){
				final String content=json.getString("msg");
				updateUiHandler.post(new Runnable(){ //界面只在界面线程中更新
					public void run(){
						showMsg2UI(content,"left");
					}
				});
			}
		}catch(Exception ex){
			Log.d(tag,""+ex.getLocalizedMessage());
		}
		
	}
	
	class RecvMsgThread extends Thread {
	    public void run() {
	    	// One 2048-byte buffer and packet are reused for every receive, and decodeJsonPkg is
	    	// given the whole backing array.
	    	byte [] recvBuff= new byte[2048];
	    	DatagramPacket recvPkg= new DatagramPacket(recvBuff, recvBuff.length); 
	    	// Loops until onDestroy closes clientSock. The close makes the blocked receive throw,
	    	// the exception is logged, and the isClosed check then ends the loop.
	    	while(!clientSock.isClosed()){
	    		try{
	    			clientSock.receive(recvPkg);
					Log.d("tag", "get client msg!");
					String msg=SelnotiaUdpProtocol.decodeJsonPkg(recvPkg.getData());
					Log.d("tag", "get client msg!---msg:"+msg);
					recvShopMsg(msg);
	    		}catch(Exception ex){
	    			Log.d(tag,""+ex.getLocalizedMessage());
	    		}	
	    	}
	    }
	}	

}

/*
 * Runs a full-screen chat for one shop. Outgoing text is stored in the local database, passed to
 * SelnotiaMsgService as JSON, and added to an HTML page shown in a WebView. Incoming traffic
 * arrives as a broadcast on the shop_im_msg action. When its shop_id matches, recvMsg rebuilds the
 * page from the latest stored messages. While the screen is alive, an application-wide flag keyed
 * by "shop_im:" plus phone_uid is set to "yes", and onDestroy clears it.
 */
package selnotia.zu.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.tcp.SelnotiaMsgService;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Chat screen for one shop: messages are stored locally, sent through SelnotiaMsgService, and
 * rendered as HTML in a WebView.
 */
public class ImActivity extends SelnotiaBaseActivity
{
	public static String tag="ImActivity-TAG";
	private static final String ACTION="com.selnotia.user.shop_im_msg";
	
	protected Intent intent = null;
	protected WebView webView=null;
	protected String head="<html><body>";
	/**
	 * Holds the div lines added by showMsg2UI. The page loaded into the WebView is always head
	 * followed by content.
	 */
	protected String content="";
	int iMsgCnt=20;
	
	protected EditText msgText=null;
	
	SelnotiaDb selnotiaDb=null;
	
	String shop_id=null;
	String phone_uid=null;
	
	SelnotiaApplication selnotiaApp=null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.im_main);
        
        intent=this.getIntent();
        shop_id=intent.getStringExtra("shop_id");
        
        phone_uid=intent.getStringExtra("phone_uid");
        // The extra just read is replaced by the inherited ibg_udid, so that id is the one used
        // for storage, sending and the application flag.
        phone_uid=ibg_udid;
        
        msgText=(EditText)findViewById(R.id.editMsg);
        
        webView=(WebView)findViewById(R.id.webView);
        webView.loadDataWithBaseURL(null,head+content, "text/html", "utf-8", null);  

        
        selnotiaDb=new SelnotiaDb(this);
        
        this.bindButtonListener();
        
        selnotiaApp=(SelnotiaApplication)getApplication();
        this.bindBroadcastReceiver();
        
        
        // Fills the page from stored history at start-up, through the same path that incoming
        // broadcasts use.
        recvMsg(intent);
        
    }
	
	protected void bindButtonListener()
	{
		Button sendBtn=(Button)findViewById(R.id.sendMsg);
		sendBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{ 
				 String msg=msgText.getText().toString();
				 
				 if(sendMsg(msg))
				 {                                                    
					 // Uses epoch seconds, the unit showMsg2UI multiplies back by 1000; for
					 // example, 12345678 ms becomes "12345".
					 showMsg2UI(msg,"right",""+Calendar.getInstance().getTimeInMillis() / 1000);
					 // Only a sent message clears the input; a history replay keeps the draft.
					 msgText.setText("");
				 }
			}
		});
	}
	
    void bindBroadcastReceiver()
    {
	    IntentFilter filter = new IntentFilter();   
	    filter.addAction(ACTION);                                            
	    
	    this.registerReceiver(receiver, filter);   
    }
    

    @Override
    public void onDestroy()
    {
    	// Clears the flag that recvMsg sets, before the receiver registered in onCreate is
    	// removed.
    	selnotiaApp.put("shop_im:"+phone_uid, null);
    	this.unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    
    /**
     * save_time must be decimal seconds, or Long.parseLong throws. A null align draws nothing.
     * "left" puts the bracketed time before the text in black; any other align puts it after the
     * text in blue.
     */
    void showMsg2UI(String str_text,String align,String save_time)
    {
    	if (align != null) 
		{
    		long time=Long.parseLong(save_time)*1000;
            
            String simpleTimeStr=TimeTool.getSimpleTimeStr(time);
            // message text is shown as plain text inside the HTML page
            String safeText=(str_text != null ? TextUtils.htmlEncode(str_text) : null);
    		String line=(align.equals("left") ? "["+simpleTimeStr+"]"+safeText:safeText+"["+simpleTimeStr+"]");
			String s_color=(align.equals("left") ? "#000000":"blue");
			
			// The whole page is rebuilt and reloaded, so each call re-renders every earlier line
			// as well.
			content+="<div style='width:100%;text-align:"+align+";"
			           +"color:"+s_color+""
			    		+"'>"+line+"</div>";
			
			webView.loadDataWithBaseURL(null,head+content, "text/html", "utf-8", null);
		}
    }
    
    /**
     * Returns true only when the message is non-empty, was saved, and the service start was
     * requested. It is stored with from "user" before sending, so a later history reload shows it
     * right-aligned.
     */
    boolean sendMsg(String msg)
    {
    	boolean bRet=false;
    	
    	if(msg != null && msg.length() != 0)
        {      
    		try
    		{
    			JSONObject json=new JSONObject();
        		json.put("msg",msg);
        		json.put("shop_id",""+shop_id);
        		json.put("phone_uid",phone_uid);
        		json.put("kind", "shop_im");
        		json.put("to","client");
        		
        		selnotiaDb.saveMsg(shop_id,phone_uid,msg,"user","","");
        		
        		Intent intent=new Intent(this,SelnotiaMsgService.class);
        		intent.putExtra("json",json.toString());
        		intent.putExtra("op", "shop_im_send");        		
        		startService(intent);
        		bRet=true;
    		}
    		catch(Exception e)
    		{
    			// Any exception from building the JSON, saving or starting the service ends up
    			// here, and the method returns false.
    			Toast.makeText(this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
                Log.d(tag,e.getLocalizedMessage());
    		}
    		
        }
        else
        {
        	Toast.makeText(this, "发送内容不能为空！", Toast.LENGTH_SHORT).show();
        }
    	
    	return bRet;
    }//end sendMsg
    
    
    void recvMsg(Intent intent)
    {
    	Log.d(tag,"into recvMsg,intent="+intent);
    	if(intent != null)
    	{
    		selnotiaApp.put("shop_im:"+phone_uid, "yes");
    		// Resetting content first keeps the reloaded history from duplicating lines already on
    		// the page.
    		content="";
    		// Rereads stored messages for this shop and user, passing 0 and 20 as the query
    		// arguments. The intent's own extras are never read.
    		Vector<ResultMap> list=selnotiaDb.getMsgList(shop_id,phone_uid,0,20);
    		Log.d(tag,"msg-list-size:"+(list != null ? list.size():0));
    		if( list != null && list.size() > 0)
            {
                
                for (int i = 0; i < list.size(); i++) 
                { 
                   ResultMap dict_info=list.get(i);
                   if(dict_info != null)
                   {
                	   String from=dict_info.getString("from");
                	   String msg=dict_info.getString("msg");
                	   // Messages stored from "user" go right. Every other sender, including a
                	   // null from, goes left.
                	   showMsg2UI(msg,(from != null && from.equals("user") ? "right":"left"),dict_info.getString("save_time"));
                	   
    	    		
                   }
                }
            }
    	}
    }//end recvMsg
    
	
	class MyBroadcastReceiver extends BroadcastReceiver  
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(tag,"into BroadcastReceiver-onReceive");
			// shop_id must be non-null, because equals is called on it. Broadcasts for other shops
			// are ignored.
			if (shop_id.equals(intent.getStringExtra("shop_id"))) 
			{
				recvMsg(intent);
			}
	    	
		}
	}  
	   
	BroadcastReceiver receiver = new MyBroadcastReceiver();   
}

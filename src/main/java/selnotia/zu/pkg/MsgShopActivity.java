/*
 * Shows a list of the shops the user has exchanged messages with, and opens a chat screen when a
 * row is tapped. When logged in, getRemoteMsgShopList posts the phone id through HttpAsyn. Its
 * callback stores the reply in retJson and posts mUpdateResults to updateUiHandler, where
 * showRemoteMsgShopList builds ShopMsgInfo rows and a new adapter. bLoading blocks overlapping
 * requests, and bLogined is compared in onResume so that a login made elsewhere triggers a reload.
 * Shop images arrive later through LoadImageCallback, which swaps in the bitmap and refreshes the
 * adapter on the main thread.
 */
package selnotia.zu.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.ShopMsgInfo;
import selnotia.adapter.ShopMsgInfoAdapter;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.MsgCenterService;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.tcp.SelnotiaMsgService;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgShopActivity extends SelnotiaBaseActivity
			implements AdapterView.OnItemClickListener
{
	public String tag = "MsgShopActivity-TAG";
	Intent intent = null;//启动本Activity的Intent
	String phone_uid = null;//手机唯一ID
	/**
	 * Row index of the last tapped item, kept so onActivityResult can find the same ShopMsgInfo
	 * when the chat screen returns.
	 */
	int position = 0;
	ListView listView = null;
	private List<ShopMsgInfo> shopMsgInfoList = null;
	private ShopMsgInfoAdapter shopMsgInfoAdapter = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	SelnotiaApplication app = null;
	SelnotiaDb selnotiaDb = null;
	/**
	 * Set just before a request starts and cleared in its callback, so taps on either refresh view
	 * while a request is in flight start no second request.
	 */
	boolean bLoading = false;
	boolean bUserStart = false;
	boolean bLogined = false;
	/**
	 * Written by the HttpAsyn callback and read by showRemoteMsgShopList once the handler post
	 * runs.
	 */
	JSONObject retJson = null;
	/**
	 * Created while the activity is constructed, so posted runnables run on the thread that owns
	 * the views.
	 */
	final Handler updateUiHandler = new Handler();
	//主线程
	final Runnable mUpdateResults = new Runnable() 
	{
		public void run() 
		{
			showRemoteMsgShopList();
		}
	};
	/**
	 * Starts at 0, so the first back press always counts as "too long ago" and shows the tip.
	 */
	private long exitTime = 0; 
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msg_shop_list);
        intent = getIntent();
        app = (SelnotiaApplication)getApplication();
        // When no id is known yet, the services are not started here; onResume starts them once a
        // login changes bLogined.
        if(ibg_udid != null)
        {
        	app.put("phone_uid", ibg_udid);
        	startMsgServices();
        }
        Log.d(tag, "ibg_udid:"+ibg_udid);
        intent = getIntent();
        // An id passed in the intent wins; e.g. no extra and ibg_udid "123" gives phone_uid "123".
        String udid = intent.getStringExtra("phone_uid");
        bUserStart = intent.getBooleanExtra("user_start", false);
        if(udid==null)
        {
        	udid = ibg_udid;
        }
        phone_uid = udid;
        Log.d(tag, "phone_uid:"+phone_uid);
        selnotiaDb = new SelnotiaDb(this);
        initWidget();
        initTitleArea();
        // This sets bLogined, so the onResume that follows finds no change and does not fetch a
        // second time.
        getRemoteMsgShopList();
        //注册监听器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        registerReceiver(receiver, filter);
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	//检测登录状态
    	boolean bTmpLogined = checkLoginStatus();
        // Logged out with a list on screen clears the rows. Otherwise a change in login state,
        // such as returning logged in from UserLoginActivity, restarts the services and reloads.
        if( shopMsgInfoList!=null && shopMsgInfoAdapter!=null && !bTmpLogined)
        {
        	//清理原数据
        	shopMsgInfoList.clear();
        	shopMsgInfoAdapter.notifyDataSetChanged();
        	bLogined = bTmpLogined;
        }
        else if(bLogined != bTmpLogined)
        {
        	startMsgServices();
        	getRemoteMsgShopList();
        }
    }

    @Override
    public void onDestroy()
    {
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }

    /** Both message services listen for ibg_udid; MsgCenterService takes the session with it. */
    void startMsgServices()
    {
    	// session_id is read from storage at each call, so a restart after login carries the
    	// current session.
    	startService(new Intent(this, MsgCenterService.class).putExtra("phone_uid", ibg_udid)
    			.putExtra("session_id", db_handler.queryOnlyValue("session_id")));
    	startService(new Intent(this, SelnotiaMsgService.class).putExtra("phone_uid", ibg_udid));
    }
    
	void initWidget()
	{
		listView = (ListView)findViewById(R.id.list);
    	listView.setOnItemClickListener(this);
	    loading = findViewById(R.id.loading);
	    loadText = (TextView)findViewById(R.id.loadText);
	    loadResultView = findViewById(R.id.load_result);
	    retText = (TextView)findViewById(R.id.ret_info);
	    refreshView = findViewById(R.id.refresh);
	    refreshView.setOnClickListener(
	    		new View.OnClickListener() 
				{
	                public void onClick(View v) 
	                {
	                	getRemoteMsgShopList();
	                }
	    		});
	}
	
	void initTitleArea()
	{
		View titleAreaView = findViewById(R.id.title_area);
		// Each title-area view is null-checked, so layouts without them still work.
		if(titleAreaView!=null)
			titleAreaView.setVisibility(View.VISIBLE);
		Button retBtn = (Button)findViewById(R.id.ret_btn);
		TextView titleText = (TextView)findViewById(R.id.inner_title);
		if(titleText != null)
			titleText.setText("对话商家 | 与商家进行在线沟通");
		if(retBtn!=null)
		{
			retBtn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) {
						finish();
					}
				});
			// The back button is shown only when the intent set user_start.
			if(bUserStart)
				retBtn.setVisibility(View.VISIBLE);
			else
				retBtn.setVisibility(View.GONE);
		}
		View refreshListView = findViewById(R.id.refresh_list);
		if(refreshListView!=null)
		{
			refreshListView.setVisibility(View.VISIBLE);
			refreshListView.setOnClickListener(
					new View.OnClickListener() 
					{
		                public void onClick(View v) 
		                {
		                	getRemoteMsgShopList();
		                }
					});
		}
	}
	
	/**
	 * Takes the stored ibg_udid only if it is numeric; e.g. a stored "abc" or a missing value
	 * leaves phone_uid as it was.
	 */
	void regetPhoneUid()
	{
		String udid = db_handler.queryOnlyValue("ibg_udid");
		if(udid==null || !MyFormat.isNumber(udid))
		{
			udid = phone_uid;
		}
		phone_uid = udid;
	}
	
	/**
	 * Fetches messages newer than the highest id saved locally and stores each one.
	 * HttpPostJson.getJson returns the reply directly, so this waits for the request. The max id
	 * is looked up with phone_uid as it stands before regetPhoneUid refreshes it.
	 */
	void updateMsgList()
	{
		
		int iMaxMsgid = selnotiaDb.getMaxMsgid(phone_uid);
		String host = getResources().getString(R.string.shop_service_host);
		String path = getResources().getString(R.string.get_user_msg_url);
		String url = "http://"+host + "/"+path;
		regetPhoneUid();//phone_uid
		JSONObject json = HttpPostJson.getJson(url, 
											"phone_uid", phone_uid, 
											"min_msgid", iMaxMsgid);
		Log.d(tag, "json-ret:"+json);
		try
		{
			if(json != null && 
				json.getBoolean("ret") )
			{
				JSONArray list = json.getJSONArray("list");
				Log.d(tag, "list-size:"+(list!=null ? list.length() : 0));
				if(list!=null && list.length() > 0)
				{
					for(int i=0;i<list.length();i++)
					{
						JSONObject tmp = list.getJSONObject(i);
						if(tmp != null)
						{
							String msg_id = tmp.getString("msg_id");
							String msg = tmp.getString("msg");
							String from = tmp.getString("from");
							String shop_id = tmp.getString("shop_id");
							String save_time = tmp.getString("save_time");
							selnotiaDb.saveMsg(msg_id, shop_id, phone_uid, msg, from, "", "", save_time);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// A missing field in any entry throws and stops the loop; entries saved before it stay
			// saved.
			Log.d(tag, (e!=null ? e.getLocalizedMessage() : "null")+"");
		}
	}
	
	void showRemoteMsgShopList()
	{
		// Runs through updateUiHandler and builds a fresh list and adapter on each success,
		// replacing the old ones.
		JSONObject json = retJson;
		try
		{
			Log.d(tag, "retJson:"+retJson);
			if(json!=null && json.getBoolean("ret"))
			{
				JSONArray list = json.getJSONArray("list");
				shopMsgInfoList = new ArrayList<ShopMsgInfo>();
				if(list!=null && list.length() > 0)
				{
					for(int i=0;i<list.length();i++)
					{
						JSONObject tmp = list.getJSONObject(i);
						ShopMsgInfo info = new ShopMsgInfo();
						info.setShopId(tmp.getString("shop_id"));
						String img_id = tmp.getString("img_id");
						info.setImgId(img_id);
						info.setUser(tmp.getString("shop_name"));
						info.setMsg( tmp.getString("msg") );
						// save_time is in seconds; e.g. "1500000000" becomes 1500000000000 ms
						// before formatting.
						info.setTime(TimeTool.getSimpleTimeStr2(Long.parseLong(tmp.getString("save_time"))*1000));
						
						// img_id null or "0" uses the bundled shop image. Otherwise the bitmap
						// returned now is wrapped, and the callback replaces it when loading
						// finishes.
						Drawable img = (img_id==null || img_id.equals("0")) ? 
											getResources().getDrawable(R.drawable.shop_g):
											new BitmapDrawable(
													getBitmapFromImgid(img_id,
															new MsgShopActivity.LoadImageCallback(info)));
						info.setImg(img);
						shopMsgInfoList.add(info);
					}
				}
				shopMsgInfoAdapter = new ShopMsgInfoAdapter(this, shopMsgInfoList);
		    	listView.setAdapter(shopMsgInfoAdapter);
			}
			else
			{
				// getString throws if "msg" is absent, which sends control to the catch below.
				String reason = (retJson!=null ? ("原因："+retJson.getString("msg")) : "");
				retText.setText(getResources().getString(R.string.loading_failed)+reason);
				loadResultView.setVisibility(View.VISIBLE);
			}
			// Reached on both success and reported failure, so the spinner always stops.
			loading.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			Log.d(tag, (e!=null ? e.getLocalizedMessage() : "null")+"");
			//应答缺字段：显示加载失败，不再转圈
			retText.setText(getResources().getString(R.string.loading_failed));
			loadResultView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}
	
	boolean checkLoginStatus()
	{
		boolean ret = false;
		// Also refreshes ibg_udid from storage as a side effect. The user counts as logged in only
		// when login_phone equals that id.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		String login_phone = db_handler.queryOnlyValue("login_phone");
		View loginStatusView = findViewById(R.id.login_status);
		if(login_phone!=null && login_phone.equals(ibg_udid))
		{
			if(loginStatusView!=null)
				loginStatusView.setVisibility(View.GONE);
			ret = true;
		}
		else
		{
			if(loginStatusView!=null)
				loginStatusView.setVisibility(View.VISIBLE);
			View loginBtn = findViewById(R.id.login_btn);
			if(loginBtn!=null)
				loginBtn.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) {
							// Returning from the login screen runs onResume, which checks the
							// status again.
							Intent i = new Intent(MsgShopActivity.this, UserLoginActivity.class);
							startActivity(i);
						}
					});
		}
		return ret;
	}
	
	void getRemoteMsgShopList()
	{
		// The login check runs before every request, so a logged-out user only sees the login
		// prompt and no request is sent.
		bLogined = checkLoginStatus();
		if(bLogined && !bLoading)
		{
			bLoading = true;
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			String host = getResources().getString(R.string.shop_service_host);
			String path = getResources().getString(R.string.user_shop_msg_url);
			String url = "http://"+host + "/"+path;
			regetPhoneUid();//phone_uid
			HttpAsyn asyn = new HttpAsyn(selnotiaDb);
			asyn.getJsonByPostFunc(url, new HttpAsynCallback() 
					{
						public void dealWithData(JSONObject json) 
						{
							// Cleared whatever the reply, including null, so a failed request
							// still allows a retry.
							bLoading = false;
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
					}, 
					"phone_uid", ibg_udid);
		}
	}

	/**
	 * Builds the list from local storage instead, taking 30 rows from offset 0. The rows show
	 * shop_id as the name and carry no image.
	 */
	void getShopUserList()
	{
		regetPhoneUid();//phone_uid
		shopMsgInfoList = new ArrayList<ShopMsgInfo>();
		//显示已经已经发送的消息列表
		Vector<ResultMap> list = selnotiaDb.getMsgShopList(phone_uid, 0, 30);
		Log.d(tag, "msg-list-size:"+(list!=null?list.size():0));
		if(list!=null && list.size()!=0)
		{
			for(int i=0;i<list.size();i++)
			{
				ResultMap tmp = list.get(i);
				ShopMsgInfo info = new ShopMsgInfo();
				info.setUser(tmp.getString("shop_id"));
				info.setMsg( tmp.getString("msg") );
				info.setTime(TimeTool.getSimpleTimeStr2(Long.parseLong(tmp.getString("save_time"))*1000));
				shopMsgInfoList.add(info);
			}
		}
		shopMsgInfoAdapter = new ShopMsgInfoAdapter(this, shopMsgInfoList);
        listView.setAdapter(shopMsgInfoAdapter);
        loading.setVisibility(View.GONE);
	}
	
	public boolean exitApp() 
    {
        boolean ret = false;
		// Double-back exit: if back_press_time were 2000, presses 1500 ms apart finish the
		// activity, while presses 2500 ms apart only show the tip again.
		if ((System.currentTimeMillis() - exitTime) > getResources().getInteger(R.integer.back_press_time)) 
        {  
            Toast.makeText(MsgShopActivity.this, getResources().getString(R.string.back_press_tips), 
            				Toast.LENGTH_SHORT).show();  
            exitTime = System.currentTimeMillis();  
        }
        else
        {
        	finish();
        	ret = true;
        }
		return ret;
    }
    
	@Override
    public void onBackPressed() 
    {
    	// exitApp has already called finish when it returns true; the base handler then runs as
    	// well.
    	if(exitApp())
    		super.onBackPressed();
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) 
	{
		Intent intent =  new Intent(this, HttpImActivity.class);
		intent.putExtra("phone_uid", phone_uid);
		this.position = position;
		// The index matches shopMsgInfoList because the adapter was built from this same list.
		ShopMsgInfo info = shopMsgInfoList.get(position);
		intent.putExtra("shop_id", info.getShopId());
		intent.putExtra("shop_name", info.getUser());
		intent.putExtra("img_id", info.getImgId());
		startActivityForResult(intent, 0);
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {  
    	Log.d(tag, "onActivityResult - intent:"+data);
        if(data!=null)  
        {  
			Log.d("dbg", "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
			if(requestCode == 0)
			{
				// Only the reply flag leads to an adapter refresh.
				boolean reply = data.getBooleanExtra("reply", false);
				boolean refuse = data.getBooleanExtra("refuse", false);
				if(reply)
				{
					ShopMsgInfo info = shopMsgInfoList.get(position);
					shopMsgInfoAdapter.notifyDataSetChanged();
				}
			}
        }
    }
    
    /**
     * Action the receiver registers for in onCreate.
     */
    private static final String ACTION = "android.intent.action.shop-client-order-notice";  
    BroadcastReceiver receiver = new BroadcastReceiver(){  
  
        @Override  
        public void onReceive(Context context, Intent intent) 
        {  
            String action = intent.getAction();  
            if(action.equals(ACTION))
            {  
            }  
        }  
    };  

    /**
     * Holds the row that requested an image. A null bitmap is ignored and the placeholder stays.
     * Otherwise the row's image is set and the adapter refresh is posted to updateUiHandler, so
     * the list is redrawn on the view thread whatever thread delivers the bitmap.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		ShopMsgInfo info = null;

		public LoadImageCallback(ShopMsgInfo info)
		{
			this.info = info;
		}
		
		public void loadedImage(Bitmap bm)
		{
			if(bm == null || info == null)
				return ;
			Drawable bmp = new BitmapDrawable(bm);;
			info.setImg(bmp);
			updateUiHandler.post(new Runnable() 
				{
					public void run() 
					{
							if(shopMsgInfoAdapter !=null)
								shopMsgInfoAdapter.notifyDataSetChanged();
					}
				});
		}
	}
}

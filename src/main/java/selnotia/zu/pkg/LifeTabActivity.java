/*
 * Hosts a four-tab screen in which each tab runs its own activity, and restyles every tab
 * indicator whenever the selection changes. It also offers an options menu for sharing by SMS,
 * clearing image caches and opening other screens. On creation it builds the tabs, checks
 * connectivity and starts a background thread that, after a short pause, asks a server whether a
 * newer client exists, unless a stored postponement time is still ahead. The server reply is
 * parked in a field and handed to the UI thread through a Handler, which shows an upgrade dialog.
 * Choosing to postpone stores a new time one day ahead in the database.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class LifeTabActivity extends TabActivity{
	
	static public String tag = "LifeTabActivity-tag";

	String udid;

	Intent intent = null;
	
  SelnotiaDb db_handler = null;

  double gps_lng = 0;
	double gps_lat = 0;
	
	SelnotiaApplication app = null;
	
	LayoutInflater layoutInflater = null;
	TabHost tabHost = null;
	TabWidget tabWidget = null;
	/**
	 * Read by tab position in regetViewStatus, as is selectImgId, so both must follow the order in
	 * which onCreate adds tabs and hold at least one entry per tab (four here), or the loop
	 * indexes past the end.
	 */
	int[] unSelectImgId = { R.drawable.life_g_un, R.drawable.myshop_g_un,
			R.drawable.order_g3_un, R.drawable.msg_man_g_un};
  int[] selectImgId = { R.drawable.life_g, R.drawable.myshop_g,
			R.drawable.order_g3, R.drawable.msg_man_g };
	
	String[] titles = {"周百通 | 周边生活百事通，你的生活管家",
			"常用商家 | 最近光顾的商家",
			"我的订单 | 所有的历史订单",
			"对话商家 | 与商家进行在线沟通"};
	

	View titleAreaView = null;
	
	Button retBtn = null;
	TextView titleText = null;
	View refreshView = null;
	View preLoadingView = null;
	
	/**
	 * Restyles every indicator on each selection change, since the tab host itself only swaps
	 * content.
	 */
	TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() { 
  	public void onTabChanged(String tabId) { 
      regetViewStatus(); 
  	}
  };
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android throws if they come
		// after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.life_tab_main);

		intent = this.getIntent();

		db_handler = new SelnotiaDb(this);

		// May be null when the launching intent lacks the extra; it is forwarded to two tabs under
		// different keys ("udid" and "phone_uid").
		udid = intent.getStringExtra("udid");
		Log.d(tag,"udid:"+udid);
		
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		// This local shadows the field intent, so the field keeps the launching intent while this
		// one is reused for each tab.
		Intent intent; // Reusable Intent for each tab
		
		tabHost.setup();
		tabWidget = getTabWidget();
		
		
		intent = new Intent(this, ZuActivity.class);
		// These initial indicator drawables are temporary: regetViewStatus below replaces every
		// icon from the two image arrays.
		spec = tabHost.newTabSpec("生活服务").setIndicator("生活服务", res.getDrawable(R.drawable.life_g))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, UserShopActivity.class);
		intent.putExtra("udid", udid);
		spec = tabHost.newTabSpec("常用商家").setIndicator("常用商家", res.getDrawable(R.drawable.myshop_g_un))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, MyOrderActivity.class);
		spec = tabHost.newTabSpec("我的订单").setIndicator("我的订单", res.getDrawable(R.drawable.order_g_un))
				.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent(this, MsgShopActivity.class);
		intent.putExtra("phone_uid", udid);
		spec = tabHost.newTabSpec("对话商家").setIndicator("对话商家", res.getDrawable(R.drawable.msg_g_un))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// The first tab is selected before the listener is attached, so the listener does not fire
		// here, and the explicit regetViewStatus call paints the starting state.
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(onTabChange);
		
		regetViewStatus();
		
		// The offline dialog does not block; onCreate carries on and the update thread starts
		// either way.
		checkNetStatus();
		new UpdateThread().start();
	}

	/**
	 * Must run before createTabItem, which otherwise dereferences a null layoutInflater.
	 */
	void createTabViews() {
		// 调用LayoutInflater来包装我们自定义TabHost
		layoutInflater = LayoutInflater.from(tabHost.getContext());
	}

	void createTabItem(int pos, int srcId, String title,
			Class <?> cls) {

		Intent intent = new Intent(this, cls);
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		
		// 获得被选中时要呈现的label和图片
		View view = layoutInflater.inflate(srcId, null);
		ImageView img = (ImageView)view.findViewById(R.id.img);

		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
		// The tab tag equals the title, so two items with the same title get the same tag.
		TabHost.TabSpec spec = tabHost.newTabSpec(title).setIndicator(view)
				.setContent(intent);

		tabHost.addTab(spec);
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 60 dp gives 60 × 1.5 +
	 * 0.5 = 90.5, which casts to 90; at density 1.33 it gives 80.3, which casts to 80.
	 */
	public int dip(Context c, int dip){
		
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		float d = dm.density;			
		return (int)(dip * d + 0.5f);
	}
	
	
	/**
	 * For each indicator it sets the height to 60 dp and unbolds the label. The selected tab gets
	 * its selectImgId icon, the tab_g2 background and blue text; every other tab gets its
	 * unSelectImgId icon, the title_bg1 background and grey text. It then hides the bottom strip.
	 */
	void regetViewStatus(){

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			 
			View bv = tabWidget.getChildAt(i); 
			bv.getLayoutParams().height = dip(this,60);
      
        // These ids belong to the default indicator built by setIndicator(label, drawable), so the
        // lookups depend on tabs being added that way.
        ImageView iv = (ImageView)bv.findViewById(android.R.id.icon);
        TextView tv=(TextView)bv.findViewById(android.R.id.title);
        tv.getPaint().setFakeBoldText(false);
        
        
        if (i != tabHost.getCurrentTab())
        {
          iv.setImageResource(unSelectImgId[i]);    
          bv.setBackgroundResource(R.drawable.title_bg1);
          tv.setTextColor(0xffa0a0a0);
        }else{
          iv.setImageResource(selectImgId[i]);
          bv.setBackgroundResource(R.drawable.tab_g2);
          tv.setTextColor(0xff0000ff);
        }
			}
			
			removeStript();
	} 
	
		 
  /**
   * Uses reflection to set TabWidget's private mDrawBottomStrips flag to false. If that field does
   * not exist, the exception is printed and the strip stays visible.
   */
  public void removeStript() {
   
    try {
      Field mBottomStrip = tabWidget.getClass().getDeclaredField("mDrawBottomStrips");
      if (!mBottomStrip.isAccessible())
        mBottomStrip.setAccessible(true);
      mBottomStrip.setBoolean(tabWidget, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns true at the first network whose state is CONNECTED. It returns false when the service
   * is absent, when there is no network info, or when no network is connected. Each network it
   * inspects is logged.
   */
  public static boolean isNetworkAvailable(Context context) {  
      ConnectivityManager connectivity = (ConnectivityManager) context  
              .getSystemService(Context.CONNECTIVITY_SERVICE);  
      if (connectivity != null) {  
          NetworkInfo[] info = connectivity.getAllNetworkInfo();  
          if (info != null) {  
              for (int i = 0; i < info.length; i++) {
 
                Log.d(tag,"net-"+i+":"+info[i].toString());
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                      return true;  
                }
              }  
          }  
      }  
      return false;  
  }
  
  boolean bNetStatus = false;
  
  /**
   * Caches the result in bNetStatus and, when offline, shows a dialog whose "设置" button opens the
   * wireless settings screen.
   */
  boolean checkNetStatus(){
  	
  	bNetStatus = isNetworkAvailable(this);
    
  	if(!bNetStatus){
  		new AlertDialog.Builder(LifeTabActivity.this)
      .setTitle("网络未连接")
      .setMessage
        (
          getResources().getString(R.string.net_not_connected_tips)
        )
      .setPositiveButton("设置", 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

              startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); // 进入手动配置wifi内容页面
            }
      })
      .setNegativeButton("取消", 
          new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
        })
      .show();
      return false;
  	}
  	
  	return true;
  }
  
    
	
	
	@Override
	public void onResume(){
		
		super.onResume();	
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		 super.onCreateOptionsMenu(menu);  
		    MenuInflater mi = getMenuInflater();  
		    // The items of this menu are dispatched by id in onOptionsItemSelected.
		    mi.inflate(R.menu.life_main_menu,menu);  
		        
		    return true;  
	}
	
  protected void showHelpInfo(){
   	
  	new AlertDialog.Builder(LifeTabActivity.this)
    .setTitle("帮助信息")
    .setMessage
      (
        getResources().getString(R.string.help_info)
      )
    .setPositiveButton("确定", 
      new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
    })
    .show();

  }
  
  protected void showAboutInfo(){
   	
  	new AlertDialog.Builder(LifeTabActivity.this)
    .setTitle("关于")
    .setMessage
      (
        getResources().getString(R.string.about_info)
      )
    .setPositiveButton("确定", 
      new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
    })
    .show();

  }
  
  void shareFriend(){
		
	  String body = 
			  getResources().getString(R.string.share_friend_info);
	  
	  // An smsto URI with an empty recipient opens the SMS composer with the body prefilled from
	  // the sms_body extra and leaves the recipient for the user to choose.
	  Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
			   Uri.fromParts("smsto", "", null));
		sendIntent.putExtra("sms_body", body);
		startActivity(sendIntent);
	  

	}
  
  
  void shareShop(){
		
	  String body = 
			  getResources().getString(R.string.share_shop_info);
	  
	  Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
			   Uri.fromParts("smsto", "", null));
		sendIntent.putExtra("sms_body", body);
		startActivity(sendIntent);
	  

	}
  
  /**
   * Asks for confirmation first. On confirm, both cache clears run before their results are
   * checked, so the second runs even if the first fails, and success is reported only when both
   * return true.
   */
  void clearImageCache(){
   	
  	new AlertDialog.Builder(LifeTabActivity.this)
    .setTitle("确定清除图片缓存？")
    .setMessage
      (
        getResources().getString(R.string.clear_cache_tips)
      )
    .setPositiveButton("确定", 
      new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  boolean bRet = FileIO.clearCommImageCache();
        	  
        	  boolean bRet1 = FileIO.clearImageWH32Cache();
        	  
        	  Log.d(tag,"clear image cache:"+bRet+" and clean imgWH32:"+bRet1);
        	  
        	  if(bRet && bRet1){
        		  Toast.makeText(LifeTabActivity.this, "清除缓存成功！", Toast.LENGTH_SHORT).show();
        	  }else{
        		  Toast.makeText(LifeTabActivity.this, "清除缓存失败！", Toast.LENGTH_SHORT).show();
        	  }
          }
    })
    .setNegativeButton("取消", 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
          }
      })
    .show();
 

  }
  
  
  void moreInfo(){
  	Intent i = new Intent(this, MoreInfoActivity.class);
  	startActivity(i);
  }
  
  void imShop(){
  	Intent i = new Intent(this, ImShopActivity.class);
  	startActivity(i);
  }
  
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
	  // The lock option's id is only logged; it is not an item of this menu.
	  Log.d("dbg","menu-item-id:"+mi.getItemId()+" lock-opt:"+R.id.opt_menu_lock);
	  // Returning true marks the item as handled; false for any other id leaves it to the default
	  // handling.
	  switch (mi.getItemId()) {
	  	case R.id.opt_share_friend:
	  		shareFriend();
	  		return true;
	  		
	  	case R.id.opt_share_shop:
	  		shareShop();
	  		return true;
	  		
	  	case R.id.opt_clear:
	  		clearImageCache();
	  		return true;  
	  		
	  	case R.id.opt_im_shop:
	  		imShop();
	  		return true;  
	  		
	  	case R.id.opt_user_home:
	  		startActivity(new Intent(this,UserHomeActivity.class));
	  		return true; 
	  		
	  	case R.id.opt_more_info:
	  		moreInfo();
	  		return true; 
	        
	    default:
	        return false;
	    }
	}
	

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread,
	 * where dialogs may be shown.
	 */
	final Handler updateUiHandler = new Handler();
	/**
	 * bUpdating is cleared only after the reply reaches the UI thread, so until then any further
	 * getUpdateInfo call returns at once.
	 */
	final Runnable mUpdateClientResults = new Runnable() {
		public void run() {
			showUpdateUi();
			bUpdating = false;
		}
	};
	
	
	/**
	 * Holds the server reply between the HTTP callback and showUpdateUi.
	 */
	JSONObject updateJson = null;

	
	/**
	 * Returns without showing anything when no reply is stored. The dialog appears only when both
	 * "ret" and "update" are true. It also needs "update_url" and "readme_info" to be present.
	 */
	void showUpdateUi(){
		
		boolean isUpdate = false;
		JSONObject json = updateJson;
		
		if(json == null)
			return;
		
		try{
			// A missing or non-boolean key throws; the catch below only logs it, so no dialog
			// appears.
			if(json.getBoolean("ret") && json.getBoolean("update"))
				isUpdate = true;
		
			if (isUpdate) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				LayoutInflater inflater = LayoutInflater.from(this);
				View updateView = inflater.inflate(R.layout.update_client, null);

				final String updateUrl = json.getString("update_url");
				String readmeInfo = json.getString("readme_info");

				TextView updateInfoView = (TextView) updateView
						.findViewById(R.id.update_info);
				TextView updateUrlView = (TextView) updateView
						.findViewById(R.id.update_url_text);

				updateInfoView.setText(readmeInfo);
				updateUrlView.setText(updateUrl);

				builder.setTitle("请升级应用");

				builder.setIcon(R.drawable.i);

				builder.setView(updateView);

				builder.setPositiveButton("下载更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Intent it = new Intent(Intent.ACTION_VIEW,
										Uri.parse(updateUrl));
								startActivity(it);

							}
						});

				builder.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// One day in milliseconds, 86,400,000. With now at 1,000,000,
								// "86401000" is stored, and UpdateThread skips the check until the
								// clock passes that value.
								long interval = 24L * 3600L * 1000L;
								long nextTime = System.currentTimeMillis()
										+ interval;
								db_handler.forceSaveKeyValue(
										"next_update_time", nextTime + "", "");
							}
						});
				builder.create().show();
			}

		}catch(Exception e){
			
			Log.d(tag,""+(e == null?"null":e.getLocalizedMessage()));
		}

	}
	
	
	boolean bUpdating = false;
	
	/**
	 * The guard and the flag set make calls from the update thread single-flight. The request is
	 * posted to the configured host and path over http, with phone_uid, version and client_type
	 * passed as alternating name and value arguments.
	 */
	public void getUpdateInfo(){
		
		if(bUpdating) return;
		
		bUpdating = true;
		
		// The phone id sent comes from the database key "ibg_udid", not from the udid intent
		// extra.
		String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		String host = getResources().getString(R.string.shop_service_host);

		String urlPath = getResources().getString(R.string.update_client_url);

		String url = "http://" + host + urlPath;

		Log.d(tag, "url:" + url);

		HttpAsyn httpo = new HttpAsyn(db_handler);

		httpo.getJsonByPostFunc(url, new HttpAsynCallback() {

			@Override
			public void dealWithData(JSONObject json) {
				// The reply is stored before the post so the runnable reads this reply.
				updateJson = json;
				updateUiHandler.post(mUpdateClientResults);
			}
		}, "phone_uid", ibg_udid, "version",
				getResources().getString(R.string.version),
				"client_type", getResources().getString(R.string.ibg_kind)
				);
		
	}
	
	
	/**
	 * Waits 500 ms, then runs a check only if the stored "next_update_time" is earlier than now.
	 * An absent or non-numeric value leaves val at 0, so a check runs. A value equal to now is
	 * skipped because the comparison is strict.
	 */
	class UpdateThread extends Thread{
		
		public void run(){
			try{
				// An interruption is swallowed and the thread just continues early.
				sleep(500);
			}catch(Exception e){};
			
			long nowTime = System.currentTimeMillis();

			String lastNextTime = db_handler.queryOnlyValue("next_update_time");

			long val = 0;

			if (MyFormat.isNumber(lastNextTime))
				val = Long.parseLong(lastNextTime);

			if (val < nowTime) {
				// Runs on this background thread, so the bUpdating test and set happen here, while
				// the reset happens on the UI thread.
				getUpdateInfo();
			}
			
		}
		
		
	}
}

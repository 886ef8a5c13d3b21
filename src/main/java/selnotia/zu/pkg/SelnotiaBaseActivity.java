/*
 * Base activity that identifies the device to a shop server, keeps that identity and a session id
 * in a local key-value store, and offers helpers for shop images and shop info. onCreate builds
 * the store and async HTTP helper, then collects device identifiers, then either reuses a stored
 * ibg_udid/safe_md5 pair or starts GetIbgUdidThread, which calls forceGetIbgUdid until it succeeds
 * or the activity is destroyed. A successful udid reply is stored by dealUdidRetJson, which then
 * calls getSessionId. Image lookups try the SD card first, then the network or a bundled drawable,
 * and are then resized and rounded. Shop info is cached under "shop_info:"+id keys and fetched
 * either on the calling thread or on a GetShopInfoThread.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpImage;
import selnotia.http.HttpPostJson;
import selnotia.util.DeviceTools;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SelnotiaBaseActivity extends Activity{
	public static String tag = "SelnotiaBaseActivity-tag";
	/**
	 * Created in onCreate; every other method reads or writes through it, so none of them may run
	 * before onCreate.
	 */
	SelnotiaDb db_handler = null;

	protected String imei=null;
	protected String imsi = null;
	protected String serialNum=null;
	protected String serialNum2=null;
	protected String androidId = null;
	protected String mac = null;
	protected String ibg_kind;
	protected String ibg_ver;
	protected String manufacturer;
	protected String deviceModel;
	protected String sdk_ver;
	protected String module;

	/**
	 * Filled either from the store or from a server reply; worker threads write these fields as
	 * well as the UI thread.
	 */
	public String ibg_udid = null;
	public String safe_md5 = null;
	public String session_id = null;

	/**
	 * Its errorFlag is read inside the session callback to detect a rejected udid.
	 */
	HttpAsyn asyn = null;

	//load imgs
	public int IMG_SHOW_WIDTH = 120;
	/**
	 * These 120 defaults are replaced in onCreate by integer resources.
	 */
	public int IMG_SHOW_HEIGHT = 120;
	public int IMG_ROUND_PIX = 10;
	/**
	 * When true, a cache miss returns a bundled drawable at once and, if the SD card is mounted,
	 * fetches the real image on a background thread.
	 */
	public boolean bNotLoadFromNetWork = false;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		db_handler = new SelnotiaDb(this);
		// Built after db_handler because it is given the store.
		asyn = new HttpAsyn(db_handler);


		IMG_SHOW_WIDTH=getResources().getInteger(R.integer.img_w);
		IMG_SHOW_HEIGHT=getResources().getInteger(R.integer.img_h);
		IMG_ROUND_PIX = getResources().getInteger(R.integer.round_pix);


		// Identifiers are gathered up front; GetIbgUdidThread gathers them again before each
		// server attempt.
		getAndroidDeviceId();

		getAndroidDeviceInfo();

		getIbgUdid();
		DeviceTools.getDeviceInfo();
		saveHostAndUrls();

	}

	void getIbgUdid()
	{

		String udid = db_handler.queryOnlyValue("ibg_udid");
		String safe_md5 = db_handler.queryOnlyValue("safe_md5");
		// A stored udid of "0" or a missing safe_md5 counts as no identity and forces a fresh
		// server request.
		if(udid == null || udid.equals("0") || safe_md5 == null)
		{
			// The request is a blocking HTTP call, so it runs off the UI thread.
			GetIbgUdidThread thread = new GetIbgUdidThread();
			thread.start();
		}
		else
		{
			this.ibg_udid = udid;
			this.safe_md5 = safe_md5;
			Log.d(tag,"get udid from sqlite,udid-value:" + udid + " safe_md5:" + safe_md5);
			getSessionId();
		}
	}

	//直接从服务器获取udid 以及 safe_md5
	boolean forceGetIbgUdid()
	{
		String shop_host = getResources().getString(R.string.shop_service_host);
		String get_new_udid_url = getResources().getString(R.string.phone_user_udid_url);
		// Plain http URL built from two string resources; the same pattern is used for every
		// request in this class.
		String url = "http://" + shop_host + get_new_udid_url;
		JSONObject json = 	HttpPostJson.getJson(
				url, 
				"imei",imei,
				"imsi",imsi,
				"serial_num",serialNum,
				"mac",mac,
				"android_id",androidId,
				"ibg_kind",ibg_kind,
				"ibg_ver",ibg_ver,
				"m",manufacturer,
				"model",deviceModel,
				"sdk_ver",sdk_ver,
				"module",module);
		// True only when the server returned ret true with a numeric udid and a non-empty
		// safe_md5.
		return dealUdidRetJson(json);
	}

	void saveSessionId(JSONObject json)
	{
		if (json != null)
		{
			try{
				Log.d(tag,"session-id-json:" + json);
				// Only a reply with ret true is kept; the key is inserted when absent and updated
				// otherwise.
				if(json != null && json.getBoolean("ret") == true)
				{

					this.session_id = json.getString("session_id");
					
					//save it 
					String tmp_session_id = db_handler.queryOnlyValue("session_id");
					if(tmp_session_id == null)
					{db_handler.saveKeyValue("session_id", this.session_id,"");}
					else
					{db_handler.updateKeyValue("session_id", this.session_id,"");}

				}
			}catch(Exception ex)
			{
				Log.d(tag,ex!=null?ex.getLocalizedMessage():"null");
			}
		}		
	}

	void getSessionId()
	{
		// A stored session id is reused as is; the server is only asked when none is stored.
		session_id = db_handler.queryOnlyValue("session_id");
		if(session_id==null)
		{
			String shop_host = getResources().getString(R.string.shop_service_host);
			String get_session_url = getResources().getString(R.string.get_sessionid_url);
			String url = "http://" + shop_host + get_session_url;
			HttpAsynCallback callback = 
				new HttpAsynCallback(){
				@Override
				public void dealWithData(JSONObject retJson) {
					// If the async helper flagged "udid-err", the flag is cleared and the udid
					// fetch restarts, which on success calls getSessionId again; otherwise the
					// reply is saved.
					if (asyn.errorFlag != null && asyn.errorFlag.equals("udid-err"))
					{
						//重新获取udid 以及session-id
						asyn.errorFlag = null;
						GetIbgUdidThread thread = new GetIbgUdidThread();
						thread.start();
					}
					else
					{ saveSessionId(retJson);}
				}
			};			
			// Asynchronous, so session_id stays null until the callback stores a value.
			asyn.getJsonByPostFunc(url, callback, "udid", ibg_udid, "safe_md5", safe_md5);
		}	
	}

	boolean dealUdidRetJson(JSONObject json)
	{
		boolean retVar = false;
		if (json !=null)
		{
			try{
				// getString throws when a key is missing; the catch below then leaves retVar
				// false, so the retry loop keeps going.
				String ibg_udid = json.getString("udid");
				String safe_md5 = json.getString("safe_md5");
				Log.d(tag,"dealUdidRetJson:" + ibg_udid);

				Log.d(tag,"dealUdidRetJson-ret:" + json.getString("ret"));
				if(json.getBoolean("ret") == true)
				{
					// For example, udid "12345" with safe_md5 "ab" is accepted, while udid "abc"
					// is rejected and false is returned.
					if(ibg_udid != null && MyFormat.isNumber(ibg_udid )&&
							safe_md5!=null&&safe_md5.length()>0)
					{
						//save it
						db_handler.forceSaveKeyValue("ibg_udid", ibg_udid, "");
						db_handler.forceSaveKeyValue("safe_md5", safe_md5, "");
						this.ibg_udid = ibg_udid;
						this.safe_md5 = safe_md5;
						// When reached from GetIbgUdidThread, the session request is started from
						// that worker thread.
						getSessionId();
						retVar = true;
					}
				}else
				{Log.d(tag,"dealUdidRetJson-failed-msg:" + json.getString("msg"));}
			}catch(Exception ex){Log.d(tag,""+ex.getLocalizedMessage());}

		}
		return retVar;
	}

	//界面销毁后不再重试获取udid（第一次总会获取）
	volatile boolean bDestroyed = false;

	@Override
	protected void onDestroy()
	{
		// Volatile so the retry loop on the worker thread sees the change.
		bDestroyed = true;
		super.onDestroy();
	}

	class GetIbgUdidThread extends Thread{
		public void run()
		{
			// Do-while, so at least one attempt is made even after destruction; failures wait 2 s
			// and the destroyed flag is checked only after that wait.
			do
			{
				//get device-info
				getAndroidDeviceId();
				getAndroidDeviceInfo();
				boolean ret = forceGetIbgUdid();
				if(ret){break;}
				else
				{try{sleep(2000);}catch(Exception ex){}}//sleep 2s

				Log.d(tag,"forceGetIbgUdid now!");
			}while(!bDestroyed);
		}
	}

	public void getAndroidDeviceId()
	{
		// Reads IMEI, IMSI and the secure Android id; the telephony values can be null when the
		// device has no such data.
		TelephonyManager tm= (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		this.imei = tm.getDeviceId();
		this.imsi = tm.getSubscriberId();
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		try
		{	Class<?> c=Class.forName("android.os.SystemProperties");
		    Method get =c.getMethod("get",String.class, String.class );
		    serialNum = (String)(get.invoke(c, "ro.serialno", "unknown" ));
		}catch(Exception ex)
		{Log.d(tag,""+ex.getLocalizedMessage());}
		
		
		  Class myclass;
		  
		 try{
		  myclass=Class.forName("android.os.SystemProperties");
		  Method[] method= myclass.getMethods();//获得方法的数组
		  // This second read picks a method by its position in the getMethods array and passes
		  // "Unknown" as the default.
		  Object[] valueArray ={new String("ro.serialno"),new String("Unknown")};
		  //"ro.serialno"是读取的属性的name，"Unknown"是如果没有读到的默认值
		  Object value=method[2].invoke(myclass, valueArray);//获得ro.serialno属性对应的value  
		  serialNum2 = (String)value;
		 }catch(Exception ex){Log.d(tag,""+ex.getLocalizedMessage());}		
	  
		Log.d(tag,"imei:" + imei + ", imsi:" + imsi + " serialNum1:" + serialNum + ",serialNum2:" + serialNum2 
				+ "androidId:" + androidId);	
		//set default
		serialNum = (serialNum==null || serialNum.equals("unknown"))?serialNum2:serialNum;
		
	}
	
	protected void getAndroidDeviceInfo()
	{
		// Kind and version come from string resources; sdk_ver and module are turned into strings
		// with "" +.
		this.ibg_kind = getResources().getString(R.string.ibg_kind);
		this.ibg_ver = getResources().getString(R.string.version);
		this.manufacturer = DeviceTools.getManufacturer();
		deviceModel = DeviceTools.getModel();
		this.sdk_ver = "" + DeviceTools.getSdkVersion();
		this.module = "" + DeviceTools.getDeviceModule();
		
	}

	protected void saveHostAndUrls()
	{
		//check host and urls && save it!
		String shop_host = getResources().getString(R.string.shop_service_host);
		// Overwritten on every start, so the stored host and paths always match the current
		// resources.
		db_handler.forceSaveKeyValue("service_host", shop_host, "");
		String get_session_url = getResources().getString(R.string.get_sessionid_url);
		db_handler.forceSaveKeyValue("get_session_url", get_session_url, "");
		String get_new_udid_url = getResources().getString(R.string.phone_user_udid_url);
		db_handler.forceSaveKeyValue("new_udid_url", get_new_udid_url, "");		
	}	


	//获取img-bitmap
	public Bitmap getRemoteBitmap(String img_id){

		String shop_host = getResources().getString(R.string.shop_service_host);
		String show_img_url = getResources().getString(R.string.shop_show_img_url);
		String url = "http://" + shop_host + show_img_url + "?id=" + img_id;
		Bitmap tmp_bm = null;
		Log.d(tag,"url:" + url);
		// A null or "0" id means no image: the bundled default is used and no request is made.
		if(img_id==null || img_id.equals("0"))
		{tmp_bm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);}
		else
		{tmp_bm = 	HttpImage.getRemoteBitmap(url);}

		// A failed download also falls back to the default; any non-null bitmap, including the
		// default decoded for id "0", goes on to the save branch.
		if(tmp_bm==null)
		{
			tmp_bm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);
			Log.d(tag,"load img from mem shop-default.jpg!");
		}
		else
		{
			//save img to sdk
			Log.d(tag,"save img from network into sd card!");
			String path = FileIO.getSelnotiaImgPath();
			if(path==null)
			{
				Log.d(tag,"sd card not mount,and not save the img to sd card!");
			}
			else
			{
				try {
					// Named img_id.jpg in the image directory, matching the id and "jpg" extension
					// that getBitmapFromImgidNotCut looks up next time.
					String savefilename = FileIO.getSelnotiaImgPath()+"/"+img_id+".jpg";
					FileOutputStream out = new FileOutputStream(new File(savefilename));
					// JPEG quality 60; an exception here is only logged and the bitmap is still
					// returned.
					tmp_bm.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.close();
				}catch(Exception ex){Log.d(tag,  ex!=null?ex.getLocalizedMessage():"null");}
			}				}
		return tmp_bm;
	}

	//获取img_id 对于的bitmap，直接从sd卡或者网络上下载，不裁减
	public Bitmap getBitmapFromImgidNotCut(String _img_id,SelnotiaLoadImageCallback callback) {
		String img_id = "0";
		// A null or non-numeric id is treated as "0".
		if(_img_id == null || !MyFormat.isNumber(_img_id)){img_id = "0";}
		else{img_id = _img_id;}
		Bitmap tmpBm = null;

		// The SD card copy wins; the network is only used on a miss.
		File bm = FileIO.getSelnotiaImgFromSdk(img_id, "jpg");
		try {
			if(bm != null)
			{
				//LoadImg from SDCard
				Log.d(tag,"load img from sd card");
				FileInputStream is = new FileInputStream(bm);
				tmpBm = BitmapFactory.decodeStream(is);
				is.close();
			}
			else//need load img from network
			{
				//judge sd card mount or not!
				if(this.bNotLoadFromNetWork || !FileIO.isSdCardMount())
				{
					//just load default-img
					Log.d(tag,"sd card not mount,and ret the default-img!");
					// The background fetch only starts when network loading is deferred and the
					// card is mounted; its callback later gets the bitmap.
					if(this.bNotLoadFromNetWork && FileIO.isSdCardMount())
					{
						//生成新线程去获取img
						GetImgFromNetworkThread loadHead = new GetImgFromNetworkThread(img_id, callback);
						loadHead.start();
					}                   
					// This default drawable differs from the one getRemoteBitmap falls back to.
					tmpBm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_service_g_1);
				}
				else
				{
					//Load img from network
					Log.d(tag,"load img from network!");
					// Synchronous download on the calling thread, which also writes the card copy.
					tmpBm = getRemoteBitmap(img_id);				
				}
			}

		}catch(Exception ex){Log.d(tag,""+ex.getLocalizedMessage());}

		return tmpBm;		
	}

	//获取裁剪好的值 为小圆角 可直接使用，裁剪值为IMG_SHOW_WIDTH IMG_SHOW_HEIGHT
	public Bitmap getBitmapFromImgid(String img_id) {
		Bitmap finalBm = null;
		// No callback is passed, so a deferred fetch fills the card cache without telling anyone.
		Bitmap tmpBm = getBitmapFromImgidNotCut(img_id, null);
		if(tmpBm!=null)
		{
			//生成小圆角图
			tmpBm = ImageTools.createBitmapBySize(tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT);
			// Resized to IMG_SHOW_WIDTH x IMG_SHOW_HEIGHT first, then rounded with radius
			// IMG_ROUND_PIX; a null source stays null.
			tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX);
			finalBm = tmpBm;
		}

		return finalBm;		
	}
	
	//获取裁剪好的值 为小圆角 可直接使用，裁剪值为IMG_SHOW_WIDTH IMG_SHOW_HEIGHT
	//加入callback 以供线程结束时调用 加载图像
	public Bitmap getBitmapFromImgid(String img_id,SelnotiaLoadImageCallback callback) {
		Bitmap finalBm = null;
		// The callback, if a background fetch runs, receives the bitmap from getRemoteBitmap, not
		// a resized or rounded one.
		Bitmap tmpBm = getBitmapFromImgidNotCut(img_id, callback);
		if(tmpBm==null)
		{ finalBm = null;}
		else
		{
			//生成小圆角图
			tmpBm = ImageTools.createBitmapBySize(tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT);
			tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX);
			finalBm = tmpBm;
		}

		return finalBm;		
	}	

	/*
	 *  函数功能: 通过反射设置Dialog的mShowing字段，控制其是否可被关闭
	 *  返回值: 无
	 *  参数意义: 
	 *  	dialog: 想要操作的Dailog
	 *  	closAble: 写入mShowing的值
	 */
	void opDialog(DialogInterface dialog, boolean closAble)
	{
		try
		{
			// The field is looked up on the dialog class's direct superclass; if it is not there,
			// the stack trace is printed and the dialog is left as it was.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" ); 
	        field.setAccessible( true ); 
	        
			field.set(dialog, closAble);

		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//get shop-info from server
	public JSONObject getShopInfoFromNetwork(String shop_id) {
		String shop_host = this.getResources().getString(R.string.shop_service_host);
		String shop_url = this.getResources().getString(R.string.shop_info_url);
		String url = "http://" + shop_host + shop_url;
		Log.d(tag,"url:" + url);

		// Session and udid are sent as they stand, so they may be null if identification has not
		// finished.
		JSONObject ret_json = HttpPostJson.getJson(
				url, 
				"s_id", session_id,
				"s_udid",ibg_udid,
				"shop_id",shop_id);

		//Save the info into sqlite
		if (ret_json!=null)
		{

			//Save the shop_info into cache
			try{
				// Only ret true is cached and returned; any other reply or a JSON error gives
				// null.
				if(ret_json != null && ret_json.getBoolean("ret") == true)
				{
					String tmp_json_info = db_handler.queryOnlyValue("shop_info:" + shop_id);
					if(tmp_json_info == null)
					{db_handler.saveKeyValue("shop_info:" + shop_id, ret_json.toString(),"");}
					else
					{db_handler.updateKeyValue("shop_info:" + shop_id, ret_json.toString(),"");}
				}else
				{ret_json = null;}
			}catch(Exception ex)
			{
				Log.d(tag,ex!=null?ex.getLocalizedMessage():"null");
				ret_json = null;
			}
		}
		else
		{ret_json = null;}
		return ret_json;
		
	}



	public String getShopNameFromCache(String shop_id,boolean bRemoteAble)
	{
		String retName = null;
		JSONObject json=getShopInfoFromCache(shop_id, bRemoteAble);
		if(json!=null)
		{
			try{
				// A cached object without "name" yields null.
				retName = json.getString("name");
			}catch(Exception ex){retName = null;}
		}
		return retName;
	}

	/* 
	 * 函数功能: 获取店铺信息 , 先在cache中查找，如果找不到会尝试从网络中获取
	 * 返回值: null or JsonObject
	 * 参数意义: 
	 * 	shop_id: 店铺id
	 * 	bRemoteAble: true 的话 在cache中找不到就会从网络中获取 并加入到cache再返回
	 * 			     否则找不到时开启新线程去网络获取并加入cache，本次返回null
	 */
	public JSONObject getShopInfoFromCache(String shop_id,boolean bRemoteAble) {
		JSONObject retJson = null;

		// A non-numeric id returns null without touching the cache or the network.
		if(MyFormat.isNumber(shop_id)!=true)
		{
		}
		else
		{

			ResultMap retMap = new ResultMap();
			String shop_info = db_handler.queryOnlyValue("shop_info:" + shop_id);
			// Cached text is parsed; on a miss, or unparsable text, the network is used only when
			// bRemoteAble is true.
			if(shop_info == null && bRemoteAble)
			{retJson = getShopInfoFromNetwork(shop_id);}
			else if(shop_info != null)
			{
				try{retJson = new JSONObject(shop_info);}
				catch(Exception ex)
				{
					//获取不到 尝试去网络上获取
					if(bRemoteAble)
					{retJson= getShopInfoFromNetwork(shop_id);}
				}
			}

			// With remote loading off and nothing usable, a background thread fills the cache and
			// this call returns null.
			if(retJson == null && !bRemoteAble)//load from the network
			{
				//开启新线程 去请求网络加载 并加入cache
				GetShopInfoThread shop_loc_thread = new GetShopInfoThread(shop_id);
				shop_loc_thread.start();
			}
		}

		return retJson;
	}
	
	

	public boolean saveShopInfoToCache(String shop_id,String jsonStr)
	{
		boolean retVar = false;
		String tmp_json_info = db_handler.queryOnlyValue("shop_info:" + shop_id);
		// Insert when the key is absent, otherwise update.
		if(tmp_json_info == null)
		{retVar = db_handler.saveKeyValue("shop_info:" + shop_id, jsonStr, "");}
		else
		{retVar = db_handler.updateKeyValue("shop_info:" + shop_id, jsonStr, "");}
		return retVar;
	}

	
	
	class GetShopInfoThread extends Thread{
		String shop_id = null;

		GetShopInfoThread(String _shop_id)
		{
			shop_id = _shop_id;
		}

		public void run()
		{
			// getShopInfoFromNetwork already caches a successful reply, so the save below writes
			// the same string again as an update.
			JSONObject json = getShopInfoFromNetwork(shop_id);
			Log.d(tag,"into GetShopInfoThread-run! ret-json:" + json);
			if(json!=null)
			{saveShopInfoToCache(shop_id,json.toString());}
			
			
		}
	}
	

	class GetImgFromNetworkThread extends Thread{
		SelnotiaLoadImageCallback callback = null;
		String img_id = null;
		/**
		 * Leaves callback null, so nobody is told when the image arrives.
		 */
		public GetImgFromNetworkThread(String imgid)
		{
			img_id = imgid;
		}
		public GetImgFromNetworkThread(String imgid,SelnotiaLoadImageCallback callback)
		{
			img_id = imgid;
			this.callback = callback;
		}
		public void run()
		{
			String retlabel = "success";
			Log.d(tag,"GetImgFromNetworkThread start,and load img-id:" + img_id);
			Bitmap bm = getRemoteBitmap(img_id);
			if(bm==null){retlabel = "failed";};
			// The callback runs on this worker thread, not the UI thread, and is called even when
			// the bitmap is null.
			if(callback!=null)
			{callback.loadedImage(bm);}
			Log.d(tag,"GetImgFromNetworkThread start,and load img-id:" + img_id + " ret:" + retlabel);
		}
	}

	
}

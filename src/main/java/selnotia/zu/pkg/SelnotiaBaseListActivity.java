/*
 * Base list screen that collects device identifiers and the app udid when created, and supplies
 * shop images to subclasses. Images are looked up by numeric id, first on the SD card and then
 * over HTTP, with packaged drawables as fallback. Fetched images are written back to the card as
 * the id plus ".jpg", so later lookups find the file. When bNotLoadFromNetWork is set, the fetch
 * runs on a GetImgFromNetworkThread and its result goes to a SelnotiaLoadImageCallback, while the
 * caller gets a placeholder at once. getBitmapFromImgid also resizes and rounds corners, using
 * sizes read from integer resources.
 */
package selnotia.zu.pkg;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpImage;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SelnotiaBaseListActivity extends ListActivity
{
	public static String tag="SelnotiaBaseListActivity-tag";
	SelnotiaDb db_handler=null;
	
	public String  imei=null;
	public String  imsi=null;
	public String  serialNum=null;
	public String  serialNum2=null;
	
	public String  androidId=null;
	public String  mac=null;
	
	/**
	 * Stays "0" until getIbgUdid finds a stored value or dealUdidRetJson receives one.
	 */
	public String  ibg_udid="0";//selnoTia 应用的udid
	public String	session_id=null;
	
	public int IMG_SHOW_WIDTH=120;
	public int IMG_SHOW_HEIGHT=120;
	public int IMG_ROUND_PIX=10;
	
	/**
	 * When true, missing images are fetched on a background thread instead of inside the calling
	 * method.
	 */
	public boolean bNotLoadFromNetWork=false;
             
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getAndroidDeviceId();
		// Creates db_handler, which dealUdidRetJson later needs for saving.
		getIbgUdid(this);
		
		// These resource values replace the 120, 120 and 10 defaults above.
		IMG_SHOW_WIDTH=getResources().getInteger(R.integer.img_w);
		IMG_SHOW_HEIGHT=getResources().getInteger(R.integer.img_h);
		IMG_ROUND_PIX=getResources().getInteger(R.integer.round_pix);
		
	}
	
	
	void getIbgUdid(Context c)
	{
		db_handler=new SelnotiaDb(c);
		String udid=db_handler.queryOnlyValue("ibg_udid");
		if (udid != null) 
		{
			ibg_udid=udid;
			// session_id is read only when a udid is stored; otherwise it stays null.
			session_id=db_handler.queryOnlyValue("session_id");
			Log.d(tag,"get udid from sqlite,udid-value:"+udid+" session_id loaded:"+(session_id != null)); 
		}
		else
		{
			Log.d(tag,"not get udid from network on SelnotiaBaseListActivity ");
		}
	}
	
	void dealUdidRetJson(JSONObject obj)
	{		
		if (obj != null) 
		{
			try {
				// Takes the returned udid even when ret is false, but stores it only when ret is
				// true. A missing key, or db_handler not yet created by getIbgUdid, throws and is
				// logged by the catch below.
				ibg_udid=obj.getString("udid");
				Log.d(tag,"dealUdidRetJson-ret:"+obj.getString("ret"));
				if(obj.getBoolean("ret") == true)
				{
					db_handler.saveKeyValue("ibg_udid", ibg_udid, "");
				}
				else
				{
					Log.d(tag,"dealUdidRetJson-failed-msg:"+obj.getString("msg"));
				}
			} catch (Exception e) {
				Log.d(tag,""+e.getLocalizedMessage());
			} 
		}
	}
	
	public Bitmap getRemoteBitmap(String img_id)
    {
		Bitmap tmpBm=null;		
		
		String shopHost=getResources().getString(R.string.shop_service_host);
		String showUrl=getResources().getString(R.string.shop_show_img_url);
		String url="http://"+shopHost+showUrl+"?id="+img_id;
		
		Log.d(tag,"url:"+url);
		
		// Ids null or "0" get the packaged default image without a network request.
		if (img_id == null || img_id.equals("0")) 
		{
			tmpBm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);
		} 
		else
		{
			tmpBm=HttpImage.getRemoteBitmap(url);
		} 
		
		
		
		// Any non-null bitmap reaching this point is written to the card, including the default
		// decoded for id null or "0".
		if (tmpBm == null) 
		{
			tmpBm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);
			Log.d(tag, "load img from mem "+"shop-default.jpg!");
		}
		else
		{
			
			Log.d(tag, "save img from network into sd card!");
			String path=FileIO.getSelnotiaImgPath();
			if (path == null) 
			{
				Log.d(tag, "sd card not mount,and not save the img to sd card!");
			} 
			else 
			{
			    // The file name uses the raw img_id, so a later lookup through getSelnotiaImgFromSdk
			    // with the same id and "jpg" finds it.
			    String saveFileName=FileIO.getSelnotiaImgPath()+"/"+img_id+".jpg";
			    FileOutputStream out=null;
			    
			    try
			    {
			        out=new FileOutputStream(new File(saveFileName));
			        // Saved as JPEG at quality 60.
			        tmpBm.compress(Bitmap.CompressFormat.JPEG,60,out);
			        out.close();
			    }
			    catch(Exception e)
			    {
			    	Log.d(tag,""+(e != null ? e.getLocalizedMessage(): "null"));
			    }
			}
		}
		
		return tmpBm;
    }//end getRemoteBitmap
	
	public Bitmap getBitmapFromImgidNotCut(String img_id,SelnotiaLoadImageCallback loadImageCallback)
	{
		Bitmap tmpBm=null;
		File file=null;		
		
		// Null or non-numeric ids become "0"; for example, "abc" leads to the lookup of 0.jpg.
		if (img_id == null || !MyFormat.isNumber(img_id)) 
		{
			img_id="0";
		}
		
		file=FileIO.getSelnotiaImgFromSdk(img_id,"jpg");
		
		try
		{
			if (file != null )  
			{
				Log.d(tag,"load img from sd card");
				FileInputStream is=new FileInputStream(file);
				tmpBm=BitmapFactory.decodeStream(is);
				is.close();
			}
			else if(bNotLoadFromNetWork == false && FileIO.isSdCardMount()) 
			{                                              
				Log.d(tag,"load img from network!");
				tmpBm=this.getRemoteBitmap(img_id);
			}
			else
			{
				Log.d(tag,"sd card not mount,and ret the default-img!");
				// With deferral on and a mounted card, a thread fetches the image and the caller
				// gets shop_g for now. With no card, no fetch happens at all.
				if(bNotLoadFromNetWork == true && FileIO.isSdCardMount()) 
				{ 
					GetImgFromNetworkThread t=new GetImgFromNetworkThread(img_id,loadImageCallback);
					t.start();
				}
				tmpBm = BitmapFactory.decodeResource(getResources(), R.drawable.shop_g);
			}
		}
		catch(Exception e)
		{
			// Any exception here, for example from reading the file, leaves the result null.
			Log.d(tag,""+e.getLocalizedMessage());
		}
		
		return tmpBm;
	}
	
	/**
	 * Returns null if loading failed. Otherwise the image is scaled to IMG_SHOW_WIDTH by
	 * IMG_SHOW_HEIGHT and then given corners rounded by IMG_ROUND_PIX.
	 */
	public Bitmap getBitmapFromImgid(String img_id,SelnotiaLoadImageCallback loadImageCallback)
	{
		Bitmap tmpBm=null;
		tmpBm=getBitmapFromImgidNotCut(img_id,loadImageCallback);
		
		if(tmpBm == null)
		{
			return null;
		}
		tmpBm = ImageTools.createBitmapBySize(tmpBm,IMG_SHOW_WIDTH,IMG_SHOW_HEIGHT);
		tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX); 
    	
		return tmpBm;
	}
	
	/**
	 * Same as the callback version. A deferred fetch still starts and saves the file to the card,
	 * but its bitmap is not handed to anyone.
	 */
	public Bitmap getBitmapFromImgid(String img_id)
	{
		Bitmap tmpBm=null;
		tmpBm=getBitmapFromImgidNotCut(img_id,null);
		
		if(tmpBm == null)
		{
			return null;
		}
		tmpBm = ImageTools.createBitmapBySize(tmpBm,IMG_SHOW_WIDTH,IMG_SHOW_HEIGHT);
		tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX); 
    	
		return tmpBm;
	}
	
	/**
	 * Fetches one image off the calling thread. Because getRemoteBitmap also saves it to the card,
	 * the next lookup of that id finds the file.
	 */
	class GetImgFromNetworkThread extends Thread
	{
		SelnotiaLoadImageCallback callback=null;
		String img_id=null;
		public GetImgFromNetworkThread(String imgid)
		{
			img_id=imgid;
		}
		public GetImgFromNetworkThread(String imgid,SelnotiaLoadImageCallback cb)
		{
			img_id=imgid;
			callback=cb;
		}
		
		@Override
		public void run()
		{
			Log.d(tag,"GetImgFromNetworkThread start,and load img-id:"+img_id);
			
			Bitmap bitmap=getRemoteBitmap(img_id);
			
			String ret="success";
			if (bitmap == null) ret="failed"; 
			
			// The callback runs on this background thread, and the bitmap it gets may be the
			// default image.
			if(callback != null)callback.loadedImage(bitmap);
			
			Log.d(tag,"GetImgFromNetworkThread start,and load img-id:"+img_id+" ret:"+ret);
		}
	}
	
	public void getAndroidDeviceId()
	{
		//get imei & imsi  
		TelephonyManager telephonyManager=null;
		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);  
        //获取IMEI号  
        imei=telephonyManager.getDeviceId();  
        //获取IMSI号  
        imsi=telephonyManager.getSubscriberId();   
        
        // This local, not the field, receives the Android id, and it is used only in the log
        // below.
        String androidId=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        //获取序列号
         try 
        {
        	Class<?> c = Class.forName("android.os.SystemProperties");
        	Method get = c.getMethod("get", String.class, String.class );
            // Calls SystemProperties.get by reflection, which returns "unknown" when the serial
            // property is absent.
            serialNum = (String)( get.invoke(c, "ro.serialno", "unknown" ) );
        } 
        catch (Exception e) 
        {
        	Log.d(tag,""+e.getLocalizedMessage());
        }
        
        try 
        {
            Class myclass = Class.forName("android.os.SystemProperties");  
            Method[] methods = myclass.getMethods();   
           
            Object[] params = new Object[2];  
            params[0] = new String("ro.serialno");  
            params[1] = new String("Unknown");  
          
            // Second attempt through the class's method array, used only as the fallback chosen
            // below.
            serialNum2 = (String)methods[2].invoke(myclass, params);  
        } 
        catch (Exception e) 
        {
        	Log.d(tag,""+e.getLocalizedMessage());
        }
        
        Log.d(tag,"imei:"+imei+", imsi:"+imsi+" serialNum1:"+serialNum+",serialNum2:"+serialNum2+"androidId:"+androidId);
        // Keeps the first serial unless it is null or "unknown"; for example, "unknown" with
        // serialNum2 "X1" gives "X1".
        serialNum= (serialNum != null && !serialNum.equals("unknown")) ? serialNum:serialNum2;
	}//end getAndroidDeviceId
	
	
}//end class

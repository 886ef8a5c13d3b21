/*
 * Loads one shop's service menu over HTTP, lets the user set a quantity for each item, and submits
 * an order. onCreate reads the shop fields from the launching intent, binds the header, title bar
 * and item dialog, then starts getServiceList. The HTTP callback builds shopServiceInfoList and
 * posts updateUI to the main thread through updateUiHandler. The quantity string kept in each
 * ShopServiceInfo is the state that isSelected, getDingDanList and getDingganList read to count,
 * total and send the order. Ordering needs a selection and a login check first; then
 * shopBuyServiceInfo shows the confirm dialog, xiadan posts the order, and dealWithXiadanRet opens
 * the order screen on success.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.util.MyFormat;
import selnotia.util.PhoneUserFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener so that tapping a menu row opens the item dialog for that row.
 */
public class ShopServiceActivity extends SelnotiaBaseActivity implements OnItemClickListener{
	
	/**
	 * Tag used for every log line written by this activity.
	 */
	public static String tag = "ShopServiceActivity-TAG";
	/**
	 * Recreated on each successful load in updateUI. The plus/minus listeners and
	 * LoadImageCallback redraw the list through this adapter.
	 */
	private ShopServiceInfoAdapter shopServiceInfoAdapter;
	/**
	 * Replaced as a whole by getServiceListInfo, so a reload starts every item back at quantity
	 * "0".
	 */
	private List<ShopServiceInfo> shopServiceInfoList;
	private List<ShopServiceInfo> shopServiceInfoListTemp;
	ServiceSimpleInfoAdapter serviceSimpleInfoAdapter = null;
	private ListView listView = null;
	WebView serviceListView;
	
	/**
	 * Both views are inflated again by each shopBuyServiceInfo call, and the dialog widget fields
	 * are looked up inside them.
	 */
	View buyServiceListView = null;
	View buyAddressView = null;
	AlertDialog buyAddressDialog = null;
	AlertDialog buyServiceDialog = null;
	
	View loadResultView = null;
    TextView retText = null;
    ImageView refreshView = null;
	
	/**
	 * Guards getServiceList against overlapping requests. It is set when a request starts and
	 * cleared by mUpdateResults, or by the catch in getServiceListInfo.
	 */
	boolean bLoading = false;
	/**
	 * Becomes true once the order dialog's widgets have been found. From then on, onResume reloads
	 * the recipient fields.
	 */
	boolean bInitDialogWidget = false;
	boolean bAddrAsked = false;
	
	//////////////////////////////////////////////////////////// shop-goods Info
	View goodsView = null;
	AlertDialog goodsDialog = null;
	
	/////////////////////////////////////////////////////////// shop-info
	View shopInfoView = null;

	ImageView shopLogoView = null;
	TextView shopNameText = null;
	TextView shopNoticeText = null;
	TextView shopEtcText = null;
	TextView distanceText = null;
	TextView moreInfoText = null;
	
	/////////////////////////////////////////////////////// get shop-id
    protected Intent intent = null;
    /**
     * Local key-value store used for the recipient fields and passed to HttpAsyn. It is separate
     * from the inherited db_handler that getLocInfo and checkLogined read.
     */
    SelnotiaDb selnotiaDb = null;
    
    /**
     * Comes from the launching intent and is sent in the menu URL, the order, the call log and
     * every screen this one opens.
     */
    String shop_id = null;
    String img_id = null;
    
    /**
     * getIntentInfo overwrites this default with the intent extra, which is null when the extra is
     * absent.
     */
    String keywords="外卖";
    
    String shop_name = null;
    String shop_notice= null;
    String shop_address= "";
    String distance="";
    String shop_phone = null;
    
    boolean bSelect = false;
    int  iSelectCnt = 0;
    
    /**
     * Both start at 0.0. getLocInfo treats a sum of absolute values below 0.1 as "no fix".
     */
    double gps_lng = 0.0;
    double gps_lat = 0.0;
    String loc_addr = null;
    
    /**
     * Written by the HTTP callback before updateUI is posted. updateUI reads it to choose between
     * the list and the error panel.
     */
    JSONObject retJson = null;
    LinearLayout loading = null;
    TextView loadText = null;
    
    Drawable shopImg = null;
    
    /**
     * Filled by getUserInfoOldValue for the phone-call log. Missing values become empty strings.
     */
    String name = null;
    String phone = null;
    String user_addr = null;
    
    /**
     * Order matters here. getIntentInfo must run before initWidget and initTitleArea, because
     * those write the shop fields into views. initGoodsWidget must run before any row can be
     * tapped.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shop_service);
        
        intent = getIntent();

        getIntentInfo();

        this.setTitle(shop_name + "的服务菜单");

        listView = (ListView) findViewById(R.id.list);
        Log.d(tag, "listView:" + listView);
        
        initWidget();
        initTitleArea();
        initGoodsWidget();
        
        selnotiaDb = new SelnotiaDb(this);
        
        bindButtonListener();

        getServiceList();
        
        defaultBmp = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                R.drawable.shop_default));
        
    }
    
    /**
     * Copies the shop fields out of the intent. The distance key "distiance" must match the key
     * initWidget puts for ShopInfoActivity.
     */
    public void getIntentInfo()
    {
    	shop_id = intent.getStringExtra("shop_id"); 
    	keywords = intent.getStringExtra("keywords");
    	shop_name = intent.getStringExtra("shop_name");
    	img_id = intent.getStringExtra("img_id");
    	
    	distance = intent.getStringExtra("distiance");
    	shop_notice = intent.getStringExtra("shop_notice");
    	shop_phone = intent.getStringExtra("shop_phone");
    	shop_address = intent.getStringExtra("shop_address");
    	// A missing address, or the literal text "null", becomes an empty string, so the header
    	// shows just "@".
    	shop_address = (shop_address == null || shop_address.equals("null")) ? "" : shop_address;
    	
    	img_id = intent.getStringExtra("img_id");

    	bNotLoadFromNetWork=true;
    	// An img_id that is null or "0" selects the bundled logo. Any other id is turned into a
    	// bitmap by the inherited getBitmapFromImgid.
    	shopImg = (img_id==null || img_id.equals("0")) ? 
      		       	this.getResources().getDrawable(R.drawable.shop_g) :
      		          		new BitmapDrawable(super.getBitmapFromImgid(img_id));
    	
    	// If the name is missing, a label is built from the id instead. For example, shop_id "12"
    	// gives a label ending in "(ID:12)".
    	shop_name = shop_name == null ? "商家(ID:" + shop_id + ")" : shop_name;

    }
    
    /**
     * Binds the loading spinner, the result panel and the shop header. The refresh icon reruns
     * getServiceList, which does nothing while bLoading is set.
     */
    public void initWidget()
    {
    	loading = (LinearLayout) findViewById(R.id.loading);
    	loadResultView = findViewById(R.id.load_result);
    	retText = (TextView) findViewById(R.id.ret_info);
    	refreshView = (ImageView) findViewById(R.id.refresh);
    	
    	refreshView.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			getServiceList();
    		}
    	});
    	
        shopInfoView = findViewById(R.id.shop_info);
        // Tapping the header opens ShopInfoActivity with the same shop fields this screen
        // received.
        shopInfoView.setOnClickListener( new OnClickListener()
        {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( ShopServiceActivity.this, ShopInfoActivity.class );
				intent.putExtra("shop_id", shop_id);
				intent.putExtra("keywords", keywords);
				intent.putExtra("shop_name", shop_name);
				
				intent.putExtra("distiance", distance);
				
				intent.putExtra("img_id", img_id);
				
				startActivity(intent);
			}
        });
        
        shopLogoView = (ImageView) findViewById(R.id.shop_logo);
        shopNameText = (TextView) findViewById(R.id.shop_name);
        shopNoticeText = (TextView) findViewById(R.id.shop_notice);
        shopEtcText = (TextView) findViewById(R.id.shop_etc);
        distanceText = (TextView) findViewById(R.id.distance);
        moreInfoText = (TextView) findViewById(R.id.more_info);
        
        if( shopImg != null )
        { shopLogoView.setImageDrawable( shopImg ); }
        
        if( shop_name != null )
        { shopNameText.setText( shop_name ); }
        if( shop_notice != null )
        { shopNoticeText.setText( shop_notice ); }
        
        // The address is wrapped in underline HTML and prefixed with "@". Tapping it opens the
        // map, as set at the end of this method.
        if( shopEtcText != null )
        { shopEtcText.setText(
        		Html.fromHtml("<u>@" + shop_address + "</u>") 
        ); }
        
        if( distanceText != null )
        { distanceText.setText( distance ); }
        
        if( moreInfoText != null )
        { moreInfoText.setText( "" ); }        
        
        if( shopEtcText != null )
        { shopEtcText.setOnClickListener( viewMapListener ); }
    }
    
    /**
     * Shows the title bar. The back button finishes this activity, and the refresh_list view
     * reloads the menu. Each view is used only if it is found.
     */
    void initTitleArea()
    {
    	View view = null;
    	
        view = findViewById(R.id.title_area);
        if( view != null ){ view.setVisibility( View.VISIBLE ); }
        
        Button retBtn = (Button)findViewById(R.id.ret_btn); 

        TextView titleText = (TextView)findViewById(R.id.inner_title);
        
       	if( titleText != null )
       	{ titleText.setText( "商品菜单" + " | " +  shop_name ); }
       	if( retBtn != null )
       	{ retBtn.setOnClickListener( 
    		new OnClickListener()
    		{
    			public void onClick( View v )
    			{ finish(); }
    		}
       	); }
       	
        view = findViewById(R.id.refresh_list);
        if( view != null )
        { view.setVisibility(View.VISIBLE); 
          view.setOnClickListener( 
      		new OnClickListener()
      		{
      			public void onClick( View v )
      			{ getServiceList(); }
      		}); 
        }
    }
    
    /**
     * Each of the three application values is read in its own try. If a value is missing or has
     * the wrong type, the cast or the unboxing to double throws, the field keeps its previous
     * value, and the error is logged.
     */
    void getLocInfo()
    {
    	SelnotiaApplication app = (SelnotiaApplication)getApplication();
    	
    	try
    	{ gps_lng = (Double) app.get("gps_lng"); }
    	catch( Exception ex )
    	{ Log.d(tag, "" + ((ex!=null)? ex.getLocalizedMessage() : "null"));  }
    	
    	try
    	{ gps_lat = (Double) app.get("gps_lat"); }
    	catch( Exception ex )
    	{ Log.d(tag, "" + ((ex!=null)? ex.getLocalizedMessage() : "null"));  }
    	
    	try
    	{ loc_addr = (String) app.get("loc_addr"); }
    	catch( Exception ex )
    	{ Log.d(tag, "" + ((ex!=null)? ex.getLocalizedMessage() : "null"));  }
		
		
		// Example: lng 0.03 and lat 0.05 sum to 0.08, which is below 0.1, so the last fix stored
		// in db_handler is used instead.
		if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1 )
    	{
			Log.d(tag, "from the selnotiaDb  get last gps_info!" );
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			// The stored address replaces loc_addr even when the stored coordinates fail to parse.
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			// The saved coordinates are only used when both are numbers. A fix with just one
			// coordinate is ignored.
			if( MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat) )
			{
				
				gps_lng = Double.parseDouble(str_lng);
				gps_lat = Double.parseDouble(str_lat);
				loc_addr =( loc_addr == null || loc_addr.equals("null") || loc_addr.length()<3 ) ? "未知地点" :
					loc_addr;
			}
    	}
		
		// The final normalisation applies on every path. An address that is null, the text "null",
		// or shorter than 3 characters (for example "ab") becomes the placeholder text.
		loc_addr =( loc_addr == null || loc_addr.equals("null") || loc_addr.length()<3 ) ? "未知地点" :
			loc_addr;

    }
    
    /**
     * Reads the keys "user-name", "user-phone" and "p-user-address" for saveInPhone. Each missing
     * value becomes an empty string.
     */
    void getUserInfoOldValue()
    {
    	name = selnotiaDb.queryOnlyValue("user-name");
    	phone = selnotiaDb.queryOnlyValue("user-phone");
    	user_addr = selnotiaDb.queryOnlyValue("p-user-address");
    	
    	name = ( name == null ) ? "" : name;
    	phone = ( phone == null ) ? "" : phone;
    	user_addr = ( user_addr == null ) ? "" : user_addr;
    }
    
    /**
     * Created when the activity object is built on the main thread, so posted runnables run on
     * that thread and may touch views.
     */
    final Handler updateUiHandler = new Handler();
    /**
     * bLoading is cleared only after updateUI has run, so a new load cannot start before the
     * current one is shown.
     */
    final Runnable mUpdateResults = new Runnable() {
    	public void run() { updateUI(); bLoading=false; }
    };
    
    /**
     * If "ret" is true, a fresh adapter is installed over shopServiceInfoList. Otherwise the
     * server's "msg" is shown in the retry panel. An exception, such as a missing "ret" or "msg",
     * is logged and skips hiding the spinner.
     */
    void updateUI()
    {
    	try
    	{
    		if( retJson != null && retJson.getBoolean("ret") )
    		{
    	    	shopServiceInfoAdapter = new ShopServiceInfoAdapter(this, shopServiceInfoList);
    	        listView.setAdapter(shopServiceInfoAdapter);
    	        
    	        listView.setOnItemClickListener(this);
    		}
    		else
    		{
    			String s = retJson != null ? "原因：" + retJson.getString("msg") : "";
    	    	retText.setText( "无法获取商品菜单！" + s );
    	    	loadResultView.setVisibility(View.VISIBLE);
    		}
    		
        	loading.setVisibility(View.GONE);
    		
    	}
    	catch( Exception ex )
    	{
    		Log.d(tag, "" + ex.getLocalizedMessage());
    	}
    }
    
    protected void getServiceList() 
    {
    	Log.d(tag, "bLoading:" + bLoading);
    	
    	if( bLoading )
    	{ return ; }
    	
    	bLoading = true;
    	loading.setVisibility(View.VISIBLE);
    	loadResultView.setVisibility( View.GONE );
    	
        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.shop_service_list_url );
        String url = "http://" + shopHost + shopUrl ; 
        url += "?shop_id=" + shop_id;
        Log.d(tag, "url:" + url);

        HttpAsyn asyn = new HttpAsyn( selnotiaDb );
        
    	asyn.getJsonByGetFunc( url, 
    			new HttpAsynCallback()
    			{
    				public void dealWithData(JSONObject json) 
    				{ ShopServiceActivity.this.retJson = json;
    				  getServiceListInfo(json); }
    			});
    }

    /**
     * Turns the "list" array into ShopServiceInfo items, each starting at quantity "0". A missing
     * name, price, unit, service_id or img_id throws out of the loop, and the catch then clears
     * bLoading without posting updateUI.
     */
    void getServiceListInfo(JSONObject json) 
    {
    	shopServiceInfoList = new ArrayList<ShopServiceInfo>();
    	
    	try
    	{
    		if( json != null && json.getBoolean("ret") )
    		{
    			JSONArray  jarr = json.getJSONArray("list");
    			for( int i=0 ; i<jarr.length(); i++ )
    			{
    				JSONObject tmp = jarr.getJSONObject(i);
    				ShopServiceInfo info = new ShopServiceInfo();

    				info.setName( tmp.getString("name") );
    				info.setNumber( "0" );
    				
    				// Builds the display price only. Price 12 with unit kg shows "￥12/kg", while
    				// the bare price and unit are kept separately for the order total.
    				info.setPrice( "￥" + tmp.getString("price") + 
    						"/" + tmp.getString("unit"));
    				
    				// Uses get rather than getString, so a numeric id is converted to text by the
    				// string concatenation.
    				info.setServiceId("" + tmp.get("service_id"));
    				info.setUnit(tmp.getString("unit"));
    				info.setPriceVal(tmp.getString("price"));
    				
    				String img_id = tmp.getString("img_id");
    				Drawable tmpBm = null;
    				
    				// Times how long the image lookup blocks this loop. Anything over 5000 ms is
    				// logged.
    				long lastTime = System.currentTimeMillis();
    				
    				bNotLoadFromNetWork=true;
    				// An img_id of "0" or a missing one means the item has no picture, so the
    				// bundled placeholder is shown.
    				// Held until the placeholder is set: LoadImageCallback's picture comes after it.
    				synchronized( info )
    				{
    					tmpBm = (img_id==null || img_id.equals("0")) ? 
    							this.getResources().getDrawable(R.drawable.shop_service_g) :
				          		new BitmapDrawable(getBitmapFromImgid( img_id, 
				          						new LoadImageCallback( info )));
    					info.setImg(tmpBm);
    				}
    				
    				long currentTime = System.currentTimeMillis();
    				
    				if( (currentTime - lastTime) > 5*1000 )
    				{ 
    					Log.d(tag, "load img too slow! and not load from network!"); 
    					bNotLoadFromNetWork =true;
    				}
    				
    				// "info" is optional. If it is missing, the item keeps no description, and
    				// showGoodsDialog then shows an empty string.
    				try
    				{ info.setInfo(tmp.getString("info")); }
    				catch( Exception ex )
    				{}

    				shopServiceInfoList.add(info);

    			}
    		}
    		
    		// Posted even when "ret" is false or json is null, so updateUI can show the failure
    		// panel.
    		updateUiHandler.post( mUpdateResults );
    	}
    	catch( Exception ex )
    	{
    		Log.d(tag, "" + ( (ex!=null) ? ex.getLocalizedMessage() : "null" ));
    		// Clearing the guard here lets the refresh icon start a new load after a parse
    		// failure.
    		bLoading = false;
    	}
    	
    }
    
    // this calss will call from other thread, so use updateUiHandler.
    public class LoadImageCallback implements SelnotiaLoadImageCallback
    {
    	/**
    	 * Points to the same item object as the list, so setting the picture here changes the row
    	 * that is displayed.
    	 */
    	ShopServiceInfo info = null;
    	public LoadImageCallback( ShopServiceInfo info ){ this.info = info; }
    	/**
    	 * Ignores a null bitmap. Otherwise it swaps the item's placeholder for the loaded picture
    	 * and posts a list redraw to the main thread.
    	 */
    	public void loadedImage( Bitmap bm )
    	{
    		if( bm == null || info == null ){ return ; }
    		
    		Drawable bmp = new BitmapDrawable(bm);
    		synchronized( info ){ info.setImg(bmp); }
    		
    		updateUiHandler.post( new Runnable()
    		{ public void run() 
    		 { 
    			 if( shopServiceInfoAdapter != null )
    			 { shopServiceInfoAdapter.notifyDataSetChanged(); }
    		 } 
    		} );
    		
    	}
    }
    
    /**
     * Returns true as soon as any item's quantity parses to a number greater than 0. Quantities
     * that fail to parse are skipped.
     */
    boolean isSelected()
    {
    	if( shopServiceInfoList != null )
    	{
    		for( int i=0; i<shopServiceInfoList.size(); i++ )
    		{
    			ShopServiceInfo info = shopServiceInfoList.get(i);
    			if( info != null )
    			{
    				try
    				{
    					if( Integer.parseInt(info.getNumber()) > 0 )
    					{ return true; }
    				}
    				catch( Exception ex )
    				{}
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * The user counts as logged in only when the stored "login_phone" equals the stored
     * "ibg_udid". This method also updates the inherited ibg_udid field as a side effect.
     */
    boolean checkLogined()
    {
    	String udid = db_handler.queryOnlyValue("login_phone");
    	ibg_udid = db_handler.queryOnlyValue("ibg_udid");

    	Log.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid );

    	// When not logged in, it shows a toast and opens the login screen with request code 1.
    	// onActivityResult then reloads the id. The caller's action is dropped, so the user has to
    	// tap again.
    	if( udid==null || !udid.equals(ibg_udid) )
    	{ 
    		Toast.makeText(this, getResources().getString(R.string.not_login_info2),
    				Toast.LENGTH_LONG).show();
    				
    		Intent intent = new Intent( this, UserLoginActivity.class );
    		startActivityForResult(intent, 1);
    		
    		return false;
    	}    	

    	return true;
    }
    
    void bindButtonListener()
    {
    	View imBtn = findViewById( R.id.service_im );
    	Button buyBtn = (Button) findViewById( R.id.buyIt );
    	View takePhoneBtn = findViewById( R.id.take_phone_btn );
    	View viewMapView = findViewById( R.id.view_map );
    	
    	// Opens the messaging screen for this shop and passes its name, notice and image id.
    	imBtn.setOnClickListener( new OnClickListener() {
			public void onClick(View arg0) {
		    		Intent intent = new Intent( ShopServiceActivity.this, 
		    				HttpImActivity.class );  
		    		intent.putExtra( "shop_id", shop_id );
		    		intent.putExtra("shop_name", shop_name );
		    		intent.putExtra("notice", shop_notice );
		    		intent.putExtra("img_id", img_id );
		    		startActivity( intent );  
			}
    	});

     	takePhoneBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try
				{
		           // freeCall is evaluated first and increments its counter on every tap.
		           // checkLogined runs only once the free calls are used up.
		           if( freeCall() || checkLogined() )
		           {           			
		        	   // The call log is sent on its own thread, so dialing does not wait for the
		        	   // POST or its retries.
		        	   new SaveInPhoneLogThread().start();
		        	   
		        	   // ACTION_CALL dials directly and needs the CALL_PHONE permission. Any
		        	   // exception thrown here, including a SecurityException, is swallowed.
		        	   Uri uri = Uri.parse("tel:" + shop_phone );  
		        	   Intent intent = new Intent(Intent.ACTION_CALL, uri);  
		        	   startActivity(intent); 
		           }
				}
				catch( Exception ex )
				{}
           
			}
     	});      	
    	
    	buyBtn.setOnClickListener( new OnClickListener() {
			public void onClick(View arg0) {

						// Ordering needs at least one item with a quantity above zero, and then a
						// passing login check. With no selection, a warning dialog is shown
						// instead.
						if( isSelected() )
						{
							if(checkLogined())
							{ shopBuyServiceInfo(); }
						}
						else
						{
							new AlertDialog.Builder(ShopServiceActivity.this)
				    		.setTitle( "警告" )
				    		.setMessage("请您点击菜单项，选择订购数量！" )
				    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int whichButton) 
				    			{ }
				    		})
				    		.show();
						}		
					
			}
    	});
    	
    	viewMapView.setOnClickListener( viewMapListener );
    	
    }
    
    /**
     * Shared by the address text in the header and the map button, so both open the same map
     * screen for this shop.
     */
    OnClickListener viewMapListener = new OnClickListener()
    { public void onClick(View v)
      { Intent intent = new Intent( ShopServiceActivity.this, ShopMapActivity.class );  
		intent.putExtra( "shop_id", shop_id );
		intent.putExtra( "shop_name", shop_name );
		startActivity( intent );  
      }
    };
    
    /**
     * Uses a persistent counter in SharedPreferences. The old value is compared after the
     * incremented value has been committed. With free_call_times 3, the taps that read 0, 1 and 2
     * are free, and the fourth tap needs a login.
     */
    boolean freeCall()
    {
    	int freeTimes = getResources().getInteger(R.integer.free_call_times);
    	
    	String PREFS_NAME = "selnotia.shuiji.namespace";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	
    	SharedPreferences.Editor editor = settings.edit();

    	int called_times = settings.getInt("called_times", 0);
    	Log.d(tag, "called_times:" + called_times);
    	
    	editor.putInt("called_times", called_times+1);
    	editor.commit();
    	
    	return( called_times < freeTimes );
    	
    	
    }
    
    /**
     * Makes a blocking POST that logs the call with location, contact and session values. It
     * returns true only when the response has "ret" true; a null or malformed response is caught
     * and gives false.
     */
    boolean saveInPhone() 
    {
    	
        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.in_phone_log_url);
        String url = "http://" + shopHost + shopUrl ; 
        Log.d(tag, "url:" + url);
        
        // Both loaders fill the fields that are read below, so they must run before the POST
        // arguments are built.
        getLocInfo();
        getUserInfoOldValue();
        
        JSONObject json = HttpPostJson.getJson(url, 
        		"gps_lng", gps_lng, 
    	   		"gps_lat", gps_lat, 
    	   		"gps_addr", loc_addr,
    	   		
    	   		"phone_uid", ibg_udid,
    	   	
    	   		"name", name, 			   	
    	   		"phone", phone, 	
    	   		"user_addr", user_addr, 

    	   		"shop_id", shop_id,
    	   		"shop_phone",shop_phone,
    	   		"s_id",session_id,
    	   		"s_udid",ibg_udid
        );
        boolean bOk = false;
        try 
        { Log.d(tag, "save-in-phone-json:" + json);
          bOk = json.getBoolean("ret");
    	}
    	catch (Exception e) {} 
    	
    	return bOk;
    }

    /////////////////////////////////////////////// get dialog-widget-info
     TextView userNameText;
     TextView userPhoneText;
     TextView userAddressText;
     TextView editAddrText;
     TextView buyAddressText;
     TextView allInfoText;
     TextView numberText;
     
	 String userName;
	 String userPhone;
	 String userAddress;
	 
	 BitmapDrawable defaultBmp;
	 
    /**
     * Needs both inflated layouts. It wires the contact fields from buyAddressView and the summary
     * widgets from buyServiceListView, so the later getDialogValue and getDingDanList calls can
     * write into them.
     */
    void getDialogWidget()
    {
    	if( buyServiceListView != null && buyAddressView != null )
    	{
	    	userNameText = (TextView) buyAddressView.findViewById(R.id.chenghu);
	    	userPhoneText = (TextView) buyAddressView.findViewById(R.id.phone);
	    	userAddressText = (TextView) buyAddressView.findViewById(R.id.address);
	    	editAddrText = (TextView) buyServiceListView.findViewById(R.id.edit_address);
	    	
	    	buyAddressText = (TextView) buyServiceListView.findViewById(R.id.buy_address);
	    	// Shows an underlined blank until getDialogValue writes the recipient summary.
	    	buyAddressText.setText( 
	        		Html.fromHtml("<u>                 </u>"));
	    	
	    	allInfoText = (TextView) buyServiceListView.findViewById(R.id.all_info);
	    	numberText = (TextView) buyServiceListView.findViewById(R.id.number);
	    	
	    	editAddrText.setOnClickListener( editAddrListener );
	    	
	    	bInitDialogWidget = true;
    	}
    	
    }
    
    /**
     * Holds the read-only copy of the chosen items shown in the confirm dialog. It is rebuilt by
     * each getDingDanList call.
     */
    List<ServiceSimpleInfo> serviceSimpleInfoList;
    /**
     * Order total computed by getDingDanList and sent as "money" by getDingganList.
     */
    Double money = 0.0;
    
    /**
     * Copies items with a quantity above 0 and totals price times quantity. For example, 12.5 x 2
     * plus 3 x 1 gives 28.0, shown with 2 decimals, with 2 kinds and a count of 3. A quantity or
     * price that fails to parse throws out of this method.
     */
    void getDingDanList()
    {
    	Double sum = 0.0;
    	int iCnt = 0;
    	int iNumCnt = 0;
    	serviceSimpleInfoList = new ArrayList<ServiceSimpleInfo>();
    	for( int i=0; i<shopServiceInfoList.size(); i++ )
    	{ if( Integer.parseInt(shopServiceInfoList.get(i).getNumber()) > 0 )
    	  { iCnt++;
    	  	ShopServiceInfo info = shopServiceInfoList.get(i);
    	  	ServiceSimpleInfo tmp = new ServiceSimpleInfo();
    	  	tmp.setName( info.getName() );
    	  	tmp.setNumber( info.getNumber() );
    	  	tmp.setPrice( info.getPriceVal() );
    	  	tmp.setServiceId( info.getServiceId() );
    	  	tmp.setUnit( info.getUnit() );
    	  	iNumCnt += Integer.parseInt(info.getNumber());
    	  	sum += Double.parseDouble(info.getPriceVal()) * Integer.parseInt(info.getNumber());
    	  	serviceSimpleInfoList.add(tmp); 
    	  } }
    	money = sum;
    	
    	allInfoText.setText( "￥" + MyFormat.getDoubleScaleVal( sum, 2 ) );
    	numberText.setText( "种类:" + iCnt + "  数量:" + iNumCnt );
    	
    	serviceSimpleInfoAdapter = new ServiceSimpleInfoAdapter(buyServiceListView.getContext(), 
    			serviceSimpleInfoList);
    	
    	// This local variable shadows the field. It is the list inside the confirm dialog, not the
    	// menu list.
    	ListView listView = (ListView) buyServiceListView.findViewById(R.id.list);

        listView.setAdapter( serviceSimpleInfoAdapter );

    }
    
    /**
     * Loads the "p-user-*" recipient values into the editable fields and the underlined summary.
     * Tapping the summary opens the address list with request code 2.
     */
    void getDialogValue()
    {
    	String userName = selnotiaDb.queryOnlyValue("p-user-name");
    	String userPhone = selnotiaDb.queryOnlyValue("p-user-phone");
    	String userAddress = selnotiaDb.queryOnlyValue("p-user-address");
    	
    	userName = ( userName == null ) ? "" : userName;
    	userPhone= ( userPhone== null ) ? "" : userPhone;
    	userAddress = ( userAddress == null ) ? "" : userAddress;
    	
    	userNameText.setText( userName );
    	userPhoneText.setText( userPhone );

    	userAddressText.setText( userAddress );
    	
    	String showText = userName + "," + userPhone + "," + userAddress;
    	buyAddressText.setText( Html.fromHtml("<u>(" + showText + ")</u>") );
    	
    	buyAddressText.setOnClickListener( editAddrListener );
    	
        // If any part of the default recipient is empty, the address list opens with request code
        // 0, once per order dialog. Its result reloads these values.
        if( !bAddrAsked && ( userName.equals("") || userPhone.equals("")
        		|| userAddress.equals("")) )
        {
        	bAddrAsked = true;
        	Toast.makeText( this, "默认收货人为空，将进入编辑页面", Toast.LENGTH_LONG).show();
        	// Pauses the calling thread for 1500 ms before the address list is started.
        	try{ Thread.sleep(1500); }
        	catch( Exception ex ){}
        	Intent intent = new Intent( this, UserAddrListActivity.class );
        	startActivityForResult( intent, 0 );
        }    	
    }
    
    /**
     * A null result intent is ignored entirely. Codes 0 and 2 come from the address list and
     * reload the recipient; code 1 comes from the login screen and reloads the id.
     */
    @Override
	protected void onActivityResult( int reqCode, int retCode, Intent intent )
    {
    	if( intent == null )
    	{ return ; }
    	
    	Log.d("dbg", "onActivityResult: req:" + reqCode + " ret:" + retCode + " intent:" + intent);
    	
    	if( reqCode == 0 ) 
    	{ getDialogValue(); }
    	else if( reqCode == 1 ) 
    	{ getIbgUdid(); }
    	else if( reqCode == 2 )
    	{ getDialogValue(); }
    }
    
    /**
     * Runs only after an order dialog has been built, because getDialogValue writes into that
     * dialog's widgets.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	if( bInitDialogWidget )
    	{ getDialogValue(); getIbgUdid(); }
    }
    
    /**
     * The dialog is built once and reused. When validation fails, opDialog is called with false,
     * the same call the order button makes to keep its dialog open.
     */
    void showModBuyAddressDailog()
    {
    	if( buyAddressDialog == null )
    	{
	        AlertDialog.Builder builder= new AlertDialog.Builder(this);
	        builder.setTitle("修改订单联系人信息");
	        builder.setView( buyAddressView );
	        
	        builder.setPositiveButton("修改", 
	        	new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            					opDialog( dialog, true );
	            					if( modUserAddressInfo() )
	            					{
	            					   	String showText = userName + "," + userPhone + "," + userAddress;
	                					buyAddressText.setText( Html.fromHtml("<u>" + showText + "</u>") );
	            					}
	            					else
	            					{ opDialog( dialog, false ); }
	            			}
	        	});
	        
	        builder.setNegativeButton("取消",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	            					opDialog( dialog, true );
	                    }
	            });        
	        
	        buyAddressDialog = builder.create();
    	}

        if( buyAddressDialog != null )
        { buyAddressDialog.show(); }
        else
        { Toast.makeText(this,"无法编辑联系人信息：未知错误",Toast.LENGTH_SHORT ).show(); }
    	
    }
    
    View loading2 = null;
    View loadResultView2 = null;
    TextView retText2 = null;
    ImageView refreshView2 = null;
	boolean bLoading2 = false;
    
    /**
     * The retry icon resubmits through xiadan. The spinner and retry icon start hidden until a
     * submission begins.
     */
    void getBuyWidget()
    {
    	if( buyServiceListView != null )
    	{
       		loading2 = (LinearLayout) buyServiceListView.findViewById(R.id.loading);
        	loadResultView2 = buyServiceListView.findViewById(R.id.load_result);
        	retText2 = (TextView) buyServiceListView.findViewById(R.id.ret_info);
        	refreshView2 = (ImageView) buyServiceListView.findViewById(R.id.refresh);
 
        	refreshView2.setOnClickListener(new OnClickListener(){
        		public void onClick(View v){
        			xiadan();
        		}
        	});
        	
        	loading2.setVisibility(View.GONE);
        	refreshView2.setVisibility(View.GONE);
       		
    	}
    	
    }

    /**
     * Inflates fresh views on each call. The widgets must be found before getDialogValue and
     * getDingDanList write to them, and bAddrAsked is reset so the empty-recipient prompt can
     * appear once per dialog.
     */
    void shopBuyServiceInfo()
    {

         AlertDialog.Builder builder= new AlertDialog.Builder(this);
         
         LayoutInflater factory = LayoutInflater.from(this);
         
         buyServiceListView = factory.inflate(R.layout.buy_service, null);
         buyAddressView = factory.inflate(R.layout.buy_address, null);
         
         getDialogWidget();
         getBuyWidget();
         bAddrAsked = false;
         getDialogValue();
         getDingDanList();
         
         builder.setTitle("确认订单");

         builder.setIcon(R.drawable.i);
         builder.setView( buyServiceListView );
         
         builder.setPositiveButton("确定下单", 
         	new DialogInterface.OnClickListener() {
             	public void onClick(DialogInterface dialog, int whichButton) {
                    // keep the dialog open until the order result arrives
                    opDialog( dialog, false );
        	        xiadan();
            			}
        	});
         
         builder.setNegativeButton("取消",
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) 
                     {
                     	 opDialog( dialog, true );
                     }
             });

         buyServiceDialog = builder.create();
         buyServiceDialog.show();
    }
    
    /**
     * Validates the editable contact fields and stores them in userName, userPhone and userAddress
     * for getDingganList. The rules are: the name needs 2 or more characters, the trimmed phone
     * must pass PhoneUserFormat.checkPhone, and the address needs 3 or more characters.
     */
    boolean checkUserAddressInfo()
    {
         userName = userNameText.getText().toString();
         userPhone = userPhoneText.getText().toString();
         userPhone =  ( userPhone != null ) ? userPhone.trim() : userPhone;
         userAddress = userAddressText.getText().toString();

         if( userName == null || userName.length() < 2 )
         {
             Toast.makeText(this,"错误的联系人称呼",Toast.LENGTH_SHORT ).show();
             return false;
         }
         
         if( userPhone == null ||  !PhoneUserFormat.checkPhone(userPhone) )
         {
             Toast.makeText(this,"错误的联系人电话号码",Toast.LENGTH_SHORT ).show();
             return false;
         }
         
         if( userAddress == null || userAddress.length() < 3 )
         {
             Toast.makeText(this,"错误的联系人地址信息",Toast.LENGTH_SHORT ).show();
             return false;
         }
         
    	return true;
    	
    }
    
    boolean modUserAddressInfo()
    {
    	 if( !checkUserAddressInfo() )
    	 { return false; }
    	 else
    	 {
             // Saved under the "user-*" keys, while getDialogValue reads the "p-user-*" keys.
             selnotiaDb.forceSaveKeyValue( "user-name", userName, "" );
             selnotiaDb.forceSaveKeyValue( "user-phone", userPhone, "" );
             selnotiaDb.forceSaveKeyValue( "user-address", userAddress, "" );
    	 }
    	 
    	 return true;
    }
    
    /**
     * Builds the order body from the validated contact fields, money, shop_id and udid, plus one
     * entry of service_id and integer number for each item with a quantity above 0. It returns
     * null after a toast if JSON building fails.
     */
    JSONObject getDingganList()
    {
    	try
    	{
       	JSONObject object = new JSONObject();
    	object.put("phone", userPhone);
    	object.put("user", userName);
    	object.put("address", userAddress);
    	object.put("money", money);
    	object.put("shop_id", this.shop_id);
    	object.put("note", "");
    	
    	object.put("udid", "" + ibg_udid );
    	
    	JSONArray jarr = new JSONArray();
    	for( int i=0; i<shopServiceInfoList.size(); i++ )
    	{ if( Integer.parseInt(shopServiceInfoList.get(i).getNumber()) > 0 )
    	  { ShopServiceInfo info = shopServiceInfoList.get(i);
    	  	JSONObject tmp = new JSONObject();
    	  	tmp.put("service_id", info.getServiceId());
    	  	tmp.put("number", Integer.parseInt(info.getNumber()));
    	  	jarr.put(tmp);
    	  } }
    	object.put("list",jarr);
    	
    	return object;
    	}
    	catch( Exception ex )
    	{ Log.d( tag, "" + ex.getMessage() );
    	  Toast.makeText(this, "下单失败", Toast.LENGTH_LONG).show(); }
    
    	return null;
    }
    
    /**
     * Validation runs first, so an invalid contact never sends a request. The order JSON is built
     * before the bLoading2 check, and the location is refreshed just before the POST.
     */
    void xiadan()
    {
    	if( !checkUserAddressInfo() )
    	{ return ; }
    	
    	JSONObject json = getDingganList();

		if( bLoading2 )
    	{ return ; }
    	
    	bLoading2 = true;
    	loading2.setVisibility(View.VISIBLE);
    	loadResultView2.setVisibility( View.GONE );
    	
        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.shop_order_url );
        String url = "http://" + shopHost + shopUrl ; 
        
        Log.d(tag, "url:" + url);
        
    	getLocInfo();
    	
        HttpAsyn httpAsyn = new HttpAsyn( this.selnotiaDb );
        httpAsyn.getJsonByPostFunc(url, new HttpAsynCallback()
           {
               public void dealWithData(JSONObject json){
               		// Stores the response and posts mXiadanResults, so all view changes happen on
               		// the main thread.
               		xiaDanRetJson = json;
               	   updateUiHandler.post( mXiadanResults );
               }
           },

           "order_info", json.toString(),
   	   		"gps_lng", gps_lng, 
   	   		"gps_lat", gps_lat, 
   	   		"loc_addr", loc_addr,
   	   		
   	   		"phone_uid", ibg_udid
        );

    }
    
    /**
     * Clears bLoading2 only after the result is handled, so a resubmit cannot overlap the one just
     * finished.
     */
    final Runnable mXiadanResults = new Runnable() {
    	public void run() { dealWithXiadanRet(); bLoading2=false; }
    };
    
    JSONObject xiaDanRetJson = null;
    /**
     * On "ret" true, it closes the confirm dialog, opens MyOrderInfoActivity with the returned
     * order_id, and finishes this screen. Otherwise it shows the server's "msg" in the dialog's
     * result panel and in a toast.
     */
    protected void dealWithXiadanRet() 
    {
    	try
    	{
    		loading2.setVisibility(View.GONE);
    		
    		if( xiaDanRetJson != null && xiaDanRetJson.getBoolean("ret") )
    		{
    			if( buyServiceDialog != null )
    			{ opDialog( buyServiceDialog, true );
    			  buyServiceDialog.dismiss();  }
    			
    			Toast.makeText(this, "下单成功，请耐心等待商家回应...", Toast.LENGTH_LONG).show();
    			
    			Intent intent = new Intent( this, MyOrderInfoActivity.class );
    			intent.putExtra("order_id", xiaDanRetJson.getString("order_id"));
    			startActivity(intent);
    			
    			finish();
    		}
    		else
    		{
    			String ret = xiaDanRetJson != null ? "原因：" + xiaDanRetJson.getString("msg") : "";
    			
    	    	retText2.setText( "下单失败单失败！" + ret );
    	    	loadResultView2.setVisibility(View.VISIBLE);
    	    	
    	    	Toast.makeText(this, "下单失败！" + ret, Toast.LENGTH_SHORT).show();
    		}
    		
    	}
    	catch( Exception ex )
    	{
    		Log.d(tag, "" + ( (ex!=null) ? ex.getMessage() : "null"  ) );
    	}
	}

    /**
     * The position indexes shopServiceInfoList directly, which works because the adapter is built
     * from this same list.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
    {
    	Log.d(tag, "into onItemOnclick:" + position + "," + id + "  minus:" + R.id.minus);
    	ShopServiceInfo info = shopServiceInfoList.get(position);
    	showGoodsDialog( info );
    }
    
    ImageView  goodsImgView;
    TextView goodsNameText;
    TextView priceText;
    TextView numText;
    TextView descText;
    
    View minusView;
    View plusView;
    
    /**
     * A single item dialog is built once and reused for every row. showGoodsDialog rebinds its
     * contents before each show.
     */
    void initGoodsWidget()
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        
    	goodsView = LayoutInflater.from(this).inflate(R.layout.shop_service_item3, null);
    	goodsImgView = (ImageView) goodsView.findViewById(R.id.ServiceImg);
        minusView = goodsView.findViewById( R.id.minus );
        plusView = goodsView.findViewById( R.id.plus);
    	goodsNameText =  (TextView) goodsView.findViewById( R.id.name );
    	priceText = (TextView) goodsView.findViewById( R.id.price );
    	numText = (TextView) goodsView.findViewById( R.id.number);
    	descText = (TextView) goodsView.findViewById( R.id.desc );

        builder.setTitle("查看商品、服务:");
        builder.setIcon(R.drawable.i);
        builder.setView( goodsView );
        builder.setPositiveButton("确定", 
        	new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {}
        	});

        goodsDialog = builder.create();
    	
    }

    void showGoodsDialog( ShopServiceInfo info )
    {
    	if( info != null )
    	{ goodsImgView.setImageDrawable( info.getImg() );
    	  goodsNameText.setText( "" + info.getName() );
    	  priceText.setText( info.getPrice() );
    	  numText.setText( "" + info.getNumber() );
    	  
    	  String tmp = info.getInfo();
    	  tmp = tmp==null ? "" : tmp;
    	  descText.setText( tmp );
    	  
    	  // New listeners are set on each show, so plus and minus act only on the item currently
    	  // displayed.
    	  minusView.setOnClickListener( new MyMinusListener(info) );
    	  plusView.setOnClickListener( new MyPlusListener(info) );
    	  
    	  goodsDialog.show();
    	}

    }

    /**
     * Lowers the quantity but never below 0: "0" stays "0". It updates the dialog's count and
     * redraws the menu list.
     */
    class MyMinusListener implements View.OnClickListener
    {
    	ShopServiceInfo info = null;
        public MyMinusListener(ShopServiceInfo info){ this.info = info; }
        public void onClick(View v) 
        {
        	int iNum = Integer.parseInt( info.getNumber() );
        	if( iNum > 0 )
        	{ iNum--; }
        	info.setNumber("" + iNum);
        	numText.setText( "" + iNum );

        	Log.d(tag, "minus-onclick:" + iNum);
        	shopServiceInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A negative quantity is reset to 0 before the increment, so "-2" becomes "1". There is no
     * upper limit.
     */
    class MyPlusListener implements View.OnClickListener
    {
    	ShopServiceInfo info = null;
        public MyPlusListener(ShopServiceInfo info){ this.info = info; }
        public void onClick(View v) 
        {
        	int iNum = Integer.parseInt( info.getNumber() );
        	if( iNum < 0 )
        	{ iNum = 0; }
        	iNum ++;
        	info.setNumber("" + iNum);
        	numText.setText( "" + iNum );      
        	
        	Log.d(tag, "plus-onclick:" + iNum);
        	shopServiceInfoAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Makes at most 4 attempts with no delay between them. saveInPhone runs before the count
     * check, so failures at counts 0, 1 and 2 retry, and the fourth failure at count 3 stops the
     * loop.
     */
    class SaveInPhoneLogThread extends Thread
    {
		@Override
		public void run()
		{
			int iCnt = 0;
			while( !saveInPhone() && iCnt < 3 )
			{ iCnt ++; }
			
			
		}
    }
    
    /**
     * Opens the address list with request code 2. onActivityResult then reloads the recipient
     * through getDialogValue.
     */
    View.OnClickListener editAddrListener = new OnClickListener()
    { public void onClick(View v)
      { 
    	Intent i = new Intent( ShopServiceActivity.this, UserAddrListActivity.class );
    	startActivityForResult( i, 2 );
    	  
      }
    };
    
}

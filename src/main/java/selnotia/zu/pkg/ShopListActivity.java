/*
 * Shows a paged list of nearby shops for a category passed in the intent. onCreate reads title,
 * keywords, coordinates and logo id, wires the widgets and requests the first page through
 * getShops, which posts keywords, position and paging offsets to a shop service URL built from
 * string resources. The asynchronous callback stores the JSON in retJson and posts mUpdateResults
 * to the UI handler, which parses it into shopItemInfoList, rebinds the adapter and clears
 * bLoading. Scrolling to the last row requests the next page; pno tracks the page and becomes -2
 * once no more pages are expected.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListActivity extends SelnotiaBaseListActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener

{
	public static String tag = "ShopListActivity-TAG";
	// 是否已提示过使用上次的定位数据
	static boolean bCheckLocFlag = false;
	private ListView listView;// 商家列表

	protected Intent intent = null;

	private ShopItemAdapter shopItemAdapter;// 对象的adapter
	private List<ShopItemInfo> shopItemInfoList;// 对象的信息列表

	protected int lifeItemLogoId = 0;
	String lifeName = null;
	String keywords = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View viewBDMapData=null;
	
	View loadingMoreView = null;
	View gpsInfoView = null;
	TextView gpsText = null;
	String loc_addr = null;
	View gpsRefresh = null;
	View loadingGps = null;
	
	JSONObject retJson = null;
	
	double gps_lng = 0, gps_lat = 0;
	
	/**
	 * True while a request is in flight; getShops returns early while it is set, so scrolling does
	 * not start overlapping requests.
	 */
	boolean bLoading = false;
	boolean bSetDataing = false;
	
	/**
	 * Page index; the request offset is pno*page_len, e.g. pno 2 with 9 rows per page asks for
	 * rows starting at 18. The value -2 marks that the last page has been reached.
	 */
	int pno = 0;
	int page_len = 9;
	
	/**
	 * Row count before the current request; it picks between the full loading panel and the footer
	 * spinner, and where updateUI scrolls after rebinding.
	 */
	int last_item_cnt = 0;
	
	ResultMap titleKey = new ResultMap();
	
	String searchKey=null;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it may
	 * touch views.
	 */
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		// getShopList must run first: it appends the parsed rows and updates pno and minDistance,
		// which updateUI reads.
		public void run() {
			getShopList();
			updateUI();
			loadingMoreView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			// Cleared only after the UI is updated, which re-enables the scroll-triggered loading
			// in onScroll.
			bLoading = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.shoplist);

		intent = getIntent();
		lifeName = intent.getStringExtra("title");
		keywords = intent.getStringExtra("keywords");
		
		gps_lng = intent.getDoubleExtra("gps_lng", 0);
		gps_lat = intent.getDoubleExtra("gps_lat", 0);
		
		lifeItemLogoId = intent.getIntExtra("logo_id", 0);

		setTitle("附近的“" + lifeName + "”商家列表");

		initWidget();
		
		initTitleArea();
		
		getTitleKeyMap();
		// Search key for this category title; null when the title is not in the resource arrays.
		searchKey = titleKey.getString( lifeName );
		
		// Clears list, adapter and paging state so the first request starts at offset 0.
		reInitPos();
		
		getShops();
	}

	void initWidget(){
		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		
		refreshView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				getShops();
			}
		});
		
		viewBDMapData = findViewById( R.id.no_nearby_shops);
		
		loadingMoreView = findViewById( R.id.loading_more );
		
		loadingGps = findViewById(R.id.loading_gps);
		loadingGps.setVisibility( View.GONE);
		gpsInfoView = findViewById(R.id.gps_info);
		gpsText =  (TextView) findViewById(R.id.gps_info_text);
		gpsInfoView.setVisibility( View.VISIBLE);
		
		gpsRefresh = findViewById(R.id.refresh_gps);
		gpsRefresh.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				loadingGps.setVisibility( View.VISIBLE);
				gpsInfoView.setVisibility( View.GONE);
				getLocInfo();
				loadingGps.setVisibility( View.GONE);
				gpsInfoView.setVisibility( View.VISIBLE);
			}
		});
		
		gpsInfoView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ShopListActivity.this,
						SetMyPosActivity.class);
				i.putExtra("gps_lng", gps_lng);
				i.putExtra("gps_lat", gps_lat);
				// Request code 1 is what onActivityResult checks before taking the chosen
				// position.
				ShopListActivity.this.startActivityForResult(i, 1);
			}
		});
		
		viewBDMapData.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(ShopListActivity.this, BDShopsActivity.class );
				i.putExtra("keyword", searchKey);
				startActivity( i );
			}
		});
		
		viewBDMapData.setVisibility( View.GONE);
	}

	
	void initTitleArea(){
		View titleAreaView = findViewById(R.id.title_area);
		if (titleAreaView != null) {
			titleAreaView.setVisibility(View.VISIBLE);
		}
		
		Button retBtn = (Button) findViewById(R.id.ret_btn);

		TextView titleText = (TextView) findViewById(R.id.inner_title);
		
		if (titleText != null) {
			titleText.setText("附近商家 | " + lifeName);
		}

		if (retBtn != null) {
			retBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShopListActivity.this.finish();
				}
			});
		}
		
		View refreshListView = findViewById( R.id.refresh_list);
		if( refreshListView != null ){
			refreshListView.setVisibility( View.VISIBLE);
			refreshListView.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v){
					// Resetting paging first makes getShops fetch page 0 again and show the full
					// loading panel instead of the footer.
					reInitPos();
					getShops();
				}
			});
		}
		
	}
	
	void reInitPos(){
		shopItemInfoList = null;
		shopItemAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}
	
	void getTitleKeyMap(){
		String[] titles = getResources().getStringArray(
				R.array.life_item_strs);
		String[] keys = getResources().getStringArray(
				R.array.life_item_search_keys);
		// Titles and keys are paired by index and the loop stops at the shorter array; e.g. 10
		// titles and 8 keys give 8 entries, leaving the last two titles without a key.
		for(int i=0;i<keys.length && i<titles.length;i++ ){
			titleKey.put(titles[i], keys[i]);
		}
	}
	
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		// Each value is read in its own try, so a missing or mistyped entry, which makes the cast
		// or unboxing throw, keeps that field's current value without stopping the others.
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex){
			Log.d( tag, (ex==null)?"null": ex.getLocalizedMessage() );
		}
		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex){
			Log.d( tag, (ex==null)?"null": ex.getLocalizedMessage() );
		}
		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex){
			Log.d( tag, (ex==null)?"null": ex.getLocalizedMessage() );
		}
		
		String locInfo = null;
		// 当前没有定位数据时，使用数据库中上次保存的定位
		if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			Log.d(tag, "from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			double d_lng=0, d_lat=0;
			
			if( MyFormat.isDouble( str_lng)) d_lng = Double.parseDouble( str_lng);
			if( MyFormat.isDouble( str_lat)) d_lat = Double.parseDouble( str_lat);
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			// d_lng and d_lat hold the isDouble-checked values; a stored non-number gives 0.
			if( str_lng != null && str_lat != null ){
				gps_lng = d_lng;
				gps_lat = d_lat;
				
				// An address that is null, the literal text "null" or shorter than 3 characters is
				// replaced by the unknown-place label.
				if( loc_addr == null || loc_addr.equals("null") 
						|| loc_addr.length() < 3 )
				{
					loc_addr = "未知地点";
				}
				
				locInfo = loc_addr 
						 + "(" + MyFormat.getDoubleScaleVal( d_lng, 2)
						 + "," + MyFormat.getDoubleScaleVal( d_lat, 2)
						 + ")";
				// This locInfo, with 2-digit coordinates, feeds only the one-time toast; the label
				// shown on screen is rebuilt below with 3.
				if( ! ShopListActivity.bCheckLocFlag )
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG ).show();
				ShopListActivity.bCheckLocFlag = true;
			}
		}
		

		
		// Rebuilds the on-screen label from whatever coordinates and address are now held, from
		// the application or from the database fallback.
		if( loc_addr == null || loc_addr.equals("null")
				|| loc_addr.length() < 3 ) 
		{
			locInfo = "未知地点";
		}
		else
		{
			locInfo = loc_addr;
		}
		
		locInfo =  locInfo 
				 + "(" + MyFormat.getDoubleScaleVal( gps_lng, 3)
				 + "," + MyFormat.getDoubleScaleVal( gps_lat, 3)
				 + ")";
		
		gpsText.setText( locInfo );
		gpsInfoView.setVisibility( View.VISIBLE);
	}
	
	
	private void getShops() {
		
		// Skips when all pages have been loaded or a request is already running.
		if (pno == -2 || bLoading)
			return;
		bLoading = true;
		
		// No rows yet means this is the first page, so the full loading panel replaces any earlier
		// error view; otherwise only the footer spinner appears below the existing rows.
		last_item_cnt = (shopItemInfoList==null)?0:shopItemInfoList.size();
		if (last_item_cnt == 0) {	
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		} else {
			loadingMoreView.setVisibility(View.VISIBLE);
		}

		String shopHost = getResources().getString(R.string.shop_service_host);
		String shopUrl = getResources().getString(R.string.shop_nearby_url);
		
		String url = "http://" + shopHost + shopUrl;
		Log.d( tag, "url:" + url );
		
		// Refreshes coordinates and address just before sending, so the request carries the latest
		// position.
		getLocInfo();
		
		HttpAsyn asyn = new HttpAsyn( db_handler );
		// Arguments after the callback are alternating name and value pairs; begin and plen select
		// the page, e.g. pno 1 gives begin 9 and plen 9.
		asyn.getJsonByPostFunc(
				url,
				new HttpAsynCallback() {
					public void dealWithData(JSONObject json) {
						retJson = json;
						// The callback only stores the result and posts the work, so parsing and
						// view changes run on the handler's thread.
						updateUiHandler.post(mUpdateResults);
					}
				},
				"keywords", keywords, "gps_lng", gps_lng , "gps_lat",  gps_lat, 
				"max_len",1000000000,
				"begin", pno*page_len, "plen", page_len,"addr",loc_addr
		);
	}

	
	void updateUI(){
		int i=0;
		try{
		if( retJson != null && retJson.getBoolean("ret")){
			// A new adapter over the whole list is set each time, which resets the list position;
			// setSelection below restores it.
			shopItemAdapter = new ShopItemAdapter(this, shopItemInfoList);
			listView.setAdapter(shopItemAdapter);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			// Scrolls to the last row that existed before this page, e.g. 9 old rows and 18 now
			// selects index 8.
			i=(last_item_cnt>0)?last_item_cnt-1:0;
			if( shopItemInfoList != null && shopItemInfoList.size() > 0 )
				listView.setSelection( i );
			
			// Offers the map-based search view when even the nearest shop parsed so far is more
			// than 1000 distance units away.
			if( minDistance > 1000 ) viewBDMapData.setVisibility(View.VISIBLE);
		}else if( last_item_cnt <= 0){
			String info = ( retJson!=null)?
					("原因："+retJson.getString("msg"))
					:"";
			retText.setText(
					getResources().getString(R.string.loading_failed) + info );
			loadResultView.setVisibility(View.VISIBLE);
			viewBDMapData.setVisibility(View.VISIBLE);
		}else if( retJson!=null && ! retJson.getBoolean("ret")){
			pno = -2;
		}
		}catch( Exception ex ){
			Log.d(tag, (ex==null)?"null": ex.getLocalizedMessage() );
		}
	
	}
	
	/**
	 * Smallest distance over every row parsed while this activity lives; reInitPos does not reset
	 * it.
	 */
	int minDistance = Integer.MAX_VALUE;
	
	public void getShopList() {
		
		JSONObject json = retJson;
		Log.d(tag, "into getShopList");
		listView = getListView();
		
		try{
		// Only a response whose ret is true is parsed; otherwise the list stays as it was for
		// updateUI to handle.
		if( json!= null && json.getBoolean("ret") ){
		JSONArray jarr=json.getJSONArray("list");
		
		// Created lazily so later pages append to the same list the adapter shows.
		if( shopItemInfoList == null ){
			shopItemInfoList = new ArrayList<ShopItemInfo>();
		}
		for(int i=0;i<jarr.length();i++){
			JSONObject tmp = jarr.getJSONObject(i);
			ShopItemInfo info = new ShopItemInfo();
			
			int distance = tmp.getInt("distance");
			minDistance = (distance<minDistance)?distance:minDistance;
			
			info.setDistance( MyFormat.getFriendlyDistance(distance) );
			info.setShopId("" + tmp.get("shop_id") );
			info.setInfo( "" );
			
			String img_id  = tmp.getString("img_id");
			Drawable bmp=null;
			
			long lastTime = System.currentTimeMillis();
			bNotLoadFromNetWork = true;
			
			// An img_id of null or "0" gets the bundled placeholder; any other id goes to
			// getBitmapFromImgid along with a callback that can replace the logo later.
			if( img_id == null || img_id.equals("0") ){
				bmp = getResources().getDrawable(R.drawable.shop_g);
			}else{
				bmp = new BitmapDrawable( 
					getBitmapFromImgid( img_id, new LoadImageCallback( info )) );
			}
			long currentTime =   System.currentTimeMillis();
			if( currentTime - lastTime > 5000 ){
				Log.d(tag, "load img too slow! and not load from network!");
				bNotLoadFromNetWork = true;	
			}
			
			info.setLogo( 
					bmp
			);
			
			info.setImgId( img_id );
			
			info.setName(  tmp.getString("name"));
			info.setNotice(  tmp.getString("shop_notice"));
			info.setPhone(tmp.getString("phone"));
			// Address and collect are optional: if either is missing the row is still added. A
			// missing required key throws to the outer catch instead, dropping the rest of this
			// page and leaving pno unchanged.
			try{
				info.setAddress(tmp.getString("address"));
				info.setBCollect(tmp.getBoolean("collect"));
			}catch(Exception ignore){
				
			}
			
			shopItemInfoList.add(info);
		}
		// A short page means the server has no more rows; e.g. 4 rows with page_len 9 sets pno to
		// -2, while a full 9 advances to the next page.
		if( jarr.length() < page_len){
			pno = -2;
		}else{
			pno++;
		}
		
		}// ret==true
		}catch(Exception ex){
			bLoading = false;
			Log.d( tag, "" + ex.getMessage() );
		}

	}// getShopList
	
	
	/**
	 * Holds the row's record, so an image that arrives later updates that record rather than
	 * whichever row view currently shows it.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		ShopItemInfo  info = null;
		
		public LoadImageCallback( ShopItemInfo info){
			this.info = info;
		}
		
		public void loadedImage(Bitmap bm) {
			if( bm != null && info!=null ){
				final Drawable bmp = new BitmapDrawable( 
						bm
				);
				// Set on the UI thread, after getShopList has given the row its placeholder.
				updateUiHandler.post(new Runnable(){
					public void run(){
						info.setLogo(bmp);
						if( shopItemAdapter != null )
							shopItemAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data ){
		// A null result, such as when the position screen returns nothing, keeps the current
		// position.
		if( data == null ) return;
		Log.d( tag, "onActivityResult: req:"+requestCode+" ret:" +resultCode+ " intent:" + data);
		
		if( requestCode == 1 ){
			// Missing extras keep the current coordinates; the address is always replaced, and a
			// null one shows as the unknown-place label.
			gps_lng = data.getDoubleExtra("gps_lng", gps_lng );
			gps_lat = data.getDoubleExtra("gps_lat", gps_lat );
			loc_addr = data.getStringExtra("loc_addr");
			
			double lngVal = MyFormat.getDoubleScaleVal(gps_lng, 3);
			double latVal = MyFormat.getDoubleScaleVal(gps_lat, 3);
			
			String s=loc_addr;
			
			if( s == null || s.equals("null")|| s.length()<3 ){
				s = "未知地点";
			}
			gpsText.setText( s+"(" + lngVal + "," + latVal + ")");
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible, e.g. first visible 5 plus 4 visible rows equals 9
		// total; the zero check ignores an empty list, and getShops' guards stop repeats during
		// one load.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			getShops();
		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes shopItemInfoList directly, which matches because the adapter is
		// built over that same list.
		ShopItemInfo info = shopItemInfoList.get(position);
		
		Intent intent = new Intent( this, ShopServiceActivity.class );

		intent.putExtra("shop_id", info.getShopId() );
		intent.putExtra("keywords", keywords );
		intent.putExtra("shop_name",info.getName() );
		intent.putExtra("distiance", info.getDistance());
		intent.putExtra("shop_notice", info.getNotice());
		intent.putExtra("img_id", info.getImgId() );
		intent.putExtra("shop_phone", info.getPhone());
		intent.putExtra("shop_address", info.getAddress());
		
		startActivity( intent );
	}

}

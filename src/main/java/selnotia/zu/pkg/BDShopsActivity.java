/*
 * Shows places near the user that match a keyword, both on a Baidu map and in a list sorted by
 * distance. onCreate starts the shared map manager and reads the intent keyword and a stored
 * position. It then builds tappable keyword tips and creates a location listener; the first
 * location fix runs a nearby search for the first keyword. Results arrive in MyMKSearchListener,
 * which hands them to dealWithData. That method merges pages into shopsList, then either requests
 * the next unfetched page tracked in downloadIdx or calls getMoreInfo to widen the radius.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import selnotia.adapter.BDShopInfo;
import selnotia.adapter.BDShopsAdapter;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.util.GPSTool;
import selnotia.util.MyFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BDShopsActivity extends MapActivity implements AdapterView.OnItemClickListener {

	String tag = "BDShopsActivity-TAG";
	
	List<BDShopInfo> shopsList = null; // 数据
	BDShopsAdapter shopsAdapter = null;
	
	MapView mMapView = null;
	LocationListener mLocationListener = null;// onResume时注册此listener，onPause时需要Remove
	MyLocationOverlay mLocationOverlay = null;// 用MyLocationOverlay需要

	
	/**
	 * Search centre in degrees, filled by getLocInfo and then overwritten by each location fix; a
	 * position whose absolute coordinates sum to under 0.1 is treated as unset.
	 */
	double gps_lng = 0;
	double gps_lat = 0;
	
	double cur_lng = 0;
	double cur_lat = 0;
	
	String locAddr = null;
	String city = null;
	
	String loc_addr = null;
	
	/**
	 * Search centre in microdegrees (degrees times 1E6, truncated): latitude 31.2 becomes
	 * 31200000. Every poiSearchNearBy call uses it.
	 */
	GeoPoint curPoint = null;
	
	SelnotiaApplication app = null;
	
	TextView titleText = null;
	View searchText = null;
	View searchImg = null;
	
	ListView listView = null;
	
	EditText searchKeyText = null;
	View searchView = null;
	LinearLayout searchList = null;
	
	LayoutInflater layoutInflater = null;
	
	SelnotiaDb db_handler = null;
	
	String queryVal = "";
	String intentKey = null;
	
	MKSearch mkSearch = null;
	/**
	 * radius is the current search radius. searchLoc resets it to plen, getMoreInfo adds plen to
	 * it and grows plen, and widening stops once radius reaches maxLen.
	 */
	int radius = 1000;
	int plen = 1000;
	int maxLen = 20000;
	
	String keywords = null;
	String[] keyArray = null;
	
	
	View.OnClickListener textClkListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			TextView text = (TextView) v;
			searchKeyText.setText(text.getText());
			
			// Clearing downloadIdx makes the next multi-page result allocate fresh page flags
			// instead of reusing those of the previous search.
			downloadIdx = null;
			searchLoc(text.getText().toString());
		}
		
	};
	
	boolean bCheckLocFlag = false;
	View.OnClickListener searchClk = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			downloadIdx = null;
			
			keywords = searchKeyText.getText().toString();
			searchLoc(keywords);
			
			queryVal = keywords;
		}
		
	};
	

	boolean bSearch = false;
	/**
	 * Set once the first location fix has started a search, so later fixes move the map without
	 * searching again.
	 */
	boolean bFirstSearch = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.baidu_shops);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The database must exist before initMapParam, because getLocInfo may read the last saved
		// position from it.
		db_handler = new SelnotiaDb(this);
		initTitleArea();
		
		listView = (ListView)findViewById(R.id.list);
		
		app = (SelnotiaApplication)getApplication();
		
		// The map manager lives on the application and is created only once; later activities
		// reuse it and just start it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new SelnotiaApplication.MyGeneralListener());
		}
		app.mBMapMan.start();

		super.initMapActivity(app.mBMapMan);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		
		mkSearch = new MKSearch();
		// Asks for up to 50 places per result page.
		MKSearch.setPoiPageCapacity(50);
		mkSearch.init(app.mBMapMan, new MyMKSearchListener());
		mkSearch.setTransitPolicy(11);
		
		// Order matters: initMapParam sets keywords from the intent, initWidget splits them into
		// tips, and the listener made by getCurrentPos later searches for keyArray[0].
		initMapParam();
		
		initWidget();
		getCurrentPos();   /* 查询当前的位置信息 */
		
	}
	
	void initWidget(){
		
		layoutInflater = LayoutInflater.from(this);
		
		searchView = findViewById(R.id.search_tips);
		searchList = (LinearLayout)findViewById(R.id.search_list);
		
		
		searchKeyText = (EditText)findViewById(R.id.search_key);
		
		getKeyArray();
		// Each non-empty keyword becomes a tappable tip that searches for that word.
		for(int i=0; i<keyArray.length; i++){
			
			if( keyArray[i] == null || 
					keyArray[i].equals("")) continue;
			TextView text = (TextView)layoutInflater.inflate(R.layout.search_bar, null);
			text.setText(keyArray[i]);
			
			text.setOnClickListener(textClkListener);
			searchList.addView(text);
		}
		
		// The first keyword prefills the search box; the tip bar is hidden when there are no
		// keywords.
		searchKeyText.setText(keyArray.length > 0 ? keyArray[0] : "");
		
		if(keyArray.length == 0)
			searchView.setVisibility(View.GONE);
	}
	
	void initTitleArea(){
		
		View titleAreaView = findViewById(R.id.title_area);
		if(titleAreaView != null)
			titleAreaView.setVisibility(View.VISIBLE);
		
		Button retBtn = (Button)findViewById(R.id.ret_btn);
		titleText = (TextView)findViewById(R.id.inner_title);
		
		if(titleText!=null)
			titleText.setText("百度地图：");
		if(retBtn!=null)
			retBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					finish();
				}
				
			});
		
		searchText = findViewById(R.id.search_text);
		searchImg = findViewById(R.id.search_img);
		
		searchText.setOnClickListener(searchClk);
		searchImg.setOnClickListener(searchClk);
		
	}
	
	/**
	 * Reads the last position and address from the application store; a missing or mistyped entry
	 * is logged and leaves its field unchanged.
	 */
	void getLocInfo(){
		
		SelnotiaApplication app = (SelnotiaApplication) getApplication();

		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			Log.d(tag, "" + ex.getLocalizedMessage());
		}

		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			Log.d(tag, "" + ex.getLocalizedMessage());
		}

		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			Log.d(tag, "" + ex.getLocalizedMessage());
		}

		// When the position is unset, the values last saved in the database are used instead. If
		// either stored coordinate is missing, the position stays unchanged, but the stored
		// address is still taken. A stored value that is not a number becomes 0.
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			Log.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double tmp_lng =0;
			double tmp_lat =0;
			if(MyFormat.isDouble(str_lng))
				tmp_lng = Double.parseDouble(str_lng);
			if(MyFormat.isDouble(str_lat))
				tmp_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			if(str_lng == null || str_lat == null)
				return;
			gps_lng = tmp_lng;
			gps_lat = tmp_lat;
		}

	}
	
	/**
	 * Starts a new nearby search for loc around curPoint. keywords and the tip array are replaced
	 * by loc. The radius restarts at plen, which may already have grown: after two widenings plen
	 * is 1012, so the new search starts at 1012 rather than 1000.
	 */
	void  searchLoc(String loc){
		
		keywords = loc;
		queryVal = loc;
		getKeyArray();
		
		radius = plen;
		
		
		// Dropping the old list and adapter makes dealWithData build new ones for the first page
		// of the new search.
		if(shopsList != null){

			shopsList.clear();
			shopsAdapter.notifyDataSetChanged();
			shopsList = null;
			shopsAdapter = null;
		}
		
		int iRet = mkSearch.poiSearchNearBy(loc, curPoint, radius);
		Log.d(tag, "iRet:"+iRet+"   cur-point:"+gps_lng+","+gps_lat+" curPoint:"+curPoint);
		
		// A negative return is reported as a failed query; otherwise results come back through
		// MyMKSearchListener.onGetPoiResult.
		if(iRet < 0)
			Toast.makeText(BDShopsActivity.this, "百度地图查询失败", 
					Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Splits keywords on the first kind of separator found, checked in the order ';', ASCII space,
	 * then ideographic space U+3000. Only one kind is used, so "a;b c" gives {"a", "b c"}. A null
	 * keywords gives a one-element array holding null.
	 */
	void getKeyArray(){
		
		if(keywords !=null && keywords.indexOf(';') >= 0)
			keyArray = keywords.split(";");
		else if(keywords!=null && keywords.indexOf(' ') >= 0)
			keyArray = keywords.split(" ");
		else if(keywords!=null && keywords.indexOf('\u3000') >= 0)
			keyArray = keywords.split("\u3000");
		else
			keyArray = new String[]{keywords};
	}
	
	/**
	 * Takes the keyword and city from the intent and fixes the first search centre from the stored
	 * position.
	 */
	void initMapParam(){
		
		Intent intent = this.getIntent();
		
		intentKey = intent.getStringExtra("keyword");
		keywords = intentKey;
		
		getLocInfo();
		curPoint  = new GeoPoint(
				(int) (gps_lat * 1E6), (int) (gps_lng * 1E6));
		
		city = intent.getStringExtra("city");
	}
	
	/**
	 * Replaces any earlier location overlay and creates the location listener. onResume registers
	 * that listener, so this must run first in onCreate. Each fix recentres both the map and the
	 * search centre.
	 */
	void getCurrentPos() {
		
		// 移动到当前地址。
		if (mLocationOverlay != null)
			mMapView.getOverlays().remove(mLocationOverlay);

		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {

					cur_lng = location.getLongitude();
					cur_lat = location.getLatitude();
					gps_lng = cur_lng;	/* 周边查询以当前位置为中心 */
					gps_lat = cur_lat;

					GeoPoint pt = new GeoPoint((int) (cur_lat * 1E6),
							(int) (cur_lng * 1E6));
					curPoint = pt;
					mMapView.getController().animateTo(pt); // 移动到当前经纬度
					
					Log.d(tag, "getCurrentPos ---- cur-pt:"+pt);
					// Only the first fix starts the default search for the first keyword.
					if(keyArray!= null && keyArray.length>0 
							&& !bFirstSearch ){
						
						searchLoc(keyArray[0]);  /* 默认启动时或，周边的信息 */
						bFirstSearch = true;
					}
					
				}
			}
		};
	}

	/**
	 * Undoes what onResume turned on: it stops location updates, overlay tracking and the shared
	 * map manager while the activity is hidden.
	 */
	@Override
	protected void onPause() {

		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();

		super.onPause();
	}

	@Override
	protected void onResume() {

		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		app.mBMapMan.start();

		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		Log.d(tag, "into onItemOnclick:"+position+",view:"+view);
		if(shopsList!=null){
			if(position >= shopsList.size())
				return;
		}
	}
	
	
	/**
	 * Merges one result page into shopsList: page 0, or a missing list, starts a new list, and
	 * later pages are appended. Each place gets its distance from gps_lng/gps_lat, and the whole
	 * list is sorted nearest first after every page. The adapter is rebuilt only for page 0 and is
	 * otherwise just refreshed.
	 */
	void dealWithData(MKPoiResult result){
		
		
		if(result != null && result.getCurrentNumPois()>0){
			
			Log.d(tag, "index:"+result.getPageIndex());
			
			if(result.getPageIndex() == 0 || shopsList == null)
				shopsList = new ArrayList<BDShopInfo>();
			
			ArrayList<MKPoiInfo> list = result.getAllPoi();
			
			for(int i=0; list!= null && i<list.size(); i++){
				
				MKPoiInfo info = list.get(i);
				BDShopInfo tmp = new BDShopInfo();
				tmp.setName(info.name);
				tmp.setAddr(info.address);
				// A missing phone number is stored as a fixed placeholder string instead of null.
				tmp.setPhone(info.phoneNum==null? "空": info.phoneNum);
				
				
				// Place coordinates arrive in microdegrees and are divided by 1E6 back to degrees
				// before the distance is calculated.
				int len = (int)GPSTool.calcDistance(gps_lng, gps_lat, 
						info.pt.getLongitudeE6()/1E6, 
						info.pt.getLatitudeE6()/1E6);
				
				tmp.setLen(len);
				tmp.setGpsInfo(info.pt.getLongitudeE6()/1E6, info.pt.getLatitudeE6()/1E6);
				
				shopsList.add(tmp);
			}
			
			Collections.sort(shopsList, new SortByLen());
			
			if(result.getPageIndex() == 0 || shopsAdapter == null) {
				
				shopsAdapter = new BDShopsAdapter(this, shopsList );
				listView.setAdapter(shopsAdapter);
			}
			
			if(shopsAdapter!=null)
				shopsAdapter.notifyDataSetChanged();
			
			listView.setOnItemClickListener(this);
			
			
			// With page tracking active, this page is marked as fetched and the lowest-numbered
			// unfetched page is requested. With 3 pages, the result for page 0 requests page 1,
			// page 1 requests page 2, and page 2 requests nothing more.
			if(downloadIdx != null) {
			
			downloadIdx[result.getPageIndex()] = true;
			for(int i=0; downloadIdx!=null && i<downloadIdx.length; i++){
				if(downloadIdx[i] == false ) {
					mkSearch.goToPoiPage(i);
					break;
				}
			}
			} else {
				
				// Without page tracking, a wider radius is tried instead.
				getMoreInfo();
			}
		}
	}
	
	/**
	 * Widening stops once at least this many places are listed.
	 */
	int minPoiNum = 20;
	
	/**
	 * Repeats the last query with a wider radius, unless 20 places are already listed, page
	 * tracking is active, or radius has reached maxLen.
	 */
	void getMoreInfo() {
		
		if(shopsList != null 
				&& shopsList.size() >= minPoiNum)
			return ;
		if(downloadIdx != null )
			return;
		if(radius >= maxLen)
			return;
		
		radius += plen;
		// From the start values, radius 1000 and plen 1000 become radius 2000 and plen 1006, then
		// radius 3006 and plen 1012. plen grows by 6 each time, so 19 widenings reach maxLen
		// 20000.
		plen = plen + (plen*2 >= 6? 6: plen*2);
		
		Log.d(tag, "getMoreInfo radius++ :"+radius+" queryVal:"+queryVal);
		int iRet = mkSearch.poiSearchNearBy(queryVal, curPoint, radius);
		if(iRet < 0 ){
			Toast.makeText(BDShopsActivity.this, "百度地图查询失败", 
					Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	
	/**
	 * One flag per result page of the current search, set true once the page has been loaded or
	 * retried. null means no multi-page search is being tracked.
	 */
	boolean[] downloadIdx = null;
	
	/**
	 * 检索监听
	 * 
	 */
	class MyMKSearchListener implements MKSearchListener {

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int iError) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int iError) {
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int iError) {

		}

		/**
		 * On success, the first multi-page result allocates the page flags, the page is merged,
		 * the map moves to its first place, and every place is logged with its distance. On
		 * failure or an empty result, a toast is shown once radius has reached maxLen. Without
		 * page tracking and with under 50 places, the radius is widened. Otherwise the lowest
		 * unfetched page is marked and requested again.
		 */
		@Override
		public void onGetPoiResult(MKPoiResult res, int type,
				int iError) {

			if (iError == 0 && res != null && 
					res.getCurrentNumPois() > 0 ) {
				
				if(res.getNumPages() > 1 && downloadIdx == null){
				
					downloadIdx = new boolean[res.getNumPages()];
					
					for(int i=0; i<downloadIdx.length; i++)
						downloadIdx[i] = false;
				}

				dealWithData(res);

				if (res != null && res.getCurrentNumPois() > 0) {

					GeoPoint ptGeo = res.getAllPoi().get(0).pt;
					mMapView.getController().animateTo(ptGeo);

					String strInfo = String.format("查询结果"
							+ res.getNumPages()
							+ "-"
							+ res.getPageIndex()
							+ "纬度：%f 经度：%f\r\n", (double) ptGeo.getLatitudeE6()
							/ 1e6, (double) ptGeo.getLongitudeE6() / 1e6);
					strInfo += ("\r\n附近有：");
					for (int i = 0; i < res.getAllPoi().size(); i++) {

						GeoPoint pt = res.getAllPoi().get(i).pt;

						int len = (int) GPSTool.calcDistance(gps_lng, gps_lat,
								pt.getLongitudeE6() / 1E6,
								pt.getLatitudeE6() / 1E6);

						strInfo += (res.getAllPoi().get(i).name + " 电话："
								+ res.getAllPoi().get(i).phoneNum + " 距离："
								+ MyFormat.getFriendlyDistance(len) + " 地址："
								+ res.getAllPoi().get(i).address + "\n");
					}
					Log.d(tag, strInfo);
				}
			} else {

				Log.d(tag, "iError:"+iError+",result:"+res+",poi-num:"+
						(res!=null? res.getCurrentNumPois() : 0 )+
                        " downloadIdx:"+downloadIdx 	);
				
				if(radius >= maxLen) {
				Toast.makeText(BDShopsActivity.this, "查找内容失败！", Toast.LENGTH_SHORT).show();
				} else if((shopsList == null || shopsList.size() < 50)
						&& downloadIdx == null){
					
					getMoreInfo();
				} else if(downloadIdx != null ) {
					
					for(int i=0; downloadIdx!=null && i<downloadIdx.length; i++){
						if(downloadIdx[i] == false ) {
							downloadIdx[i] = true;	/* 失败的页只再取一次 */
							mkSearch.goToPoiPage(i);
							break;
						}
					}
				}
			}
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res,
				int iError) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res,
				int iError) {
			
		}
		
		

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int iError) {
			
		}
		
	}
	

	/**
	 * 响应周边餐馆详情按钮的点击事件
	 * 
	 */
	public class MyViewMapClkListener implements View.OnClickListener {
		
		BDShopInfo info = null;
		
		public MyViewMapClkListener(BDShopInfo info) {
			super();
			
			this.info = info;
		}

		/**
		 * Opens ShopMapActivity with this shop's name, its coordinates in degrees, the activity's
		 * city and shop id "0". A listener built with null info does nothing.
		 */
		@Override
		public void onClick(View v) {

			if (info != null) {

				Intent intent = new Intent(BDShopsActivity.this, ShopMapActivity.class);
				intent.putExtra("shop_id", "0");

				intent.putExtra("shop_name", info.getName());
				intent.putExtra("gps_lng", info.getLng() );
				intent.putExtra("gps_lat", info.getLat() );
				intent.putExtra("city", city);
				startActivity(intent);
			}
		}
	}
	

	/**
	 * 响应周边餐馆――打电话
	 * 
	 */
	public class MyTakePhoneClkListener implements View.OnClickListener {
		
		BDShopInfo info = null;
		
		public MyTakePhoneClkListener(BDShopInfo info) {
			super();
			
			this.info = info;
		}

		/**
		 * Dials at once through ACTION_CALL, which needs the call-phone permission. A null or
		 * empty number only shows a toast.
		 */
		@Override
		public void onClick(View v) {

			if (info != null && info.getPhone() != null 
					&& !info.getPhone().equals("")) {

				Uri uri = Uri.parse("tel:" + info.getPhone());

				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				
				BDShopsActivity.this.startActivity(intent);
				
			} else {
				
				Toast.makeText(BDShopsActivity.this, "电话号码为空，无法拨打！", 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	class SortByLen implements Comparator {
		
		@Override
		public int compare(Object o1, Object o2) {
			
			BDShopInfo info1 = (BDShopInfo)o1;
			BDShopInfo info2 = (BDShopInfo)o2;
			
			// Sorts ascending by distance, so the nearest place comes first.
			return info1.getLen() - info2.getLen();
		}
		
	}
	
}

/*
 * Shows the life-service grid and the current position. onCreate restores the saved position from
 * the key-value table, seeds life_items from resource arrays when the table is empty, draws the
 * grid and asks the server for newer items. The server reply is written on the network thread, and
 * a redraw is posted back through updateHandler. While the activity is resumed, each location fix
 * updates and shares the coordinates unless the user picked a position, then starts a reverse
 * geocode whose result fills in the address.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import org.json.JSONArray;
import org.json.JSONObject;

import selnotia.adapter.LifeItemAdapter;
import selnotia.adapter.LifeItemInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 生活服务(第一个tab):生活服务项的网格(保存在life_items表，表空时取资源数组，再从服务器更新)，
 * 点击打开附近商家列表；定位栏显示当前位置，点击打开SetMyPosActivity修改位置
 */
public class ZuActivity extends SelnotiaBaseActivity {
	public static String tag = "ZuActivity-TAG";

	SelnotiaApplication app = null;
	List<LifeItemInfo> lifeItems = new ArrayList<LifeItemInfo>();
	LifeItemAdapter lifeItemAdapter = null;
	TextView gpsText = null;
	LocationListener mLocationListener = null;

	/**
	 * Both stay 0 until a saved value or a fix arrives; shareLocInfo does not persist such a
	 * near-zero pair.
	 */
	double gps_lng = 0;
	double gps_lat = 0;
	String locAddr = null;
	// 用户在SetMyPosActivity中选定了位置后，不再用GPS定位覆盖它
	boolean bUserSetPos = false;

	/**
	 * Created with the activity on the UI thread, so mUpdateResults posted here runs showLifeItems
	 * where views may be touched.
	 */
	final Handler updateHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			showLifeItems();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.life_main);
		((TextView) findViewById(R.id.inner_title)).setText("周百通 | 周边生活百事通，你的生活管家");

		app = (SelnotiaApplication) getApplication();
		// One BMapManager per process, kept in the application object so later instances reuse it;
		// onResume and onPause need it to be set.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new SelnotiaApplication.MyGeneralListener());
		}

		gpsText = (TextView) findViewById(R.id.gps_info_text);
		String lng = db_handler.queryOnlyValue("gps_lng");
		String lat = db_handler.queryOnlyValue("gps_lat");
		// The saved strings are parsed only when MyFormat.isDouble accepts both, so one bad value
		// leaves the position at 0,0.
		if (MyFormat.isDouble(lng) && MyFormat.isDouble(lat)) {
			gps_lng = Double.parseDouble(lng);
			gps_lat = Double.parseDouble(lat);
		}
		locAddr = db_handler.queryOnlyValue("loc_addr");
		if (app.get("gps_lng") == null) {	// 其他界面直接读取应用对象中的位置
			app.put("gps_lng", gps_lng);
			app.put("gps_lat", gps_lat);
		}
		showLocInfo();

		findViewById(R.id.gps_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ZuActivity.this, SetMyPosActivity.class);
				i.putExtra("gps_lng", gps_lng);
				i.putExtra("gps_lat", gps_lat);
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(i, 1);
			}
		});

		GridView gridView = (GridView) findViewById(R.id.life_gridview);
		lifeItemAdapter = new LifeItemAdapter(this, lifeItems);
		gridView.setAdapter(lifeItemAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LifeItemInfo info = lifeItems.get(position);
				Intent i = new Intent(ZuActivity.this, ShopListActivity.class);
				i.putExtra("title", info.getLifeName());
				i.putExtra("keywords", info.getKeywords());
				i.putExtra("gps_lng", gps_lng);
				i.putExtra("gps_lat", gps_lat);
				i.putExtra("logo_id", info.getImgId());
				startActivity(i);
			}
		});

		if (db_handler.getLifeItemList() == null) {
			saveDefaultLifeItems();
		}
		showLifeItems();
		getUpdateLifeItems();

		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Once bUserSetPos is true, fixes are ignored for the rest of this instance.
				if (location != null && !bUserSetPos) {
					gps_lng = location.getLongitude();
					gps_lat = location.getLatitude();
					locAddr = null;	// 地址在反向地理编码返回后更新
					shareLocInfo();
					showLocInfo();
					MKSearch search = new MKSearch();
					search.init(app.mBMapMan, new MyMKSearchListener());
					// The search takes microdegrees, so latitude 30.5 becomes 30500000; the cast
					// truncates toward zero.
					search.reverseGeocode(new GeoPoint((int) (gps_lat * 1E6), (int) (gps_lng * 1E6)));
				}
			}
		};
	}

	void saveDefaultLifeItems() {
		String[] names = getResources().getStringArray(R.array.life_item_strs);
		String[] keywords = getResources().getStringArray(R.array.life_keyword_strs);
		String[] imgNames = getResources().getStringArray(R.array.life_item_img_names);
		for (int i = 0; i < names.length; ++i) {
			// Life id and sort id are both i+1, so the first resource entry gets "1"; the keyword
			// and image-name arrays are indexed up to the length of names, so they must be at
			// least as long.
			db_handler.saveLifeItem("" + (i + 1), "" + (i + 1), names[i], keywords[i], "0", imgNames[i], "0",
					TimeTool.nowTime(), "" + System.currentTimeMillis() / 1000, false);
		}
	}

	void showLifeItems() {
		Vector<ResultMap> list = db_handler.getLifeItemList();
		lifeItems.clear();
		for (int i = 0; list != null && i < list.size(); ++i) {
			LifeItemInfo info = new LifeItemInfo();
			info.setLifeName(list.get(i).getString("life_name"));
			info.setKeywords(list.get(i).getString("keywords"));
			info.setImgName(list.get(i).getString("img_name"));
			// getIdentifier returns 0 for a name with no drawable, and that case falls back to
			// R.drawable.other.
			int imgId = getResources().getIdentifier(info.getImgName(), "drawable", getPackageName());
			info.setImgId(imgId != 0 ? imgId : R.drawable.other);
			info.setImage(getResources().getDrawable(info.getImgId()));
			lifeItems.add(info);
		}
		// The adapter was given this same list, which is cleared and refilled in place, so it only
		// needs notifying.
		lifeItemAdapter.notifyDataSetChanged();
	}

	void getUpdateLifeItems() {
		String url = "http://" + getResources().getString(R.string.shop_service_host)
				+ getResources().getString(R.string.life_item_list_v2);
		// The value from getMaxLifeItemsVersion is sent as the version parameter.
		asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
			public void dealWithData(JSONObject json) {
				try {
					// A null reply or ret false leaves the table as it was and posts no redraw.
					if (json == null || !json.getBoolean("ret")) {
						return;
					}
					// 在网络线程中写库：用自己的SelnotiaDb，免得别的线程关闭共用的db_handler
					SelnotiaDb db = new SelnotiaDb(ZuActivity.this);
					JSONArray items = json.getJSONArray("list");
					for (int i = 0; i < items.length(); ++i) {
						JSONObject item = items.getJSONObject(i);
						String lifeId = item.getString("life_id");
						// Each item is deleted when del is true, updated when its id already
						// exists, and inserted otherwise.
						if (item.getBoolean("del")) {
							db.delLifeItem(lifeId);
						} else if (db.isLiteItemExists(lifeId)) {
							db.updateLifeItem(lifeId, item.getString("sort_id"), item.getString("life_name"),
									item.getString("keywords"), item.getString("img_id"), item.getString("img_name"),
									item.getString("version"), TimeTool.nowTime(), "" + System.currentTimeMillis() / 1000, false);
						} else {
							db.saveLifeItem(lifeId, item.getString("sort_id"), item.getString("life_name"),
									item.getString("keywords"), item.getString("img_id"), item.getString("img_name"),
									item.getString("version"), TimeTool.nowTime(), "" + System.currentTimeMillis() / 1000, false);
						}
					}
					// showLifeItems touches views, so it is posted to the UI thread rather than
					// called here.
					updateHandler.post(mUpdateResults);
				} catch (Exception ex) {
					// A bad item ends the loop: earlier writes stay, later items are skipped and
					// no redraw is posted.
					Log.d(tag, "" + ex.getLocalizedMessage());
				}
			}
		}, "version", "" + db_handler.getMaxLifeItemsVersion());
	}

	void showLocInfo() {
		String s = locAddr;
		// The text "null" and anything shorter than 3 characters, such as "ab", count as unknown
		// and show the placeholder.
		if (s == null || s.equals("null") || s.length() < 3) {
			s = "未知地点";
		}
		gpsText.setText(s + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")");
	}

	void shareLocInfo() {
		app.put("gps_lng", gps_lng);
		app.put("gps_lat", gps_lat);
		app.put("loc_addr", locAddr);
		// A null address is not written, so the last saved address stays until a reverse geocode
		// supplies one.
		if (locAddr != null)
			db_handler.forceSaveKeyValue("loc_addr", locAddr, "");
		// Coordinates are saved only when |lng|+|lat| exceeds 1; 0,0, or 0.3,0.4 summing to 0.7,
		// reaches the application object but not the table.
		if (Math.abs(gps_lng) + Math.abs(gps_lat) > 1) {
			db_handler.forceSaveKeyValue("gps_lng", "" + gps_lng, "");
			db_handler.forceSaveKeyValue("gps_lat", "" + gps_lat, "");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && data != null) {
			// Missing extras keep the current coordinates.
			gps_lng = data.getDoubleExtra("gps_lng", gps_lng);
			gps_lat = data.getDoubleExtra("gps_lat", gps_lat);
			// A missing loc_addr makes locAddr null, which showLocInfo shows as unknown.
			locAddr = data.getStringExtra("loc_addr");
			bUserSetPos = true;
			showLocInfo();
		}
	}

	@Override
	protected void onResume() {
		// Fixes are requested on every resume and removed on every pause, so the listener runs
		// only while this activity is resumed.
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		super.onPause();
	}

	class MyMKSearchListener implements MKSearchListener {
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (result != null) {
				// strBusiness is appended without a separator when present.
				locAddr = result.strAddr + (result.strBusiness == null ? "" : result.strBusiness);
				shareLocInfo();
				showLocInfo();
			}
		}

		/**
		 * Only address results are used; the other search callbacks do nothing.
		 */
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int iError) {
		}

		public void onGetPoiResult(MKPoiResult res, int type, int iError) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int iError) {
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int iError) {
		}

		public void onGetBusDetailResult(MKBusLineResult res, int iError) {
		}

		public void onGetSuggestionResult(MKSuggestionResult res, int iError) {
		}
	}
}

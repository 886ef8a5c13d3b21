/*
 * Robolectric tests that drive the map screens with simulated finger gestures and check where the
 * map centres, what the position and shop screens show, and what gets saved. touch builds and
 * dispatches one MotionEvent. tap and drag chain touches that share a single down time, then idle
 * the host so posted work runs before the test asserts. pixel and centredOn convert between
 * latitude/longitude and screen points through the map's own projection, so they stay correct
 * after any pan.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import selnotia.global.SelnotiaApplication;

public class MapsTest extends AppTest {
	/**
	 * Application context, used to build intents and, cast to SelnotiaApplication, to read the
	 * saved position.
	 */
	Context app = RuntimeEnvironment.getApplication();

	void touch(MapView map, long down, int action, long at, Point p) {
		// The arguments are down time, event time, action, x, y and meta state 0; the event is
		// recycled after dispatch because obtain hands out pooled instances.
		MotionEvent e = MotionEvent.obtain(down, at, action, p.x, p.y, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(MapView map, Point p) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t and lie 50 ms apart, so the map receives them as one
		// short gesture at one point.
		touch(map, t, MotionEvent.ACTION_DOWN, t, p);
		touch(map, t, MotionEvent.ACTION_UP, t + 50, p);
		host.idle();
	}

	/** A finger put down at from and slid to to at once: panning the map. */
	void drag(MapView map, Point from, Point to) {
		long t = SystemClock.uptimeMillis();
		touch(map, t, MotionEvent.ACTION_DOWN, t, from);
		// The move comes 50 ms after the down and the up 350 ms after that; from (10,10) to
		// (60,90) shifts the map 50 px right and 80 px down.
		touch(map, t, MotionEvent.ACTION_MOVE, t + 50, to);
		touch(map, t, MotionEvent.ACTION_UP, t + 400, to);
		host.idle();
	}

	Point pixel(MapView map, double lat, double lng) {
		// GeoPoint takes microdegrees, so 22.5435 becomes 22543500; the int cast truncates any
		// fraction.
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
	}

	/** The map's centre is within ~10 m of (lat, lng). */
	static boolean centredOn(MapView map, double lat, double lng) {
		GeoPoint c = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// Each axis must be within 1E-4 degrees, which is about 11 m of latitude; 22.54175 against
		// 22.5418 differs by 0.00005 and passes.
		return Math.abs(c.getLatitudeE6() / 1E6 - lat) < 1E-4 && Math.abs(c.getLongitudeE6() / 1E6 - lng) < 1E-4;
	}

	@Test
	public void setMyPositionSavesTheTappedPoint() {
		Intent i = new Intent(app, ShopListActivity.class).putExtra("title", "美食").putExtra("keywords", "美食 外卖 餐馆");
		ShopListActivity list = host.launch(ShopListActivity.class, i);
		click(list, R.id.gps_info);
		// Clicking gps_info leaves SetMyPosActivity as the top activity.
		SetMyPosActivity pos = (SetMyPosActivity) host.top();
		MapView map = (MapView) pos.findViewById(R.id.bmapView);

		fix(22.5420, 113.9440);
		// The address text puts longitude before latitude in the parentheses.
		assertEquals("南山区深南大道科苑路口科苑地铁站(113.944,22.542)", text(pos, R.id.gps_info_text));

		pos.findViewById(R.id.search_img).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("美食");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(centredOn(map, 22.5418, 113.9522)); // 海岸美食城, the nearer of two

		// panning before 修改 chooses nothing; 修改 puts the cross on the found place
		drag(map, new Point(10, 10), new Point(60, 90));
		click(pos, R.id.mod_btn);
		// The label turns to 确定 while the screen waits to confirm a chosen point.
		assertEquals("确定", text(pos, R.id.mod_btn));
		assertEquals("南山区科苑路88号海岸美食城(113.952,22.542)", text(pos, R.id.gps_info_text));

		// a tap places the cross by 花语鲜花店; a pan moves nothing
		Point p = pixel(map, 22.5435, 113.9505);
		tap(map, p);
		// This pan crosses the tapped pixel, 80 px up-left to 80 px down-right, and the later
		// saved values show it left the cross in place.
		drag(map, new Point(p.x - 80, p.y - 80), new Point(p.x + 80, p.y + 80));
		click(pos, R.id.mod_btn);
		assertEquals("已经修改了当前位置", toast());

		SelnotiaApplication a = (SelnotiaApplication) app;
		// The position is checked both in the application's values and, below, in the database.
		assertEquals(113.9505, (Double) a.get("gps_lng"), 1E-4);
		assertEquals(22.5435, (Double) a.get("gps_lat"), 1E-4);
		assertEquals("南山区科苑路210号花语鲜花店", a.get("loc_addr"));
		assertEquals(113.9505, Double.parseDouble(db("gps_lng")), 1E-4);
		assertEquals(22.5435, Double.parseDouble(db("gps_lat")), 1E-4);
		assertEquals("南山区科苑路210号花语鲜花店", db("loc_addr"));
		assertEquals(list, host.top());
		// Only the prefix is compared because the longitude digits after 113.95 are not fixed
		// here.
		assertTrue(text(list, R.id.gps_info_text).startsWith("南山区科苑路210号花语鲜花店(113.95"));
	}

	@Test
	public void placeSearchListsNearestFirstAndWidensBeforeGivingUp() {
		ZuActivity zu = host.launch(ZuActivity.class);
		awaitDevice();
		fix(22.5230, 113.9470); // over 1 km from the server's 美食 shops
		GridView grid = (GridView) zu.findViewById(R.id.life_gridview);
		grid.performItemClick(null, 0, 0);
		host.idle();
		ShopListActivity shops = (ShopListActivity) host.top();
		View noNearby = shops.findViewById(R.id.no_nearby_shops);
		// Waits up to 20000 ms for the no-nearby panel to appear.
		assertTrue(host.await(20000, () -> noNearby.getVisibility() == View.VISIBLE));
		noNearby.performClick();
		host.idle();
		BDShopsActivity bd = (BDShopsActivity) host.top();

		LinearLayout chips = (LinearLayout) bd.findViewById(R.id.search_list);
		assertEquals(3, chips.getChildCount());
		// There are three chips, in this order, and the first one becomes the search key.
		assertEquals("美食 餐馆 外卖", text(chips.getChildAt(0)) + " " + text(chips.getChildAt(1)) + " " + text(chips.getChildAt(2)));
		assertEquals("美食", text(bd, R.id.search_key));

		ListView list = (ListView) bd.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("粤香美食馆 1.4公里 @南山区学府路105号 电话：0755-26010104", text(row, R.id.shop_name) + " "
				+ text(row, R.id.DistanceText) + " " + text(row, R.id.shop_addr) + " " + text(row, R.id.shop_phone));
		// The rows come nearest first: 1.4 km before 2.2 km.
		assertEquals("海岸美食城 2.2公里", text(list.getAdapter().getView(1, null, list), R.id.shop_name) + " "
				+ text(list.getAdapter().getView(1, null, list), R.id.DistanceText));

		// The third chip switches the key to 外卖 and reloads the same list.
		chips.getChildAt(2).performClick();
		host.idle();
		assertEquals("外卖", text(bd, R.id.search_key));
		row = list.getAdapter().getView(0, null, list);
		assertEquals("一品外卖快餐", text(row, R.id.shop_name));

		row.findViewById(R.id.take_phone).performClick();
		Intent call = shadowOf(bd).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes out as ACTION_CALL with a tel: URI holding the shop's number.
		assertEquals("tel:0755-26010105", call.getDataString());

		click(row, R.id.view_map);
		ShopMapActivity shopMap = (ShopMapActivity) host.top();
		assertTrue(centredOn((MapView) shopMap.findViewById(R.id.bmapView), 22.5260, 113.9410));
		host.back();

		((EditText) bd.findViewById(R.id.search_key)).setText("游泳馆");
		click(bd, R.id.search_img);
		assertEquals("查找内容失败！", toast());
		// A search with no result shows the failure toast and leaves the list empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void placeSearchCentresOnTheFirstFixAndTakesAnyKeyword() {
		new selnotia.dbop.SelnotiaDb(app).forceSaveKeyValue("gps_lng", "null", ""); // no number: no stored position
		new selnotia.dbop.SelnotiaDb(app).forceSaveKeyValue("gps_lat", "null", "");
		BDShopsActivity none = host.launch(BDShopsActivity.class, new Intent(app, BDShopsActivity.class).putExtra("keyword", ";"));
		// A keyword made only of the separator leaves search_tips hidden.
		assertEquals(View.GONE, none.findViewById(R.id.search_tips).getVisibility());
		host.back();

		BDShopsActivity bd = host.launch(BDShopsActivity.class, new Intent(app, BDShopsActivity.class).putExtra("keyword", "美食;餐馆"));
		// The position arrives after launch, and the search still runs with both
		// semicolon-separated words.
		fix(22.5230, 113.9470);
		ListView list = (ListView) bd.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("粤香美食馆 1.4公里", text(list.getAdapter().getView(0, null, list), R.id.shop_name) + " "
				+ text(list.getAdapter().getView(0, null, list), R.id.DistanceText));
	}

	@Test
	public void shopMapShowsTheRouteAndSendsACorrectionOnceLoggedIn() {
		Intent i = new Intent(app, ShopServiceActivity.class).putExtra("shop_id", "8000001").putExtra("shop_name", "湘味小厨");
		ShopServiceActivity service = host.launch(ShopServiceActivity.class, i);
		awaitDevice();
		click(service, R.id.view_map);
		ShopMapActivity shopMap = (ShopMapActivity) host.top();
		MapView map = (MapView) shopMap.findViewById(R.id.bmapView);
		assertTrue(host.await(20000, () -> centredOn(map, 22.5412, 113.9508))); // shop_info's position

		fix(22.5435, 113.9505);
		shopMap.findViewById(R.id.bus_btn).performClick();
		TextView route = (TextView) shopMap.findViewById(R.id.bus_line);
		assertEquals(View.VISIBLE, route.getVisibility());
		// The destination is 260 m away, so the walking message is shown instead of a bus plan.
		assertEquals("步行可达！ 需步行：260米", text(route));
		fix(22.5230, 113.9470);
		// A later position redraws the route as a bus plan; passing the text as the message shows
		// it if the check fails.
		assertTrue(text(route), text(route).startsWith("公交路线(方案1-1)： 需步行：0米 \n1: 乘直达线(2站,2.1公里)："));

		TextView mod = (TextView) shopMap.findViewById(R.id.mod_btn);
		mod.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog changes the label to 提交, the state in which a tap picks the
		// corrected point.
		assertEquals("提交", text(mod));
		tap(map, new Point(map.getWidth() / 2 + 40, map.getHeight() / 2 + 30));
		// The point is read from the tapped pixel before the pan, so it records where the tap
		// landed.
		GeoPoint tapped = map.getProjection().fromPixels(map.getWidth() / 2 + 40, map.getHeight() / 2 + 30);
		drag(map, new Point(10, 10), new Point(60, 90)); // a pan moves nothing
		mod.performClick();
		host.idle();
		assertEquals(shopMap.getString(R.string.not_login_info2), toast());
		// Without login, the server records no correction.
		assertTrue(server.command("list").contains("position corrections 0"));
		assertTrue(host.top() instanceof UserLoginActivity);
		// the paused map (its shop info loaded meanwhile) hears no fixes
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());

		register("13800001111", "纠错人", "abc123");
		assertEquals(shopMap, host.top());

		mod.performClick();
		assertTrue(host.await(20000, () -> "纠错".equals(text(mod))));
		assertEquals("保存纠错纪录成功，客服会在2天内完成审核。", toast());
		// After a successful submit the map centres on the tapped point and the label returns to
		// 纠错.
		assertTrue(centredOn(map, tapped.getLatitudeE6() / 1E6, tapped.getLongitudeE6() / 1E6));
		assertTrue(server.command("list"), server.command("list").contains("position corrections 1"));
	}
}

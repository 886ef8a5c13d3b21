/*
 * Robolectric tests of the life-service tabs: the item grid and its sync, nearby shop lists for a
 * given position, shop pages with collecting, the position fallback, and the frequent-shops tab.
 * They use the inherited server, driven by text commands such as "lifedel 4", "expire" and "list",
 * together with fix() to set a position, db() to read stored values and host to step and wait.
 * Shop screens load in the background, so openShops and openShopPage wait until the loading view
 * is GONE before any rows are read. Helpers return the activity they reach so tests can chain
 * them.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selnotia.adapter.LifeItemInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;

public class ShopsTest extends AppTest {
	ZuActivity zu(LifeTabActivity tabs) {
		// The tab's embedded activity is found in the LocalActivityManager under the tab id
		// "生活服务".
		return (ZuActivity) tabs.getLocalActivityManager().getActivity("生活服务");
	}

	ListAdapter rows(android.app.ListActivity a) {
		return a.getListView().getAdapter();
	}

	ShopItemInfo row(android.app.ListActivity a, int i) {
		// The cast only holds for adapters whose items are ShopItemInfo.
		return (ShopItemInfo) rows(a).getItem(i);
	}

	/** Taps the life item at position i and waits for the first page of nearby shops. */
	ShopListActivity openShops(ZuActivity zu, int i) {
		GridView grid = (GridView) zu.findViewById(R.id.life_gridview);
		// The position is passed as both position and id.
		grid.performItemClick(null, i, i);
		host.idle();
		final ShopListActivity shops = (ShopListActivity) host.top();
		assertTrue(host.await(15000, () -> shops.findViewById(R.id.loading).getVisibility() == View.GONE));
		return shops;
	}

	/** From a shop row through the menu screen's shop header to the shop page, loaded. */
	ShopInfoActivity openShopPage(ShopListActivity shops, int i) {
		shops.getListView().performItemClick(null, i, i);
		host.idle();
		// The row tap opens a menu screen. shop_info is clicked on whatever is on top after
		// idling, which must be that screen.
		click(R.id.shop_info);
		final ShopInfoActivity page = (ShopInfoActivity) host.top();
		assertTrue(host.await(15000, () -> page.findViewById(R.id.loading).getVisibility() == View.GONE));
		return page;
	}

	int image(Activity a, int id) {
		// Compares icons by the resource id Robolectric records for the drawable, not by pixels.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the heart, confirms, and waits for the toast that tells how it went. */
	String heart(ShopInfoActivity page) {
		// Resetting first means the wait only ends on the toast from this tap, not on one left
		// from an earlier step.
		ShadowToast.reset();
		page.findViewById(R.id.ilike_img).performClick();
		assertTrue(dialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.await(15000, () -> toast() != null));
		return toast();
	}

	void backTo(Activity a) {
		// a must be on the stack, since the loop only stops once it reaches the top.
		while (host.top() != a) {
			host.top().finish();
			host.idle();
		}
	}

	String names(GridView grid) {
		String names = "";
		// Each name is followed by a space, so the expected string ends with one as well.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) names += ((LifeItemInfo) grid.getAdapter().getItem(i)).getLifeName() + " ";
		return names;
	}

	@Test
	public void lifeTabSyncsItemsOpensShopsAndFollowsThePosition() {
		server.command("lifedel 4");
		LifeTabActivity tabs = tabs();
		ZuActivity zu = zu(tabs);
		final GridView grid = (GridView) zu.findViewById(R.id.life_gridview);
		assertTrue(host.await(15000, () -> names(grid).equals("美食 鲜花 酒店 租赁 超市 家政 ")));
		assertEquals(2, new SelnotiaDb(zu).getMaxLifeItemsVersion());

		// Position lat 22.54, lng 113.95. It is kept in the application and in the database, and
		// the address is resolved. The label shows the address, then the coordinates with
		// longitude first: "(113.95,22.54)".
		fix(22.54, 113.95);
		SelnotiaApplication app = (SelnotiaApplication) zu.getApplication();
		assertEquals(22.54, (Double) app.get("gps_lat"), 1e-6);
		assertEquals("南山区科苑路120号惠民超市", app.get("loc_addr"));
		assertEquals("南山区科苑路120号惠民超市", db("loc_addr"));
		assertEquals("南山区科苑路120号惠民超市(113.95,22.54)", text(zu, R.id.gps_info_text));

		// The second item's intent carries its title, search keywords, the current position and
		// its logo resource.
		grid.performItemClick(null, 1, 1);
		host.idle();
		Intent open = host.top().getIntent();
		assertEquals(ShopListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("鲜花", open.getStringExtra("title"));
		assertEquals("鲜花 花店", open.getStringExtra("keywords"));
		assertEquals(113.95, open.getDoubleExtra("gps_lng", 0), 1e-6);
		assertEquals(22.54, open.getDoubleExtra("gps_lat", 0), 1e-6);
		assertEquals(R.drawable.shopping2, open.getIntExtra("logo_id", 0));
		backTo(tabs);

		// Searching a place by name and confirming moves the user's position. mod_btn is tapped
		// twice before the tabs are back on top.
		click(zu, R.id.gps_info);
		SetMyPosActivity pos = (SetMyPosActivity) host.top();
		pos.findViewById(R.id.search_text).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("南海湾酒店");
		press(DialogInterface.BUTTON_POSITIVE);
		click(pos, R.id.mod_btn);
		click(pos, R.id.mod_btn);
		assertEquals(tabs, host.top());
		assertEquals("南山区后海大道2001号南海湾酒店(113.947,22.523)", text(zu, R.id.gps_info_text));
		assertEquals("南山区后海大道2001号南海湾酒店", db("loc_addr"));
		fix(22.54, 113.95); // the chosen place stays
		assertEquals("南山区后海大道2001号南海湾酒店(113.947,22.523)", text(zu, R.id.gps_info_text));
	}

	@Test
	public void nearbyShopsComeNearestFirstWithLogosAndPages() {
		LifeTabActivity tabs = tabs();
		fix(22.54, 113.95);
		final ShopListActivity shops = openShops(zu(tabs), 0);
		assertEquals("附近商家 | 美食", text(shops, R.id.inner_title));
		assertEquals(9, rows(shops).getCount());
		assertEquals("湘味小厨", row(shops, 0).getName());
		assertEquals("160米", row(shops, 0).getDistance());
		assertEquals("港湾茶餐厅", row(shops, 1).getName());
		assertEquals("1.1公里", row(shops, 2).getDistance());
		assertEquals("3.5公里", row(shops, 8).getDistance());
		assertEquals(R.drawable.shop_g, shadowOf(row(shops, 2).getLogo()).getCreatedFromResId());
		// the server's logo (64 px) replaces the 120 px stand-in once it has loaded
		assertTrue(host.await(15000, () -> ((BitmapDrawable) row(shops, 0).getLogo()).getBitmap().getWidth() == 64));
		assertEquals(View.GONE, shops.findViewById(R.id.no_nearby_shops).getVisibility());

		// The call onScroll(first 0, visible 9, total 9) reaches the end of the list and loads one
		// more row. A second call with total 10 must add nothing, so the count stays at 10 after
		// settling.
		shops.onScroll(shops.getListView(), 0, 9, 9);
		assertTrue(host.await(15000, () -> rows(shops).getCount() == 10));
		assertEquals("素心斋", row(shops, 9).getName());
		assertEquals("4.1公里", row(shops, 9).getDistance());
		shops.onScroll(shops.getListView(), 1, 9, 10);
		host.settle(500);
		assertEquals(10, rows(shops).getCount());
	}

	@Test
	public void farFromShopsOffersThePlaceSearchAndAFailureShowsItsReason() {
		LifeTabActivity tabs = tabs();
		fix(39.9, 116.4);
		ShopListActivity shops = openShops(zu(tabs), 0);
		assertEquals("未知地点(116.4,39.9)", text(shops, R.id.gps_info_text));
		assertEquals("1941公里", row(shops, 0).getDistance());
		assertEquals(View.VISIBLE, shops.findViewById(R.id.no_nearby_shops).getVisibility());
		click(shops, R.id.no_nearby_shops);
		assertEquals("美食;餐馆;外卖", host.top().getIntent().getStringExtra("keyword"));
		backTo(shops);

		// "expire" makes the next load fail, and the failure panel shows the reason text. Tapping
		// refresh must then replace the adapter with a new one holding nine rows and hide the
		// panel.
		server.command("expire");
		shops.findViewById(R.id.refresh_list).performClick();
		assertTrue(host.await(15000, () -> shops.findViewById(R.id.load_result).getVisibility() == View.VISIBLE));
		assertEquals("加载失败！原因：会话超时，请刷新或者重启应用", text(shops, R.id.ret_info));
		final ListAdapter before = rows(shops);
		shops.findViewById(R.id.refresh).performClick();
		assertTrue(host.await(15000, () -> rows(shops) != before && rows(shops).getCount() == 9));
		assertEquals(View.GONE, shops.findViewById(R.id.load_result).getVisibility());
	}

	@Test
	public void shopPageIsCachedCollectsAndOpensItsScreens() {
		LifeTabActivity tabs = tabs();
		fix(22.54, 113.95);
		ShopInfoActivity page = openShopPage(openShops(zu(tabs), 1), 0);
		assertEquals("花语鲜花店", text(page, R.id.ShopName));
		assertEquals("07550001003", text(page, R.id.ShopPhone));
		assertTrue(db("shop_info:8000003").contains("花语鲜花店"));
		assertEquals(R.drawable.ilike, image(page, R.id.ilike_img));

		// each question dismissed with back is asked again at the next tap
		page.findViewById(R.id.ilike_img).performClick();
		dialog().onBackPressed();
		host.idle();
		assertEquals("收藏商家成功！", heart(page));
		assertEquals(R.drawable.unlike, image(page, R.id.ilike_img));
		page.findViewById(R.id.ilike_img).performClick();
		dialog().onBackPressed();
		host.idle();
		assertEquals("取消收藏商家成功！", heart(page));
		assertEquals(R.drawable.ilike, image(page, R.id.ilike_img));

		click(page, R.id.im);
		assertEquals(HttpImActivity.class, host.top().getClass());
		assertEquals("8000003", host.top().getIntent().getStringExtra("shop_id"));
		backTo(page);
		click(page, R.id.buy);
		assertEquals(ShopServiceActivity.class, host.top().getClass());
		assertEquals("07550001003", host.top().getIntent().getStringExtra("shop_phone"));
		backTo(page);
		click(page, R.id.map_view);
		assertEquals(ShopMapActivity.class, host.top().getClass());
		assertEquals(22.5385, host.top().getIntent().getDoubleExtra("gps_lat", 0), 1e-6);
	}

	@Test
	public void aStoredPositionThatIsNoNumberCountsAsNone() {
		SelnotiaDb db = new SelnotiaDb(RuntimeEnvironment.getApplication());
		db.forceSaveKeyValue("gps_lng", "null", "");
		db.forceSaveKeyValue("gps_lat", "null", "");
		UserShopActivity mine = host.launch(UserShopActivity.class);
		assertEquals("未知地点(0.0,0.0)", text(mine, R.id.gps_info_text));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class).putExtra("title", "美食").putExtra("keywords", "美食");
		assertEquals("未知地点(0.0,0.0)", text(host.launch(ShopListActivity.class, i), R.id.gps_info_text));

		// a call from a menu is still logged
		i = new Intent(RuntimeEnvironment.getApplication(), ShopServiceActivity.class).putExtra("shop_id", "8000001").putExtra("shop_phone", "07550001001");
		ShopServiceActivity menu = host.launch(ShopServiceActivity.class, i);
		// Called before the tap; what it waits for comes from AppTest.
		awaitDevice();
		click(menu, R.id.take_phone_btn);
		// The server's "list" output must report one phone log.
		assertTrue(host.await(15000, () -> server.command("list").contains("phone logs 1,")));
	}

	@Test
	public void frequentShopsTabListsTheUsersCollectedShops() {
		LifeTabActivity tabs = tabs();
		fix(22.54, 113.95);
		tabs.getTabHost().setCurrentTab(1);
		host.idle();
		UserShopActivity mine = (UserShopActivity) tabs.getLocalActivityManager().getActivity("常用商家");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.login_status).getVisibility());
		click(mine, R.id.login_btn);
		register("13800138000", "张三", "secret1");

		tabs.getTabHost().setCurrentTab(0);
		ShopInfoActivity page = openShopPage(openShops(zu(tabs), 1), 1);
		assertEquals("收藏商家成功！", heart(page));
		backTo(tabs);

		tabs.getTabHost().setCurrentTab(1);
		mine.findViewById(R.id.refresh_list).performClick();
		final UserShopActivity m = mine;
		assertTrue(host.await(15000, () -> rows(m) != null && rows(m).getCount() == 1));
		assertEquals(View.GONE, mine.findViewById(R.id.login_status).getVisibility());
		assertEquals("绿野花坊", row(mine, 0).getName());
		assertTrue(row(mine, 0).getBCollect());
	}
}

package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpPostJson;

public class OrdersTest extends AppTest {
	LifeTabActivity tabs;

	@Before
	public void start() {
		// the launcher: the device gets its udid and session during the splash, then the home screen opens
		tabs = tabs();
		// the home screen publishes the GPS position (as before any menu)
		SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
		fix(22.5405, 113.9500);
		assertTrue(host.await(10000, () -> app.get("gps_lng") != null));
	}

	/** The menu of 湘味小厨 with the extras ShopListActivity passes. */
	ShopServiceActivity menu() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopServiceActivity.class);
		i.putExtra("shop_id", "8000001");
		i.putExtra("keywords", "美食 外卖 餐馆");
		i.putExtra("shop_name", "湘味小厨");
		i.putExtra("distiance", "120米");
		i.putExtra("img_id", "101");
		i.putExtra("shop_notice", "午市11点至14点，满30元免费送");
		i.putExtra("shop_phone", "07550001001");
		i.putExtra("shop_address", "科技园南区创业路12号");
		ShopServiceActivity m = host.launch(ShopServiceActivity.class, i);
		assertTrue(host.await(15000, () -> adapter(m, R.id.list) != null));
		return m;
	}

	static ListAdapter adapter(Activity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	/** The text of view id in row i of a list adapter. */
	static String row(ListAdapter ad, int i, int id) {
		return text(ad.getView(i, null, null), id);
	}

	@Test
	public void menuChoosesQuantitiesLogsInAndPlacesTheOrder() {
		ShopServiceActivity m = menu();
		ListAdapter items = adapter(m, R.id.list);
		assertEquals(4, items.getCount());
		assertEquals("剁椒鱼头", row(items, 1, R.id.name));
		assertEquals("￥48/份", row(items, 1, R.id.price));
		assertEquals("约一斤半的鱼头", row(items, 1, R.id.desc));
		assertEquals("", row(items, 3, R.id.desc)); // 米饭: no description (JSON null)

		click(R.id.buyIt);
		assertEquals("请您点击菜单项，选择订购数量！", shadowOf(dialog()).getMessage());

		ListView list = (ListView) m.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		AlertDialog goods = dialog();
		assertTrue(goods.isShowing());
		assertEquals("农家小炒肉饭", text(goods, R.id.name));
		goods.findViewById(R.id.plus).performClick();
		goods.findViewById(R.id.plus).performClick();
		goods.findViewById(R.id.plus).performClick();
		goods.findViewById(R.id.minus).performClick();
		assertEquals("2", text(goods, R.id.number));
		list.performItemClick(null, 3, 3);
		goods.findViewById(R.id.plus).performClick();
		assertEquals("1", row(adapter(m, R.id.list), 3, R.id.number));

		click(R.id.buyIt);
		assertEquals(m.getString(R.string.not_login_info2), toast());
		assertTrue(host.top() instanceof UserLoginActivity);
		register("13800000001", "小王", "abc123");
		assertEquals(m, host.top());

		// the first order: no recipient yet, so the address list opens, once: backing out returns to the menu
		click(R.id.buyIt);
		assertTrue(host.top() instanceof UserAddrListActivity);
		host.back();
		assertEquals(m, host.top());
		press(DialogInterface.BUTTON_NEGATIVE);
		// the next order asks again; a new recipient is chosen there
		click(R.id.buyIt);
		AlertDialog order = dialog();
		assertTrue(host.top() instanceof UserAddrListActivity);
		click(R.id.add_new_address);
		Activity addr = host.top();
		type(addr, R.id.address, "科技园北区3栋501");
		click(R.id.mod);
		assertTrue(host.await(15000, () -> host.top() == m));
		assertEquals("小王", db("p-user-name"));
		assertTrue(order.isShowing());

		assertEquals("(小王,13800000001,科技园北区3栋501)", text(order, R.id.buy_address));
		assertEquals("￥38.0", text(order, R.id.all_info));
		assertEquals("种类:2  数量:3", text(order, R.id.number));
		ListAdapter lines = ((ListView) order.findViewById(R.id.list)).getAdapter();
		assertEquals("农家小炒肉饭(￥18/份 ×2)", row(lines, 0, R.id.info));
		assertEquals("￥2.0", row(lines, 1, R.id.money));

		order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.await(15000, () -> host.top() instanceof MyOrderInfoActivity));
		assertEquals("下单成功，请耐心等待商家回应...", toast());
		assertEquals("1001", host.top().getIntent().getStringExtra("order_id"));
		String kept = server.command("list");
		assertTrue(kept, kept.contains("order 1001 udid " + db("ibg_udid") + " shop 8000001 ￥38.0 未处理"));

		// the frequent-shops tab lists the shops the user ordered from
		tabs.getTabHost().setCurrentTab(1);
		host.idle();
		UserShopActivity mine = (UserShopActivity) tabs.getLocalActivityManager().getActivity("常用商家");
		ListView shops = mine.getListView();
		assertTrue(host.await(15000, () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 1));
		assertEquals("湘味小厨", ((ShopItemInfo) shops.getAdapter().getItem(0)).getName());
	}

	@Test
	public void decimalPricesShowAsCurrencyAmounts() {
		register("13800000004", "小李", "abc123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopServiceActivity.class).putExtra("shop_id", "8000010");
		ShopServiceActivity m = host.launch(ShopServiceActivity.class, i);
		assertTrue(host.await(15000, () -> adapter(m, R.id.list) != null));
		((ListView) m.findViewById(R.id.list)).performItemClick(null, 1, 1);
		AlertDialog goods = dialog();
		assertEquals("花生油", text(goods, R.id.name)); // ￥69.9 a 桶
		for (int n = 0; n < 3; n++) goods.findViewById(R.id.plus).performClick();
		click(R.id.buyIt);
		AlertDialog order = dialog();
		click(R.id.add_new_address);
		type(host.top(), R.id.address, "科技园北区3栋501");
		click(R.id.mod);
		assertTrue(host.await(15000, () -> host.top() == m));
		assertEquals("￥209.7", text(order, R.id.all_info));
		assertEquals("￥209.7", row(((ListView) order.findViewById(R.id.list)).getAdapter(), 0, R.id.money));
	}

	/** Taps the call button; gives the number dialled, or null when no call went out. */
	String call() {
		host.top().findViewById(R.id.take_phone_btn).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		String dialled = null;
		if (next != null && Intent.ACTION_CALL.equals(next.getAction())) {
			dialled = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		}
		host.idle();
		return dialled;
	}

	@Test
	public void callsAreFreeUpToTheLimitThenNeedLoginAndAreLogged() {
		ShopServiceActivity m = menu();
		int free = m.getResources().getInteger(R.integer.free_call_times);
		for (int i = 0; i < free; i++) {
			assertEquals("tel:07550001001", call());
		}
		assertTrue(host.await(10000, () -> server.command("list").contains("phone logs " + free + ",")));
		assertEquals(null, call());
		assertEquals(m.getString(R.string.not_login_info2), toast());
		assertTrue(host.top() instanceof UserLoginActivity);
		register("13800000002", "小王", "abc123");
		assertEquals("tel:07550001001", call());
	}

	/** Test data: an order of the logged-in user for 湘味小厨, sent as the menu sends it (services 1-4 are its menu). */
	void order(String lines) throws Exception {
		String udid = db("ibg_udid");
		JSONObject info = new JSONObject().put("phone", "13800000003").put("user", "小王").put("address", "科技园北区3栋501")
				.put("shop_id", "8000001").put("udid", udid).put("list", new JSONArray(lines));
		JSONObject r = HttpPostJson.getJson("http://localhost:18080/api/shop_order", "order_info", info.toString(),
				"phone_uid", udid, "s_id", db("session_id"), "s_udid", udid);
		assertTrue("" + r, r.getBoolean("ret"));
	}

	@Test
	public void myOrdersShowFailureStatusesAndDetailAndOrderAgain() throws Exception {
		register("13800000003", "小王", "abc123");
		LifeTabActivity tabs = host.launch(LifeTabActivity.class);
		tabs.getTabHost().setCurrentTab(2);
		MyOrderActivity orders = (MyOrderActivity) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(host.await(15000, () -> adapter(orders, R.id.list) != null));
		assertEquals(0, adapter(orders, R.id.list).getCount());

		// a failed load (the server has forgotten the session) tells why and offers the retry icon
		server.command("expire");
		click(orders, R.id.refresh_list);
		View failed = orders.findViewById(R.id.load_result);
		assertTrue(host.await(15000, () -> failed.getVisibility() == View.VISIBLE));
		assertEquals("加载失败！原因：会话超时，请刷新或者重启应用", text(orders, R.id.ret_info));
		assertTrue(orders.findViewById(R.id.refresh).isShown());

		order("[{\"service_id\":\"1\",\"number\":2},{\"service_id\":\"4\",\"number\":1}]");
		order("[{\"service_id\":\"2\",\"number\":1}]");
		click(orders, R.id.refresh);
		assertTrue(host.await(15000, () -> adapter(orders, R.id.list).getCount() == 2));
		assertEquals(View.GONE, failed.getVisibility());
		ListAdapter rows = adapter(orders, R.id.list);
		assertEquals(2, rows.getCount());
		assertEquals("湘味小厨(￥48)", row(rows, 0, R.id.name));
		assertEquals("[未处理]", row(rows, 1, R.id.status));
		assertEquals("小王,科技园北区3栋501", row(rows, 1, R.id.user_info));
		assertEquals("刚刚", row(rows, 1, R.id.save_time));

		// 刷新 pressed again while the answer is on its way: the rows come once
		orders.findViewById(R.id.refresh_list).performClick();
		Thread.sleep(1000); // the server has answered; the rows go in when the main thread runs
		orders.findViewById(R.id.refresh_list).performClick();
		host.settle(2000);
		assertEquals(2, adapter(orders, R.id.list).getCount());

		// the shop accepts 1001 while the list is open: the detail shows it, and so does the row after back
		server.command("accept 1001");
		((ListView) orders.findViewById(R.id.list)).performItemClick(null, 1, 1);
		host.idle();
		MyOrderInfoActivity detail = (MyOrderInfoActivity) host.top();
		assertTrue(host.await(15000, () -> adapter(detail, R.id.list) != null));
		assertEquals("[已接受]", text(detail, R.id.status));
		assertEquals("￥38", text(detail, R.id.money));
		assertEquals("小王,13800000003,科技园北区3栋501", text(detail, R.id.user));
		ListAdapter lines = adapter(detail, R.id.list);
		assertEquals("农家小炒肉饭(￥18/份 ×2)", row(lines, 0, R.id.info));
		assertEquals("米饭(￥2/碗 ×1)", row(lines, 1, R.id.info));
		host.back();
		assertEquals("[已接受]", row(adapter(orders, R.id.list), 1, R.id.status));

		server.command("refuse 1002");
		orders.findViewById(R.id.refresh_list).performClick();
		assertTrue(host.await(15000, () -> "[已拒绝]".equals(row(adapter(orders, R.id.list), 0, R.id.status))));

		((ListView) orders.findViewById(R.id.list)).performItemClick(null, 0, 0);
		host.idle();
		MyOrderInfoActivity refused = (MyOrderInfoActivity) host.top();
		assertTrue(host.await(15000, () -> adapter(refused, R.id.list) != null));
		assertEquals("[已拒绝]", text(refused, R.id.status));
		click(R.id.buy);
		ShopServiceActivity again = (ShopServiceActivity) host.top();
		assertEquals("8000001", again.getIntent().getStringExtra("shop_id"));
		assertTrue(host.await(15000, () -> adapter(again, R.id.list) != null));
		assertEquals(4, adapter(again, R.id.list).getCount());

		// a new-order notice loads the list again, the new order first
		order("[{\"service_id\":\"3\",\"number\":1}]");
		Intent notice = new Intent("android.intent.action.shop-client-order-notice");
		RuntimeEnvironment.getApplication().sendBroadcast(notice);
		assertTrue(host.await(15000, () -> adapter(orders, R.id.list).getCount() == 3));
		assertEquals("湘味小厨(￥12)", row(adapter(orders, R.id.list), 0, R.id.name));

		// 我的订单 opened on its own lets go of its receiver when it closes; the tab's stays
		Intent own = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("user_start", true);
		click(host.launch(MyOrderActivity.class, own), R.id.ret_btn);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(notice).size());
	}
}

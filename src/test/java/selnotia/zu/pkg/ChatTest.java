/*
 * Tests shop chat and message delivery against the stub server: the chat tab's shop list, the HTTP
 * chat with paging and sending, and notifications from both message services for shop messages and
 * order answers. It also covers the UDP chat with its own login dialog, and the services'
 * reconnection and shutdown. A test usually registers an account and opens the chat tab so the
 * services start. It then drives the server with commands such as reply, accept and refuse, and
 * waits for a chat row, a page or a notification. Checks also read the server's list, the local
 * message store and the app's broadcasts.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import selnotia.adapter.MsgViewInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpPostJson;
import selnotia.server.StubServer;
import selnotia.tcp.SelnotiaMsgService;
import selnotia.udp.SelnotiaUdpProtocol;
import selnotia.util.Md5Tool;
import selnotia.util.ResultMap;

public class ChatTest extends AppTest {
	/**
	 * PHONE is the phone of every account registered in these tests; SHOP is the shop whose
	 * messages and orders are checked.
	 */
	static final String PHONE = "13800000001", SHOP = "8000001"; // 湘味小厨, logo 101

	/** A new account: the login screen, once its device handshake is done, then its register button. */
	String register() {
		// With the login screen on top, AppTest.register takes the register-button path instead of
		// launching the form itself.
		host.launch(UserLoginActivity.class);
		awaitDevice();
		return register(PHONE, "小王", "abc123");
	}

	/** The chat tab as the app opens it once the user is known: it starts both message services (TCP: connected). */
	MsgShopActivity chatTab() {
		MsgShopActivity tab = host.launch(MsgShopActivity.class);
		host.idle();
		ListView list = (ListView) tab.findViewById(R.id.list);
		// Waits first for the shop list's adapter and then for the server to report this account's
		// TCP connection, so later replies have a connected phone to reach.
		assertTrue(host.await(15000, () -> list.getAdapter() != null));
		assertTrue(host.await(15000, () -> serverMsgs().contains("tcp phone " + tab.ibg_udid + " connected")));
		return tab;
	}

	/** Test data: an order placed with the user's session, as the menu screen sends it (shop_order). */
	String order(String uid) throws Exception {
		// Builds the order JSON by concatenation: one item of service 1, money 18.0, the test
		// phone and the given udid. The post carries the stored session id and returns the
		// server's order_id; the notifications show this total as ￥18.
		String info = "{\"phone\":\"" + PHONE + "\",\"user\":\"小王\",\"address\":\"幸福路1号\",\"money\":18.0,\"shop_id\":\""
				+ SHOP + "\",\"note\":\"\",\"udid\":\"" + uid + "\",\"list\":[{\"service_id\":\"1\",\"number\":1}]}";
		return HttpPostJson.getJson("http://localhost:18080/api/shop_order", "order_info", info,
				"s_id", db("session_id"), "s_udid", uid).getString("order_id");
	}

	/** The shown notification with this text, posted under tag (SelnotiaMsgService's) or none (MsgCenterService). */
	Notification notification(String tag, String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Scans the active notifications for an exact text match and a tag match, where a null tag
		// matches only untagged ones. Returns null when none match.
		for (StatusBarNotification s : nm.getActiveNotifications()) {
			CharSequence t = s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
			if ((tag == null ? s.getTag() == null : tag.equals(s.getTag())) && t != null && t.toString().equals(text))
				return s.getNotification();
		}
		return null;
	}

	Notification awaitNotification(String tag, String text) {
		// The wait's result is ignored; the assertNotNull that follows reports the expected text
		// if the notification never came.
		host.await(15000, () -> notification(tag, text) != null);
		Notification n = notification(tag, text);
		assertNotNull(text, n);
		return n;
	}

	static Intent opens(Notification n) {
		// Reads the intent saved in the notification's content PendingIntent, to check which
		// screen and extras it opens.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static List<String> rows(HttpImActivity chat) {
		// Collects each chat row's message text from the adapter items, and gives an empty list
		// while the adapter is not yet set.
		List<String> texts = new ArrayList<String>();
		ListView list = (ListView) chat.findViewById(R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts.add(((MsgViewInfo) list.getAdapter().getItem(i)).getMsg());
		return texts;
	}

	static String page(Activity a) {
		// Returns the HTML last loaded into the screen's WebView, for ImActivity and
		// UdpImActivity, which render the chat as a page rather than a list.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** The messages kept on the phone for the chat with SHOP, as "from:text". */
	List<String> local(String uid) {
		List<String> texts = new ArrayList<String>();
		SelnotiaDb db = new SelnotiaDb(RuntimeEnvironment.getApplication());
		// Reads up to 40 messages, from offset 0, for SHOP and this account.
		for (ResultMap m : db.getMsgList(SHOP, uid, 0, 40)) texts.add(m.getString("from") + ":" + m.getString("msg"));
		return texts;
	}

	String serverMsgs() {
		return server.command("list");
	}

	/** The chat broadcasts sent so far go to this app's own package only. */
	static void assertOwnBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only broadcasts with the chat action count. Each one must be limited to this
			// package, and at least one must have been sent.
			if (!"com.selnotia.user.shop_im_msg".equals(i.getAction())) continue;
			assertEquals(RuntimeEnvironment.getApplication().getPackageName(), i.getPackage());
			n++;
		}
		assertTrue(n > 0);
	}

	static long threads(String cls) {
		// Counts live threads whose runtime class has exactly this name, used to see a service's
		// polling thread end.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(cls) && t.isAlive()).count();
	}

	@Test
	public void chatTabListsShopsWithMessagesAndOpensTheChat() {
		LifeTabActivity tabs = host.launch(LifeTabActivity.class);
		// Tab 3 is the chat tab. While logged out, it shows the login status panel, whose button
		// opens the login screen.
		tabs.getTabHost().setCurrentTab(3);
		MsgShopActivity tab = (MsgShopActivity) tabs.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_status).getVisibility());
		click(tab, R.id.login_btn);
		assertTrue(host.top() instanceof UserLoginActivity);
		awaitDevice();
		// The login screen is on top, so registering goes through its register button, and the
		// tabs come back on top afterwards.
		String uid = register(PHONE, "小王", "abc123");
		assertEquals(tabs, host.top());
		// back in the tabs: the chat tab has seen the login and handed the account to the message services
		assertEquals(View.GONE, tab.findViewById(R.id.login_status).getVisibility());
		assertTrue(host.await(15000, () -> serverMsgs().contains("tcp phone " + uid + " connected")));
		ListView list = (ListView) tab.findViewById(R.id.list);
		// Two shops reply, so the refreshed list holds two rows. Row 1 is SHOP, with its message
		// in full-width brackets and an [hh:mm] time.
		server.command("reply " + SHOP + " " + uid + " 欢迎光临");
		server.command("reply 8000002 " + uid + " 今日特价");
		assertTrue(host.await(15000, () -> !tab.bLoading)); // the login's own load has ended, so the refresh loads again
		tab.findViewById(R.id.refresh_list).performClick();
		assertTrue(host.await(15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("湘味小厨", text(row, R.id.user_name));
		assertEquals("（欢迎光临）", text(row, R.id.msg));
		assertTrue(text(row, R.id.msg_time).matches("\\[\\d\\d:\\d\\d\\]"));
		// The shop logo loads asynchronously, so a fresh row view is built on each poll until its
		// image is a bitmap.
		assertTrue(host.await(15000, () -> ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.touxiang))
				.getDrawable() instanceof BitmapDrawable));

		// Tapping row 1 opens the HTTP chat for SHOP, which shows the earlier reply and then a new
		// one as it arrives.
		list.performItemClick(row, 1, 1);
		host.idle();
		HttpImActivity chat = (HttpImActivity) host.top();
		assertEquals(SHOP, chat.getIntent().getStringExtra("shop_id"));
		assertTrue(host.await(15000, () -> rows(chat).contains("欢迎光临")));
		server.command("reply " + SHOP + " " + uid + " 还在吗");
		assertTrue(host.await(15000, () -> rows(chat).contains("还在吗")));
		// Once the chat is closed, a new reply surfaces as a notification under the TCP service's
		// tag instead.
		host.back();
		server.command("reply " + SHOP + " " + uid + " 再见");
		awaitNotification(SelnotiaMsgService.tag, "来自商家的消息：再见");
	}

	@Test
	public void chatPagesSendsAndShowsRepliesOnce() {
		String uid = register();
		// 22 replies are queued before the chat opens, more than the first page of 20, so
		// scrolling to the top loads the 2 older ones in order.
		for (int i = 1; i <= 22; i++) server.command("reply " + SHOP + " " + uid + " 消息" + i);
		MsgShopActivity tab = chatTab();
		ListView shops = (ListView) tab.findViewById(R.id.list);
		shops.performItemClick(null, 0, 0);
		host.idle();
		HttpImActivity chat = (HttpImActivity) host.top();
		assertTrue(host.await(15000, () -> rows(chat).size() >= 20));
		((ListView) chat.findViewById(R.id.list)).setSelection(0); // scrolled to the top: the page before the first 20
		assertTrue(host.await(15000, () -> rows(chat).size() == 22));
		assertEquals("消息1", rows(chat).get(0));
		assertEquals("消息22", rows(chat).get(21));
		// the open chat hears what both message services broadcast
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.selnotia.user.shop_im_msg")));

		// An empty send is refused with a toast.
		chat.findViewById(R.id.sendMsg).performClick();
		assertEquals("发送内容不能为空！", toast());

		server.command("reply " + SHOP + " " + uid + " 在吗");
		assertTrue(host.await(15000, () -> rows(chat).contains("在吗")));
		type(chat, R.id.editMsg, "来两份");
		chat.findViewById(R.id.sendMsg).performClick();
		assertTrue(host.await(15000, () -> rows(chat).contains("来两份")));
		assertTrue(serverMsgs().contains("user udid " + uid + " shop " + SHOP + ": 来两份"));
		assertTrue(local(uid).contains("user:来两份"));
		server.command("reply " + SHOP + " " + uid + " 好的");
		assertTrue(host.await(15000, () -> rows(chat).contains("好的")));
		// After 2.5 s, nothing may be shown twice. The 22 queued messages, one reply, the sent
		// text and another reply give exactly 25 rows, with the sent text at index 23.
		host.settle(2500);
		List<String> rows = rows(chat);
		assertEquals(rows.toString(), 25, rows.size());
		assertEquals("来两份", rows.get(23));
		assertOwnBroadcasts();
	}

	@Test
	public void messageCentreNotifiesShopMessagesAndOrderAnswers() throws Exception {
		String uid = register();
		chatTab();
		server.command("reply " + SHOP + " " + uid + " 您的外卖已出发");
		// the shop's name is not cached on the phone yet, so the message centre names it by its id
		Notification msg = awaitNotification(null, "来自商家(ID:" + SHOP + ")的消息：您的外卖已出发");
		// The shop-message notification opens HttpImActivity for SHOP.
		assertEquals(HttpImActivity.class.getName(), opens(msg).getComponent().getClassName());
		assertEquals(SHOP, opens(msg).getStringExtra("shop_id"));

		// An order placed over HTTP and then accepted gives an untagged notification naming the
		// shop and the total. It opens MyOrderInfoActivity with that order's id.
		String id = order(uid);
		server.command("accept " + id);
		Notification accepted = awaitNotification(null, "小王：商家“湘味小厨”接受了您的￥18订单");
		assertEquals(MyOrderInfoActivity.class.getName(), opens(accepted).getComponent().getClassName());
		assertEquals(id, opens(accepted).getStringExtra("order_id"));
	}

	@Test
	public void tcpServiceDeliversMessagesAndOrderNoticesAndSendsFromImActivity() throws Exception {
		String uid = register();
		chatTab();
		String tag = SelnotiaMsgService.tag;
		// Two orders are placed; one is refused and the other accepted, and both are notified
		// under the TCP service's tag.
		String id = order(uid), id2 = order(uid);
		server.command("refuse " + id);
		Notification refused = awaitNotification(tag, "小王：商家“湘味小厨”拒绝了您的￥18订单");
		server.command("accept " + id2);
		Notification accepted = awaitNotification(tag, "小王：商家“湘味小厨”接受了您的￥18订单");
		// each notification opens its own order
		assertEquals(id, opens(refused).getStringExtra("order_id"));
		assertEquals(id2, opens(accepted).getStringExtra("order_id"));

		// The shop message is stored locally as from the shop. Its notification's intent launches
		// ImActivity, whose page shows the message.
		server.command("reply " + SHOP + " " + uid + " 新品上架");
		Notification msg = awaitNotification(tag, "来自商家的消息：新品上架");
		assertTrue(local(uid).contains("shop:新品上架"));
		ImActivity im = host.launch(ImActivity.class, opens(msg));
		assertTrue(page(im).contains("新品上架"));
		type(im, R.id.editMsg, "要两份");
		// Sending shows the text on the page, clears the input and reaches the server as a message
		// from this account to SHOP.
		click(im, R.id.sendMsg);
		assertTrue(page(im).contains("要两份"));
		assertEquals("", text(im, R.id.editMsg));
		assertTrue(host.await(15000, () -> serverMsgs().contains("user udid " + uid + " shop " + SHOP + ": 要两份")));
		// a shop's message reaches the open chat by the app's own broadcast, and what the user is typing stays
		type(im, R.id.editMsg, "再来");
		server.command("reply " + SHOP + " " + uid + " 马上到");
		assertTrue(host.await(15000, () -> page(im).contains("马上到")));
		assertEquals("再来", text(im, R.id.editMsg));
		assertOwnBroadcasts();
	}

	@Test
	public void udpChatLogsInSendsAndShowsReplies() {
		String uid = register();
		UserHomeActivity home = host.launch(UserHomeActivity.class);
		// Logging out first leaves the UDP chat with no saved login, so it must show its own
		// dialog.
		home.findViewById(R.id.logout).performClick();
		press(DialogInterface.BUTTON_POSITIVE);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UdpImActivity.class).putExtra("shop_id", SHOP);
		UdpImActivity udp = host.launch(UdpImActivity.class, intent);
		AlertDialog login = dialog();
		assertTrue(login.isShowing());
		assertEquals("", text(login, R.id.pwd)); // not filled from the phone's store
		((TextView) login.findViewById(R.id.phone)).setText("12345");
		// A five-digit phone is refused, and the dialog stays open.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("手机号码格式不正确！", toast());
		assertTrue(login.isShowing());
		((TextView) login.findViewById(R.id.phone)).setText(PHONE);
		((TextView) login.findViewById(R.id.pwd)).setText("abc123");
		login.findViewById(R.id.login_btn).performClick();
		// bLoginSuccess is awaited because the UDP login is answered off the UI thread. The toast,
		// the dismissed dialog and the stored password are checked afterwards.
		assertTrue(host.await(15000, () -> udp.bLoginSuccess));
		assertEquals("登录成功！", toast());
		assertFalse(login.isShowing());
		assertEquals(Md5Tool.md5_32bits("abc123"), db("user-pwd")); // kept as its md5, not as typed

		type(udp, R.id.editMsg, "有空房吗");
		udp.findViewById(R.id.sendMsg).performClick();
		assertTrue(host.await(15000, () -> page(udp).contains("有空房吗")));
		assertEquals("", text(udp, R.id.editMsg));
		assertTrue(host.await(15000, () -> serverMsgs().contains("user udid " + uid + " shop " + SHOP + ": 有空房吗")));
		type(udp, R.id.editMsg, "住两晚");
		// The reply command's output confirms the server sent the reply over UDP.
		assertTrue(server.command("reply " + SHOP + " " + uid + " 还有两间").contains("sent over UDP"));
		assertTrue(host.await(15000, () -> page(udp).contains("还有两间")));
		assertEquals("住两晚", text(udp, R.id.editMsg)); // the reply leaves the draft

		// leaving the chat ends its receiving thread; another shop, the login saved: no dialog
		udp.finish();
		// The receiving thread must end within 5 s of finish().
		assertTrue(host.await(5000, () -> !udp.recvThead.isAlive()));
		UdpImActivity other = host.launch(UdpImActivity.class, new Intent(intent).putExtra("shop_id", "8000002"));
		assertTrue(host.await(15000, () -> other.bLoginSuccess));
		assertFalse(dialog().isShowing());
		type(other, R.id.editMsg, "几点关门");
		other.findViewById(R.id.sendMsg).performClick();
		// Sending from the second chat reaches the server under the same account id and the new
		// shop.
		assertTrue(host.await(15000, () -> serverMsgs().contains("user udid " + uid + " shop 8000002: 几点关门")));
	}

	@Test
	public void servicesReconnectAfterTheServerClosesAndStopWhenDestroyed() {
		String uid = register();
		chatTab();
		// Restarting the stub server on the same ports drops the TCP connection. This wait allows
		// 20 s, longer than the others, for the service to connect again.
		server.stop();
		server = StubServer.start(18080, 18081, new File("stubs/server/data"));
		// the server closed the connection: the TCP service connects again and hears the shop
		assertTrue(host.await(20000, () -> serverMsgs().contains("tcp phone " + uid + " connected")));
		server.command("reply " + SHOP + " " + uid + " 又连上了");
		awaitNotification(SelnotiaMsgService.tag, "来自商家的消息：又连上了");

		String poll = "selnotia.global.MsgCenterService$ShopNoticeRecvThread";
		// The thread count is taken before the services are destroyed, since only a drop of
		// exactly one polling thread is asserted.
		long polls = threads(poll);
		destroyServices();
		// Clearing the list keeps stopServer from destroying these services a second time. The
		// server must then lose the TCP connection.
		host.services.clear();
		assertTrue(host.await(15000, () -> !serverMsgs().contains("tcp phone " + uid + " connected")));
		assertTrue(host.await(5000, () -> threads(poll) == polls - 1));
	}

	@Test
	public void tcpServiceTakesAPacketOfExactly1024Bytes() throws Exception {
		// No stub server runs in this test; the test itself listens on 18081 as the TCP peer.
		server.stop();
		server = null;
		// a shop's long message whose packet fills the service's 1024-byte reads exactly
		Random r = new Random(1);
		String msg = "";
		byte[] pkt = null;
		// Grows the message one random character at a time until the encoded packet is exactly
		// 1024 bytes. If a step overshoots 1024, the message restarts empty and keeps drawing from
		// Random seeded with 1, so the message is the same on every run.
		while (pkt == null || pkt.length != 1024) {
			msg = pkt != null && pkt.length > 1024 ? "" : msg + (char) ('一' + r.nextInt(5000));
			pkt = SelnotiaUdpProtocol.encodeJsonPkg(new org.json.JSONObject().put("kind", "shop_im").put("shop_id", SHOP)
					.put("msg", msg).toString());
		}
		try (ServerSocket ss = new ServerSocket()) {
			// Address reuse lets the port be bound right after the stub server released it, and
			// the 15 s timeout bounds accept.
			ss.setReuseAddress(true);
			ss.setSoTimeout(15000);
			ss.bind(new InetSocketAddress(18081));
			// Builds and starts SelnotiaMsgService directly with a phone_uid extra, and adds it to
			// host.services so stopServer destroys it.
			host.services.add(Robolectric.buildService(SelnotiaMsgService.class, new Intent().putExtra("phone_uid", "100001"))
					.create().startCommand(0, 1).get());
			try (Socket phone = ss.accept()) {
				OutputStream out = phone.getOutputStream();
				// The whole packet goes out in one write, and the notification must carry the full
				// message, so the 1024-byte read neither cut nor dropped it.
				out.write(pkt);
				out.flush();
				awaitNotification(SelnotiaMsgService.tag, "来自商家的消息：" + msg);
			}
		}
	}
}

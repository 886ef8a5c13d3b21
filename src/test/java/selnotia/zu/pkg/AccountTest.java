/*
 * Drives the account screens end to end against the stub server that AppTest starts: the device id
 * and session handshake, registration, login, the user centre, profile and password changes, and
 * recipient addresses. Each test launches activities through the shared host, types into fields
 * and clicks. It then checks the toast, the screen text, the phone's store as read by db(), and
 * the server's account list from its "list" command. Server answers arrive off the UI thread, so
 * checks either await a condition or go through answer(), which first checks that no toast
 * appeared while the click ran.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selnotia.global.SelnotiaApplication;
import selnotia.server.StubServer;
import selnotia.util.Md5Tool;

public class AccountTest extends AppTest {
	@Before
	public void start() {
		// the life-services tab shares the position before the user centre can be opened
		SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
		// JUnit runs AppTest's startHost before this subclass method, so the server and host
		// already exist when these longitude and latitude doubles are stored.
		app.put("gps_lng", 113.95);
		app.put("gps_lat", 22.54);
	}

	/** The server's answer to a click, a toast: the click returns at once (the UI thread does not wait for it). */
	String answer(Runnable click) {
		// The toast count before the click is the baseline, so a toast left over from an earlier
		// step cannot pass for this click's answer.
		int shown = ShadowToast.shownToastCount();
		click.run();
		// A toast that appeared during run() means the answer was handled on the UI thread inside
		// the click; the test fails with this message.
		assertEquals("answered while the click ran", shown, ShadowToast.shownToastCount());
		// Waits up to 15 s (AppTest.await) for at least one new toast, then returns the latest
		// toast's text; if several toasts arrive, only the last is returned.
		await(() -> ShadowToast.shownToastCount() > shown);
		return toast();
	}

	/**
	 * Fills phone and password on a login screen, clicks login and asserts the toast produced by
	 * the server's answer, such as the wrong-password failure or the success text.
	 */
	void login(UserLoginActivity l, String phone, String pwd, String answer) {
		type(l, R.id.phone, phone);
		type(l, R.id.pwd, pwd);
		assertEquals(answer, answer(() -> l.findViewById(R.id.login_btn).performClick()));
	}

	@Test
	public void deviceIdAndSessionAreKeptAndAnExpiredSessionIsRenewed() {
		// Launching the login screen starts the device handshake that stores ibg_udid, safe_md5
		// and session_id.
		host.launch(UserLoginActivity.class);
		awaitDevice();
		String udid = db("ibg_udid"), md5 = db("safe_md5"), sid = db("session_id");
		// The device id must be all digits, and safe_md5 must have 32 characters.
		assertTrue(udid.matches("\\d+"));
		assertEquals(32, md5.length());

		// A shop page opened while a session is already stored must reuse the stored id, md5 and
		// session rather than fetching new ones.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class).putExtra("shop_id", "8000001");
		ShopInfoActivity shop = host.launch(ShopInfoActivity.class, i);
		await(() -> text(shop, R.id.ShopName).equals("湘味小厨"));
		assertEquals(udid, db("ibg_udid"));
		assertEquals(md5, db("safe_md5"));
		assertEquals(sid, db("session_id"));

		// After the stub server expires the session, the refresh fails with the session-timeout
		// reason in ret_info. The app stores a new session_id and keeps the device id.
		server.command("expire");
		click(shop, R.id.refresh_list);
		await(() -> shop.findViewById(R.id.load_result).getVisibility() == View.VISIBLE);
		assertEquals("获取商家信息失败！原因：会话超时，请刷新或者重启应用", text(shop, R.id.ret_info));
		assertEquals(udid, db("ibg_udid"));
		assertNotEquals(sid, db("session_id"));
		// The retry uses the renewed session, and success shows as the loading view gone and
		// load_result hidden.
		click(shop, R.id.refresh);
		await(() -> shop.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, shop.findViewById(R.id.load_result).getVisibility());
	}

	@Test
	public void theDeviceIdIsAskedForAgainOnlyWhileItsScreenLives() {
		// With the server down, the first screen's device request fails, and finishing that screen
		// must cancel its pending retry.
		server.stop();
		UserLoginActivity closed = host.launch(UserLoginActivity.class);
		host.settle(500); // its first try has failed; it would try again 2 s later
		closed.finish();
		host.idle();
		// The second screen starts its own request cycle while the server is started again on the
		// same ports with fresh data.
		host.launch(UserLoginActivity.class);
		server = StubServer.start(18080, 18081, new File("stubs/server/data"));
		awaitDevice();
		// Waiting 2.5 s lets the closed screen's retry time pass, so the server's list must report
		// one device, from the live screen.
		host.settle(2500);
		assertTrue(server.command("list"), server.command("list").startsWith("devices 1,"));
	}

	@Test
	public void registerChecksTheFormAndLogsTheNewAccountIn() {
		UserRegistActivity r = host.launch(UserRegistActivity.class);
		// Registration waits only for the device id, not for a session.
		await(() -> db("ibg_udid") != null);
		String device = db("ibg_udid");
		// Three invalid forms in order: a 10-digit phone, a 17-character name, and mismatched
		// passwords. Each gives its own toast, and the screen stays open.
		fillRegist(r, "1380013800", "小王", "abc123", "abc123");
		assertEquals("手机号码格式错误！", toast());
		fillRegist(r, "13800138000", "一二三四五六七八九十一二三四五六七", "abc123", "abc123");
		assertEquals("名称格式错误！", toast());
		fillRegist(r, "13800138000", "小王", "abc123", "abc124");
		assertEquals("两次密码输入不一致！", toast());
		assertFalse(r.isFinishing());

		// A valid form succeeds. ibg_udid changes to the account id from the server, login_phone
		// holds that same id, and user-pwd holds Md5Tool.md5_32bits of the password, not the typed
		// text.
		fillRegist(r, "13800138000", "小王", "abc123", "abc123");
		assertEquals("注册成功！", toast());
		String udid = db("ibg_udid");
		assertNotEquals(device, udid);
		assertEquals(udid, db("login_phone"));
		assertEquals("小王", db("user-name"));
		assertEquals("13800138000", db("user-phone"));
		assertEquals(Md5Tool.md5_32bits("abc123"), db("user-pwd"));
		assertTrue(server.command("list").contains("account 13800138000 小王 udid " + udid));

		// Registering the same phone again fails on the server, and the store still holds the
		// first account's values.
		UserRegistActivity again = host.launch(UserRegistActivity.class);
		fillRegist(again, "13800138000", "老王", "xyz", "xyz");
		assertEquals("注册失败！原因：该手机号已注册", toast());
		assertFalse(again.isFinishing());
		assertEquals(udid, db("login_phone"));
		assertEquals("小王", db("user-name"));
	}

	@Test
	public void loginWithTheRightPasswordOnly() {
		// The second registration leaves its own account as the logged-in one, which is why
		// user-name is still the second name after the failed login below.
		register("13800138001", "老甲", "pw1");
		String first = db("ibg_udid");
		register("13800138002", "老乙", "pw2");

		UserLoginActivity l = host.launch(UserLoginActivity.class);
		// The first account's phone with the second's password fails, and the failure must not
		// overwrite the stored account.
		login(l, "13800138001", "pw2", "登录失败！原因：密码错误");
		assertFalse(l.isFinishing());
		assertEquals("老乙", db("user-name"));

		// The right password finishes the login screen and puts the first account's id back into
		// both ibg_udid and login_phone.
		login(l, "13800138001", "pw1", "登录成功！");
		assertTrue(l.isFinishing());
		assertEquals(Md5Tool.md5_32bits("pw1"), db("user-pwd"));
		assertEquals(first, db("ibg_udid"));
		assertEquals(first, db("login_phone"));
		assertEquals("老甲", db("user-name"));
		assertEquals("13800138001", db("user-phone"));
	}

	@Test
	public void userCentreShowsTheAccountAndRecipientAndLogsOut() {
		// Without an account, the user centre opens a dialog whose positive, neutral and negative
		// buttons are register, login and cancel.
		final UserHomeActivity home = host.launch(UserHomeActivity.class);
		AlertDialog ask = dialog();
		assertEquals("您未登录帐户", shadowOf(ask).getTitle());
		assertEquals("注册", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("登录", ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		assertEquals("取消", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		awaitDevice();
		String device = db("ibg_udid");

		// Registering from the dialog returns to the same home screen. The same dialog object is
		// still the latest, and home shows the new name and phone.
		press(DialogInterface.BUTTON_POSITIVE);
		fillRegist(host.top(), "13800138003", "小李", "pw3", "pw3");
		assertSame(home, host.top());
		assertSame(ask, dialog());
		assertEquals("小李", text(home, R.id.name));
		assertEquals("13800138003", text(home, R.id.phone));

		// After the address form is saved, home is on top again, and its recipient fields show the
		// account's name and phone with the typed address.
		click(home, R.id.manage_recv_list);
		click(host.top(), R.id.add_new_address);
		Activity form = host.top();
		type(form, R.id.address, "科技园南区创业路1号");
		click(form, R.id.mod);
		await(() -> host.top() == home);
		assertEquals("小李", text(home, R.id.user_name));
		assertEquals("13800138003", text(home, R.id.user_phone));
		assertEquals("科技园南区创业路1号", text(home, R.id.user_address));

		String account = db("ibg_udid");
		// Confirming logout finishes home and clears the login and recipient keys. A fresh
		// handshake then stores an id that differs from both the account id and the earlier device
		// id.
		click(home, R.id.logout);
		assertEquals("确定退出登录", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertNull(db("login_phone"));
		assertNull(db("user-name"));
		assertNull(db("p-user-name"));
		awaitDevice();
		assertNotEquals(account, db("ibg_udid"));
		assertNotEquals(device, db("ibg_udid"));

		// A new user centre shows an empty name and the not-logged-in dialog again, and cancel
		// finishes it.
		UserHomeActivity again = host.launch(UserHomeActivity.class);
		assertEquals("", text(again, R.id.name));
		assertEquals("您未登录帐户", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}

	@Test
	public void profileAndPasswordAreChangedOnTheServerAndLocally() {
		register("13800138005", "老张", "old5");
		UserHomeActivity home = host.launch(UserHomeActivity.class);
		// The modify-info button opens a screen prefilled from the stored account.
		click(home, R.id.mod_user_info);
		Activity info = host.top();
		assertEquals("老张", text(info, R.id.name));
		assertEquals("13800138005", text(info, R.id.phone));
		type(info, R.id.name, "张三");
		type(info, R.id.phone, "13900139005");
		// On success, home is on top again, and its fields, the store and the server's account
		// under the same id all show the new name and phone.
		assertEquals("个人资料修改成功！", answer(() -> info.findViewById(R.id.mod_info_btn).performClick()));
		assertSame(home, host.top());
		assertEquals("张三", text(home, R.id.name));
		assertEquals("13900139005", text(home, R.id.phone));
		assertEquals("张三", db("user-name"));
		assertTrue(server.command("list").contains("account 13900139005 张三 udid " + db("ibg_udid")));

		// The same button is clicked again, and this time the password fields are used; a wrong
		// old password keeps the screen open.
		click(home, R.id.mod_user_info);
		Activity pwd = host.top();
		type(pwd, R.id.old_pwd, "bad5");
		type(pwd, R.id.new_pwd1, "new5");
		type(pwd, R.id.new_pwd2, "new5");
		assertEquals("修改密码失败！原因：原密码错误", answer(() -> pwd.findViewById(R.id.mod_pwd_btn).performClick()));
		assertFalse(pwd.isFinishing());
		type(pwd, R.id.old_pwd, "old5");
		assertEquals("修改密码成功！", answer(() -> pwd.findViewById(R.id.mod_pwd_btn).performClick()));
		assertEquals(Md5Tool.md5_32bits("new5"), db("user-pwd"));

		// Logging in with the new phone and new password shows that both changes reached the
		// server.
		login(host.launch(UserLoginActivity.class), "13900139005", "new5", "登录成功！");
	}

	UserAddrListActivity openList(int rows) {
		// Waits for the loading view to hide before counting rows, so callers receive a loaded
		// list of the expected size.
		UserAddrListActivity list = host.launch(UserAddrListActivity.class);
		await(() -> list.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(rows, list.getListView().getCount());
		return list;
	}

	View row(UserAddrListActivity list, int i) {
		ListView lv = list.getListView();
		// Builds a fresh row view from the adapter rather than reading an on-screen child, so rows
		// can be read whether or not the list has laid them out.
		return lv.getAdapter().getView(i, null, lv);
	}

	void addAddress(UserAddrListActivity list, String name, String phone, String address) {
		click(list, R.id.add_new_address);
		Activity form = host.top();
		type(form, R.id.chenghu, name);
		type(form, R.id.phone, phone);
		type(form, R.id.address, address);
		click(form, R.id.mod);
		// Saving finishes both the form and the list, so the helper waits until the host's
		// activity stack is empty.
		await(() -> host.stack.isEmpty());
	}

	@Test
	public void recipientAddressesAreAddedChosenAndDeleted() {
		register("13800138006", "小陈", "pw6");
		UserAddrListActivity list = openList(0);
		// The new form is prefilled with the account's name and phone. Three invalid values
		// follow: a one-character name, a four-digit phone and a two-character address.
		click(list, R.id.add_new_address);
		Activity form = host.top();
		assertEquals("小陈", text(form, R.id.chenghu));
		assertEquals("13800138006", text(form, R.id.phone));
		type(form, R.id.chenghu, "陈");
		click(form, R.id.mod);
		assertEquals("错误的称呼", toast());
		type(form, R.id.chenghu, "陈先生");
		type(form, R.id.phone, "1380");
		click(form, R.id.mod);
		assertEquals("错误的电话号码", toast());
		type(form, R.id.phone, "13800138006");
		type(form, R.id.address, "科技");
		click(form, R.id.mod);
		assertEquals("错误的地址信息", toast());

		// A9: a failed save stays on the form with its reason; the retry saves it
		type(form, R.id.address, "科技园南区1栋");
		// With the session expired, the save fails. p-user-name stays null until the retry, and
		// the retry's success empties the stack.
		server.command("expire");
		click(form, R.id.mod);
		await(() -> form.findViewById(R.id.load_result).getVisibility() == View.VISIBLE);
		assertEquals("保存收货人地址信息失败！原因：会话超时，请刷新或者重启应用", text(form, R.id.ret_info));
		assertSame(form, host.top());
		assertNull(db("p-user-name"));
		click(form, R.id.refresh);
		await(() -> host.stack.isEmpty());
		assertEquals("新增收货人地址成功", toast());
		assertEquals("陈先生", db("p-user-name"));
		// The first address's id is kept to check later that choosing it restores the same record.
		String firstId = db("p-user-addrid");

		// Adding a second address makes it the chosen one: p-user-name changes, and row 1's radio
		// button is checked.
		addAddress(openList(1), "李女士", "13900139006", "海湾路88号");
		assertEquals("李女士", db("p-user-name"));
		list = openList(2);
		assertEquals("称呼:陈先生", text(row(list, 0), R.id.name));
		assertFalse(((RadioButton) row(list, 0).findViewById(R.id.select_btn)).isChecked());
		assertTrue(((RadioButton) row(list, 1).findViewById(R.id.select_btn)).isChecked());
		// Choosing row 0 copies its name, phone, address and id into the p-user keys.
		click(row(list, 0), R.id.select_btn);
		assertEquals("你已经选择了收货人地址信息", toast());
		assertEquals("陈先生", db("p-user-name"));
		assertEquals("13800138006", db("p-user-phone"));
		assertEquals("科技园南区1栋", db("p-user-address"));
		assertEquals(firstId, db("p-user-addrid"));

		list = openList(2);
		assertTrue(((RadioButton) row(list, 0).findViewById(R.id.select_btn)).isChecked());
		// Deleting row 1 asks first, and the dialog message holds that contact's name, phone and
		// address.
		row(list, 1).findViewById(R.id.del).performClick();
		assertEquals("联系人信息：李女士,13900139006,海湾路88号", shadowOf(dialog()).getMessage());
		AlertDialog ask = dialog();
		assertEquals("删除收货人地址信息成功", answer(() -> {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// At most 20 main-looper tasks run, stopping once the dialog is gone; the server's
			// answer must still come after this block returns.
			for (int i = 0; i < 20 && ask.isShowing(); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask(); // up to the button's listener and the dismissal
			}
		}));
		// The open list drops the row at once, and a newly loaded list confirms the server kept
		// only the first address.
		assertEquals(1, list.getListView().getCount());
		list.finish();
		host.idle();
		assertEquals("称呼:陈先生", text(row(openList(1), 0), R.id.name));
	}

	void logout() {
		// Logs out from a new user centre and waits for the fresh handshake, so the next screen
		// starts with no account.
		UserHomeActivity home = host.launch(UserHomeActivity.class);
		click(home, R.id.logout);
		press(DialogInterface.BUTTON_POSITIVE);
		awaitDevice();
	}

	@Test
	public void aLoginFromTheirPromptFillsTheAddressListAndTheProfile() {
		register("13800138007", "小吴", "pw7");
		addAddress(openList(0), "吴先生", "13800138007", "园区路7号");
		logout();
		// While logged out, the address list shows the login prompt. After login through its
		// neutral button, the list is on top again and loads the account's one address.
		UserAddrListActivity list = host.launch(UserAddrListActivity.class);
		press(DialogInterface.BUTTON_NEUTRAL);
		login((UserLoginActivity) host.top(), "13800138007", "pw7", "登录成功！");
		await(() -> host.top() == list && list.getListView().getCount() == 1);
		assertEquals("称呼:吴先生", text(row(list, 0), R.id.name));

		list.finish();
		logout();
		// The same flow from the profile screen: after login it fills name and phone and can save
		// a change to the server.
		UserInfoActivity info = host.launch(UserInfoActivity.class);
		press(DialogInterface.BUTTON_NEUTRAL);
		login((UserLoginActivity) host.top(), "13800138007", "pw7", "登录成功！");
		assertSame(info, host.top());
		assertEquals("小吴", text(info, R.id.name));
		assertEquals("13800138007", text(info, R.id.phone));
		type(info, R.id.name, "吴先生");
		assertEquals("个人资料修改成功！", answer(() -> info.findViewById(R.id.mod_info_btn).performClick()));
		assertTrue(server.command("list").contains("account 13800138007 吴先生"));
	}

	@Test
	public void aListScreenReadsCachedImagesWithoutKeepingTheirFilesOpen() {
		UserAddrListActivity list = host.launch(UserAddrListActivity.class);
		// The first call downloads and caches the image. The 40 later reads must grow the count of
		// open descriptors under /proc/self/fd by fewer than 10, so each read closes its file.
		list.getBitmapFromImgid("101"); // downloaded, then kept on the sd card
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			list.getBitmapFromImgid("101");
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}
}

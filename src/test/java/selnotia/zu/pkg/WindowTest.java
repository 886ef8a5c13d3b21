/*
 * Robolectric tests of the app's outer window: the start-up path into the tabs, the four tabs and
 * their icons, the options menu, the more-info grid and the update prompt. started() takes the
 * next activity intent Robolectric recorded, and assertSms checks a share intent against a string
 * resource. The update test writes to the server and reads the stored next_update_time through the
 * inherited db().
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


public class WindowTest extends AppTest {
	/**
	 * Each call removes the intent it returns, so successive calls see successive launches.
	 */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void assertSms(Intent sms, int body) {
		// "smsto:" with no number leaves the recipient open; only the body text is compared.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(RuntimeEnvironment.getApplication().getString(body), sms.getStringExtra("sms_body"));
	}

	static int icon(TabWidget tabs, int i) {
		ImageView iv = (ImageView) tabs.getChildTabViewAt(i).findViewById(android.R.id.icon);
		// Gives the resource id of tab i's icon, so selected and unselected icons are told apart
		// by resource.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void splashShowsThreeSecondsThenTheTabsAndBackLeaves() {
		// tabs() must leave exactly one activity on the stack, so a single back empties it.
		tabs();
		assertEquals(1, host.stack.size());
		host.back();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void tabsShowTheirActivitiesAndSwapIcons() {
		SelnotiaActivity notes = host.launch(SelnotiaActivity.class);
		click(notes, R.id.living_btn);
		LifeTabActivity tabs = (LifeTabActivity) host.top();
		// While connected, opening the tabs shows no dialog.
		assertNull(dialog());
		TabWidget widget = tabs.getTabWidget();
		String[] titles = { "生活服务", "常用商家", "我的订单", "对话商家" };
		Class<?>[] classes = { ZuActivity.class, UserShopActivity.class, MyOrderActivity.class, MsgShopActivity.class };
		int[] on = { R.drawable.life_g, R.drawable.myshop_g, R.drawable.order_g3, R.drawable.msg_man_g };
		int[] off = { R.drawable.life_g_un, R.drawable.myshop_g_un, R.drawable.order_g3_un, R.drawable.msg_man_g_un };
		assertEquals(4, widget.getTabCount());
		for (int t = 0; t < 4; t++) {
			widget.getChildTabViewAt(t).performClick();
			host.idle();
			Activity current = tabs.getLocalActivityManager().getCurrentActivity();
			assertEquals(classes[t], current.getClass());
			View content = current.getWindow().getDecorView();
			assertSame(tabs.getTabHost().getTabContentView(), content.getParent());
			assertTrue(content.isShown());
			for (int i = 0; i < 4; i++) {
				assertEquals(titles[i], ((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
				assertEquals(titles[i] + " on tab " + t, i == t ? on[i] : off[i], icon(widget, i));
			}
		}

		ConnectivityManager cm = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected, so the next launch of the tabs must show the
		// not-connected dialog.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		host.launch(LifeTabActivity.class);
		assertEquals("网络未连接", shadowOf(dialog()).getTitle());
		assertEquals(tabs.getString(R.string.net_not_connected_tips), shadowOf(dialog()).getMessage());
	}

	@Test
	public void optionsMenuSharesClearsCacheAndOpensItsScreens() {
		LifeTabActivity tabs = host.launch(LifeTabActivity.class);
		shadowOf((Activity) tabs).clickMenuItem(R.id.opt_share_friend);
		assertSms(started(), R.string.share_friend_info);
		shadowOf((Activity) tabs).clickMenuItem(R.id.opt_share_shop);
		assertSms(started(), R.string.share_shop_info);

		File img = new File(Environment.getExternalStorageDirectory(), "selnotia/img");
		File wh32 = new File(Environment.getExternalStorageDirectory(), "selnotia/img_wh32");
		new File(img, "sub").mkdirs();
		wh32.mkdirs();
		shadowOf((Activity) tabs).clickMenuItem(R.id.opt_clear);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("清除缓存成功！", toast());
		assertFalse(img.exists() || wh32.exists());

		int[] items = { R.id.opt_im_shop, R.id.opt_user_home, R.id.opt_more_info };
		Class<?>[] screens = { ImShopActivity.class, UserHomeActivity.class, MoreInfoActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf((Activity) tabs).clickMenuItem(items[i]);
			host.idle();
			assertEquals(screens[i], host.top().getClass());
			host.top().finish();
			host.idle();
			assertSame(tabs, host.top());
		}
	}

	@Test
	public void moreInfoGridOpensItsFourTargets() {
		LifeTabActivity tabs = host.launch(LifeTabActivity.class);
		shadowOf((Activity) tabs).clickMenuItem(R.id.opt_more_info);
		host.idle();
		MoreInfoActivity more = (MoreInfoActivity) host.top();
		GridView grid = (GridView) more.findViewById(R.id.more_gridview);
		String[] titles = { "推荐给朋友", "推荐给商家", "用户中心", "线上反馈" };
		for (int i = 0; i < 4; i++) {
			assertTrue(titles[i], shown(grid, titles[i]));
		}
		grid.performItemClick(null, 0, 0);
		assertSms(started(), R.string.share_friend_info);
		grid.performItemClick(null, 1, 1);
		assertSms(started(), R.string.share_shop_info);
		grid.performItemClick(null, 2, 2);
		host.idle();
		assertEquals(UserHomeActivity.class, host.top().getClass());
		host.top().finish();
		host.idle();
		grid.performItemClick(null, 3, 3);
		host.idle();
		assertEquals(HttpImActivity.class, host.top().getClass());
		assertEquals("8000037", host.top().getIntent().getStringExtra("shop_id"));
	}

	@Test
	public void updatePromptShowsTheReadmeAndPostponesADay() {
		server.command("version 9.9 http://localhost/x.apk 新版说明");
		tabs();
		assertTrue(host.await(15000, () -> dialog() != null));
		AlertDialog update = dialog();
		assertEquals("请升级应用", shadowOf(update).getTitle());
		assertEquals("新版说明", text(update, R.id.update_info));
		assertEquals("http://localhost/x.apk", text(update, R.id.update_url_text));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work queued by the click run before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/x.apk", view.getDataString());
		assertNull(view.getComponent());

		// Clears Robolectric's record of shown dialogs, so the wait can only pass on a newly shown
		// prompt.
		ShadowAlertDialog.reset();
		host.launch(LifeTabActivity.class);
		assertTrue(host.await(15000, () -> dialog() != null));
		long before = System.currentTimeMillis();
		press(DialogInterface.BUTTON_NEGATIVE);
		long next = Long.parseLong(db("next_update_time"));
		assertTrue(next >= before + 24L * 3600 * 1000 && next <= System.currentTimeMillis() + 24L * 3600 * 1000);

		ShadowAlertDialog.reset();
		host.launch(LifeTabActivity.class);
		host.settle(2000);
		assertNull(dialog());
	}
}

package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import selnotia.dbop.SelnotiaDb;
import selnotia.host.Host;
import selnotia.server.StubServer;

/** What the app's tests share: the host, the backend replacement (for the classes that talk to it) and a user's steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private final boolean serves;
	StubServer server;
	Host host;

	/** A test class whose app talks to the server. */
	protected AppTest() {
		this(true);
	}

	protected AppTest(boolean serves) {
		this.serves = serves;
	}

	@Before
	public void startHost() {
		if (serves) server = StubServer.start(18080, 18081, new File("stubs/server/data"));
		host = new Host();
	}

	@After
	public void stopServer() {
		destroyServices();
		if (server != null) server.stop();
	}

	/** The app's services end with the test, as with the app's process (their threads and sockets stop). */
	void destroyServices() {
		for (Service s : host.services) s.onDestroy();
	}

	static String db(String key) {
		return new SelnotiaDb(RuntimeEnvironment.getApplication()).queryOnlyValue(key);
	}

	/** The device id and session a SelnotiaBaseActivity fetches on its first start. */
	void awaitDevice() {
		await(() -> db("ibg_udid") != null && db("session_id") != null);
	}

	void await(java.util.function.BooleanSupplier condition) {
		assertTrue(host.await(15000, condition));
	}

	/** The launcher's splash: it shows while the device gets its id and session. */
	PreLoadingActivity splash() {
		PreLoadingActivity splash = host.launch(PreLoadingActivity.class);
		awaitDevice();
		assertTrue(shown(splash.getWindow().getDecorView(), "正在加载…"));
		return splash;
	}

	/** The launcher: after the splash's 3 s the main tabs follow; tab 0 is ZuActivity. */
	LifeTabActivity tabs() {
		PreLoadingActivity splash = splash();
		later(2900);
		assertSame(splash, host.top());
		later(100);
		assertTrue(splash.isFinishing());
		return (LifeTabActivity) host.top();
	}

	/** Lets the main looper's clock move on, as it would on a device. */
	void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.idle();
	}

	/** The device's GPS reports a fix, as the map stand-in's location device hears it. */
	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		host.idle();
	}

	void fillRegist(Activity r, String phone, String name, String pwd1, String pwd2) {
		type(r, R.id.phone, phone);
		type(r, R.id.name, name);
		type(r, R.id.pwd1, pwd1);
		type(r, R.id.pwd2, pwd2);
		click(r, R.id.regist_btn);
	}

	/**
	 * Registers (and so logs in) a new account through UserRegistActivity: from the login screen's register button
	 * when the login screen is on top, else on its own once the device has its id (registering needs no session).
	 * Gives the account's id.
	 */
	String register(String phone, String name, String pwd) {
		if (host.top() instanceof UserLoginActivity) {
			click(R.id.regist_btn);
		} else {
			host.launch(UserRegistActivity.class);
			await(() -> db("ibg_udid") != null);
		}
		UserRegistActivity r = (UserRegistActivity) host.top();
		fillRegist(r, phone, name, pwd, pwd);
		assertEquals("注册成功！", toast());
		String uid = db("ibg_udid");
		assertEquals(uid, db("login_phone"));
		return uid;
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
		host.idle();
	}

	void click(View parent, int id) {
		parent.findViewById(id).performClick();
		host.idle();
	}

	void click(int id) {
		click(host.top(), id);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(Dialog d, int id) {
		return text(d.findViewById(id));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static boolean shown(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty() && found.get(0).isShown();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int which) {
		dialog().getButton(which).performClick();
		host.idle();
	}
}

package selnotia;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import selnotia.host.Host;
import selnotia.server.StubServer;

/**
 * The start command (see README): runs the app in Robolectric, its host. It starts the backend replacement,
 * launches a launcher activity (-Dstart=SelnotiaActivity or PreLoadingActivity), or UdpImActivity with a shop
 * (-Dstart=UdpImActivity -Dshop_id=ID), does the host's part for what the app starts, then leaves
 * target/screen.png and prints the visible texts of the screen on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("start", "SelnotiaActivity");
		StubServer server = StubServer.start(18080, 18081, new File("stubs/server/data"));
		try {
			Host host = new Host();
			Class<? extends Activity> cls = Class.forName("selnotia.zu.pkg." + name).asSubclass(Activity.class);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
			if (System.getProperty("shop_id") != null) {
				intent.putExtra("shop_id", System.getProperty("shop_id")); // the shop UdpImActivity talks to
			}
			host.launch(cls, intent);
			// The main looper's clock moves with the wall clock, so delayed posts (the splash's 3 s) come due.
			for (long ms = Long.getLong("seconds", 5) * 1000; ms > 0; ms -= 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				host.settle(100);
			}
			View screen = host.top().getWindow().getDecorView();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				screen = dialog.getWindow().getDecorView();
			}
			Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== " + host.top().getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
			printTexts(screen);
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}

package selnotia.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of what Android does for the app under Robolectric: the activities and services the app
 * starts are built and run, results go back to the activity that asked for them, finished activities leave.
 */
public class Host {
	public final List<Activity> stack = new ArrayList<Activity>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<Intent> requests = new ArrayList<Intent>();
	public final List<Service> services = new ArrayList<Service>();

	/** As on a device, <data>/data/<package>/databases is the app's database folder (BackupTool's path). */
	public Host() {
		try {
			File databases = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile();
			databases.mkdirs();
			Path link = Environment.getDataDirectory().toPath().resolve("data/selnotia.shuiji.namespace/databases");
			Files.createDirectories(link.getParent());
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, databases.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		push(controller, -1, intent);
		return controller.get();
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private void push(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
		if (!controllers.isEmpty()) {
			controllers.get(controllers.size() - 1).pause();
		}
		controller.setup();
		controllers.add(controller);
		stack.add(controller.get());
		requestCodes.add(requestCode);
		requests.add(intent);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Runs posted work and does the host's part until nothing more happens. */
	public void idle() {
		boolean busy = true;
		for (int round = 0; busy && round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startNext() | finishDone();
		}
	}

	/** Lets worker threads (HTTP, timers) run for up to ms, then idles. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle();
	}

	/** Waits up to ms until the condition holds, idling meanwhile. */
	public boolean await(long ms, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
			idle();
		}
		return true;
	}

	private boolean startNext() {
		Application app = RuntimeEnvironment.getApplication();
		boolean started = false;
		Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<Intent.FilterComparison, Integer>();
		ShadowActivity.IntentForResult forResult;
		// the requests of every activity, a tab's activity too (Robolectric keeps them in one list)
		while (top() != null && (forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			requestCodes.put(new Intent.FilterComparison(forResult.intent), forResult.requestCode);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Integer requestCode = requestCodes.remove(new Intent.FilterComparison(intent));
			startActivity(intent, requestCode == null ? -1 : requestCode);
			started = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			started = true;
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			return; // an outside app (dialer, SMS, browser, settings): nothing of ours to run
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			push(Robolectric.buildActivity(cls, intent), requestCode, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			for (Service s : services) {
				if (s.getClass() == cls) {
					s.onStartCommand(intent, 0, 1);
					return;
				}
			}
			services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean finishDone() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i);
			if (!a.isFinishing() && tab(a) != null && tab(a).isFinishing()) {
				a.finish(); // on Android a tab's activity that finishes finishes its group
			}
			if (!a.isFinishing()) {
				continue;
			}
			any = true;
			stack.remove(i);
			controllers.remove(i).pause().stop().destroy();
			int requestCode = requestCodes.remove(i);
			Intent request = requests.remove(i);
			if (requestCode >= 0 && i > 0) {
				ShadowActivity child = shadowOf(a);
				Activity caller = stack.get(i - 1);
				if (tab(caller) != null) {
					caller = tab(caller); // a tab's activity asked: Android routes the result to it
				}
				shadowOf(caller).receiveResult(request, child.getResultCode(), child.getResultIntent());
			}
			if (i == stack.size() && i > 0) {
				controllers.get(i - 1).resume();
			}
		}
		return any;
	}

	/** The tab activity shown in a (tab) activity group, else null. */
	private static Activity tab(Activity a) {
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : null;
	}

	/** Presses back on the top activity. */
	public void back() {
		top().onBackPressed();
		idle();
	}
}

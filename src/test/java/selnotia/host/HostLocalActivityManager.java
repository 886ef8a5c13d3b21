package selnotia.host;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: builds a tab's activity as Android's LocalActivityManager would and hands back its window;
 * the tab shown is resumed and paused with its group, and a tab switch pauses the old one and resumes the new one.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> current;
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = controllers.get(id);
		if (controller == null || !controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
			// Not made visible in a window of its own: the TabHost puts its decor view in the tab content.
			controller = Robolectric.buildActivity(classOf(intent), intent).create().start().postCreate(null);
			controllers.put(id, controller);
		}
		if (resumed && controller != current) {
			if (current != null) {
				current.pause();
			}
			controller.resume();
		}
		current = controller;
		return controller.get().getWindow();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null) {
			current.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		resumed = false;
		if (current != null) {
			current.pause();
		}
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = controllers.get(id);
		return controller == null ? null : controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

package selnotia.host;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The host's part: Android keeps a copy of each posted notification (it is parcelled to the system), so the app may reuse its object. */
@Implements(NotificationManager.class)
public class HostNotificationManager extends ShadowNotificationManager {
	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		super.notify(tag, id, notification.clone());
	}
}

package selnotia.host;

import android.app.Activity;
import android.app.TabActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/** The host's part: lets the real TabActivity code run instead of Robolectric's empty tab shadow. */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivityGroup {
	@RealObject
	private TabActivity real;

	/** As Android's ActivityGroup: the tab activity its LocalActivityManager shows. */
	@Implementation
	@Override
	protected Activity getCurrentActivity() {
		return real.getLocalActivityManager().getCurrentActivity();
	}
}

package selnotia.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** The host's part: lets the real TabActivity code run instead of Robolectric's empty tab shadow. */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivityGroup {
}

package selnotia.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The host's part: lets the real TabHost code run. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}

package it.valrevan.stubs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for Robolectric's own shadows of android.widget.TabHost and its TabSpec, which build no tab widget and
 * hide no tab: empty shadows, so that Android's TabHost code runs as on a device (the tab strip, and only the current
 * tab's content shown).
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}

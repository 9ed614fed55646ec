package com.brivetor.android.callhistoryplus;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows named in robolectric.properties. Robolectric's own ones for the tab classes are fakes
 * that never start a tab's activity; these implement nothing, so the real classes run.
 */
final class HostShadows {
    private HostShadows() { }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentActivity { }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup { }

    /** getParent answers the real parent, the one LocalActivityManager gives a tab's activity. */
    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** The real method reads a system context that is null under Robolectric. */
    @Implements(SdkSandboxActivityAuthority.class)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}

package com.gardenor.aw1.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone runs a TabActivity: Robolectric's own shadows of TabHost, TabSpec,
 * TabActivity and ActivityGroup fake the tabs, so these let the real framework code run, and
 * LocalActivityManager builds, resumes and pauses each tab's activity with Robolectric's ActivityController,
 * with the host as a phone does.
 * robolectric.properties names them for every test and the start example.
 */
public final class TabHostShadows {
	private TabHostShadows() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivityManager {
		@RealObject LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
		private ActivityController<? extends Activity> current;
		private boolean resumed;

		/**
		 * As in single mode: a new tab is built (and resumed only while the host is), and while the host
		 * is resumed the tab being left is paused and the one returned to resumed.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> next = tabs.get(id);
			if (resumed && current != null && current != next) {
				current.pause();
			}
			if (next == null) {
				next = Robolectric.buildActivity(activityClass(intent), intent);
				shadowOf(next.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				next.create().start().postCreate(null);
				tabs.put(id, next);
			}
			if (resumed && next != current) {
				next.resume();
			}
			current = next;
			return current.get().getWindow();
		}

		/** The host resumed: so is its current tab. */
		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) {
				current.resume();
			}
		}

		/** The host paused: so is its current tab. */
		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null) {
				current.pause();
			}
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}
	}
}

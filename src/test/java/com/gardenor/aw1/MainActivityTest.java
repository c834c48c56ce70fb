package com.gardenor.aw1;

import android.app.Activity;
import android.content.Intent;

import com.gardenor.aw1.service.TopScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsFourTabsOnDownloadsOverSplashAndStartsKeepAlive() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(4, main.getTabWidget().getTabCount());
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DownloadPlayer);
		ShadowActivity host = shadowOf((Activity) main);
		Intent splash = host.getNextStartedActivity();
		assertEquals(InitialAct.class.getName(), splash.getComponent().getClassName());
		Intent service = host.getNextStartedService();
		assertEquals(TopScreenService.class.getName(), service.getComponent().getClassName());
		assertTrue(new File(Utils.storageDir, "Recordings/Thumbnail").isDirectory());
	}
}

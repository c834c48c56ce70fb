package com.gardenor.aw1;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.service.TopScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PlayerScreen {

	@Test
	public void startOffCameraWifiThenJoinedListsRecordingsAndADownloadShowsInDownloads() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(4, main.getTabWidget().getTabCount());
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DownloadPlayer);
		ShadowActivity host = shadowOf((Activity) main);
		Intent splash = host.getNextStartedActivity();
		assertEquals(InitialAct.class.getName(), splash.getComponent().getClassName());
		Intent service = host.getNextStartedService();
		assertEquals(TopScreenService.class.getName(), service.getComponent().getClassName());
		assertTrue(new File(Utils.storageDir, "Recordings/Thumbnail").isDirectory());
		DownloadPlayerTest.pickInFirstRunChooser(1);	// AW2

		main.getTabWidget().getChildAt(0).performClick();
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, host.getNextStartedActivity().getAction());
		CameraStandIn.writeSamples(new File(tmp.getRoot(), "front/Recordings"), "AW2", "F", T0);
		camera = Cameras.start("AW2", tmp.getRoot());
		main.getTabWidget().getChildAt(0).performClick();
		player = (Player) main.getLocalActivityManager().getCurrentActivity();
		assertShows(name(T0, 3, "F"), name(T0, 2, "F"), name(T0, 1, "F"), name(T0, 0, "F"));

		String mp4 = name(T0, 3, "F");
		decodable(local(mp4));
		player.onContextItemSelected(item(R.id.menu_download, 0));
		waitFor(() -> new File(Utils.storageDir + "/Recordings/Thumbnail/" + mp4 + ".png").exists() && !Player.downloading);
		main.getTabWidget().getChildAt(1).performClick();
		DownloadPlayer downloads = (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(mp4, downloads.filteredRecordings.get(0).fileName);
	}
}

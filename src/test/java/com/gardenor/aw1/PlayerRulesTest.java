package com.gardenor.aw1;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.gardenor.aw1.host.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the camera file list rests on: name filter by model and channel, sorting, search index, free space, a camera that stops answering. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerScreen {

	@Test
	public void listKeepsOnlyNamesOfTheModelAndChosenChannel() throws Exception {
		File front = new File(tmp.getRoot(), "front/Recordings");
		front.mkdirs();
		// The stray files are a rear-channel name, a name with no channel suffix and a wrong
		// extension; none of them may appear for AW2's front channel.
		for (String stray : new String[] { "20240505_070809_NOR01_R.mp4", "20240505_070809_NOR01.mp4", "20240505_070809_NOR01_F.gsf" }) {
			Files.write(new File(front, stray).toPath(), new byte[] { 1 });
		}
		open("AW2", 0);
		assertShows(name(T0, 3, "F"), name(T0, 2, "F"), name(T0, 1, "F"), name(T0, 0, "F"));
	}

	static FileEntry entry(String name, int second) {
		FileEntry f = new FileEntry();
		f.fileName = name;
		// The deprecated Date constructor counts years from 1900 and months from 0, so this is
		// 2024-05-06 07:08 with the given second, the same time the names carry.
		f.modified = new Date(124, 4, 6, 7, 8, second);
		return f;
	}

	@Test
	public void sortIsNewestFirstAndFrontBeforeRearOfTheSameRecording() {
		FileEntry rear = entry("20240506_070809_NOR01_R.mp4", 9);
		FileEntry front = entry("20240506_070809_NOR01_F.mp4", 9);
		FileEntry older = entry("20240506_070808_NOR01_F.mp4", 8);
		FileEntry newer = entry("20240506_070810_NOR01_R.mp4", 10);
		List<FileEntry> list = new ArrayList<FileEntry>(Arrays.asList(older, rear, newer, front));
		Collections.sort(list, new FileEntryComparator());
		// Newest first; for the same time the front file comes before the rear one.
		assertEquals(Arrays.asList(newer, front, rear, older), list);
	}

	@Test
	public void menusActOnTheRowTheSearchShows() throws Exception {
		open("AW1", 0);
		((EditText) player.findViewById(R.id.searchTxt1)).setText("_NOR");
		click(R.id.searchBtn1);
		// Row 1 of the searched list streams the oldest sample, from the front camera's IP.
		player.onContextItemSelected(item(R.id.menu_stream, 1));
		Intent stream = nextView();
		assertEquals("http://" + Cameras.frontIp() + "/Recordings/" + name(T0, 0, ""), stream.getData().toString());

		check(0, 1);
		player.onContextItemSelected(new RoboMenuItem(R.id.deleteitem));
		ok();
		assertShows();
		assertFalse(onCamera(name(T0, 0, "")).exists());

		((EditText) player.findViewById(R.id.searchTxt1)).setText("_XYZ(");
		click(R.id.searchBtn1);
		// A search that matches nothing shows this toast and leaves the adapter empty.
		assertEquals("No files found.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, player.adapter.getCount());
	}

	@Test
	public void downloadLargerThanFreeSpaceIsRefused() throws Exception {
		open("AW1", 0);
		// Four free blocks are too few for the first recording, so the download is refused before
		// any file or notification is made.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 4, 4);
		player.onContextItemSelected(item(R.id.menu_download, 0));
		waitFor(() -> !Player.downloading);
		assertEquals(player.getString(R.string.insufficient_storage), ShadowToast.getTextOfLatestToast());
		assertFalse(local(name(T0, 3, "")).exists());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void listFromACameraThatStopsAnsweringEndsEmpty() throws Exception {
		// ListTask is built on a Player that is created but never set up, so only fetchList is
		// exercised.
		Player.ListTask task = Robolectric.buildActivity(Player.class).get().new ListTask();
		List<Object> lists = new ArrayList<Object>();
		// The socket's backlog accepts the connection but nothing ever answers, so fetchList must
		// give up on its own; join waits at most 20 s.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread reader = new Thread(() -> lists.add(task.fetchList("http://127.0.0.1:" + silent.getLocalPort() + "/cw_recording_list.htm")));
			reader.start();
			reader.join(20000);
			// Exactly one result, an empty list, must have been added.
			assertEquals(Collections.singletonList(new ArrayList<Object>()), lists);
		}
	}
}

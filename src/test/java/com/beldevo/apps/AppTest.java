package com.beldevo.apps;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.beldevo.apps.stubs.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app in its host: the podcast's web host stand-in serves the test feed and episode files
 * through the JVM's HTTP proxy settings, and the host helper starts and binds the services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Fetched through the proxy set in startHosts, so these host names never need to resolve.
	 */
	static final String EP1 = "http://podcast13733.example.com/ep1.mp3";
	static final String EP2 = "http://podcast13733.example.com/ep2.mp3";
	static final String PAGE = "http://podcast13733.example.com/page.html";

	@Rule
	public TemporaryFolder web = new TemporaryFolder();

	PodcastHost podcastHost;
	Host host;

	@Before
	public void startHosts() throws IOException {
		try (InputStream feed = getClass().getResourceAsStream("/podcast/feed.xml")) {
			Files.copy(feed, new File(web.getRoot(), "feed.xml").toPath());
		}
		// 40000 bytes of one value; the download tests check this size and its 40.00 kB label.
		byte[] audio = new byte[40000];
		Arrays.fill(audio, (byte) 7);
		Files.write(new File(web.getRoot(), "ep1.mp3").toPath(), audio);
		Files.write(new File(web.getRoot(), "ep2.mp3").toPath(), audio);
		// An HTML page, the third entry, whose download the cache refuses.
		Files.write(new File(web.getRoot(), "page.html").toPath(), "<html>Not found</html>".getBytes("UTF-8"));
		podcastHost = new PodcastHost(web.getRoot()).start();
		// Plain HTTP requests go to the local web host, which serves the files from the temporary
		// folder.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(podcastHost.getPort()));
		// The manager's hand-over outlives a test in the same sandbox, as it outlives a screen
		Podcast13733_PlaylistManager.setPlaylist(null);
		host = new Host();
	}

	@After
	public void stopHosts() {
		// Pending work is run out before the web host stops.
		host.settle();
		podcastHost.stop();
	}

	/** Opens the list screen from the launcher and waits for the feed's episodes. */
	ActivityController<Podcast13733> openList() {
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// Built from the launcher intent, as the app starts for a user.
		ActivityController<Podcast13733> list = Robolectric.buildActivity(Podcast13733.class, launch).setup();
		// Ready only with all three feed entries listed and both services bound, so each test
		// starts from the same point.
		host.until(() -> list.get().getListAdapter() != null && list.get().getListAdapter().getCount() == 3
				&& list.get().audioService != null && list.get().audioCacheService != null);
		return list;
	}

	/** What each row of the list shows: title, date and state. */
	static List<String> rows(Podcast13733 activity) {
		ListAdapter adapter = activity.getListAdapter();
		ListView listView = activity.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row per position, built as the list would build it.
			View row = adapter.getView(i, null, listView);
			rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_date) + " | " + text(row, R.id.item_state));
		}
		return rows;
	}

	/** The options menu as the window builds and prepares it for showing. */
	static Menu optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Created, then prepared, as the window does, so items hidden while preparing show as
		// hidden.
		activity.onCreatePanelMenu(0, menu);
		activity.onPreparePanel(0, null, menu);
		return menu;
	}

	/** The row's context menu, as a long press on the row builds it. */
	static ContextMenuBuilder contextMenu(Podcast13733 list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		View row = list.getListAdapter().getView(position, null, list.getListView());
		// The position also serves as the row id.
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(row, position, position));
		return menu;
	}

	static List<String> titles(Podcast13733 list, int position) {
		ContextMenuBuilder menu = contextMenu(list, position);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	static MenuItem item(Podcast13733 list, int position, String title) {
		ContextMenuBuilder menu = contextMenu(list, position);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		// The message lists the titles that were offered instead.
		throw new AssertionError(title + " not offered: " + titles(list, position));
	}

	static void choose(Podcast13733 list, int position, String title) {
		// The screen must report the item as handled.
		assertTrue(list.onContextItemSelected(item(list, position, title)));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

public class ListScreenTest extends AppTest {

	@Test
	public void firstStartShowsTheFeedsEpisodesAndSavesThem() {
		ActivityController<Podcast13733> list = openList();
		List<String> rows = rows(list.get());
		for (String row : rows) {
			System.out.println(row);
		}
		assertTrue(rows.get(0).startsWith("First Episode | Mon, 02 Mar 2026"));
		assertTrue(rows.get(1).startsWith("Second Episode | "));
		host.until(() -> new File(host.app.getFilesDir(), "Podcast13733_playlist.json").isFile());
	}
}

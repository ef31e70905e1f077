/*
 * Drives the podcast list activity through the shared Host and a web folder whose feed.xml the
 * tests rewrite or delete to steer what the app fetches. Tests cover first load, reuse and expiry
 * of the saved playlist file in the app's files folder, a failed fetch, refresh, row taps, the
 * options menu and the track info dialog. Saving happens in the background, so each test polls for
 * the playlist file with host.until instead of checking it at once.
 */
package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ListScreenTest extends AppTest {

	@Test
	public void firstStartShowsTheFeedsEpisodesAndSavesThem() {
		ActivityController<Podcast13733> list = openList();
		List<String> rows = rows(list.get());
		for (String row : rows) {
			System.out.println(row);
		}
		// Each row begins with the title, then " | " and the formatted date, in feed order.
		assertTrue(rows.get(0).startsWith("First Episode | Mon, 02 Mar 2026"));
		assertTrue(rows.get(1).startsWith("Second Episode | "));
		host.until(() -> new File(host.app.getFilesDir(), "Podcast13733_playlist.json").isFile());
	}

	@Test
	public void aSavedPlaylistServesForADayThenTheFeedIsFetchedAgain() throws Exception {
		ActivityController<Podcast13733> first = openList();
		File saved = new File(host.app.getFilesDir(), "Podcast13733_playlist.json");
		// The first screen must finish saving before it is destroyed, or the second open may find
		// no saved file.
		host.until(saved::isFile);
		first.pause().stop().destroy();
		File feed = new File(web.getRoot(), "feed.xml");
		byte[] text = Files.readAllBytes(feed.toPath());
		// With the feed gone, the second screen can only get its rows from the saved playlist.
		feed.delete();
		ActivityController<Podcast13733> second = openList();
		assertEquals(rows(first.get()), rows(second.get()));
		AudioItem episode = second.get().playlist.getItem(0);
		assertEquals("Ann Host", episode.getArtist());
		assertEquals("Test Show", episode.getAlbum());
		// Artist, album and duration in seconds survive the save and load as well as the row text.
		assertEquals(3723, episode.getDuration());
		second.pause().stop().destroy();
		// Waits for the playlist manager to go idle so the feed rewrite below doesn't race its
		// work.
		host.until(() -> !Podcast13733_PlaylistManager.isActive(null));

		Files.write(feed.toPath(), new String(text, "UTF-8").replace("First Episode", "First Episode, edited").getBytes("UTF-8"));
		// Backdating the saved file by 25 hours puts it past the one-day limit, so the next open
		// fetches the feed again and sees the edited title.
		saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		ActivityController<Podcast13733> third = openList();
		assertTrue(rows(third.get()).get(0).startsWith("First Episode, edited | "));
	}

	@Test
	public void aFeedThatCantBeFetchedHidesTheSpinnerAndStoppingSavesThePlaylist() {
		new File(web.getRoot(), "feed.xml").delete();
		ActivityController<Podcast13733> list = Robolectric.buildActivity(Podcast13733.class).setup();
		android.view.Menu menu = optionsMenu(list.get());
		// The refresh item's action view is the spinner: the test waits for it to appear and then
		// to go away once the fetch fails.
		host.until(() -> menu.findItem(R.id.refresh).getActionView() != null);
		host.until(() -> menu.findItem(R.id.refresh).getActionView() == null);
		assertFalse(list.get().isFinishing());
		// No adapter is set when nothing could be fetched, yet the screen stays open.
		assertNull(list.get().getListAdapter());
		// Stopping the screen still writes the playlist file even though the fetch failed.
		list.pause().stop();
		host.until(() -> new File(host.app.getFilesDir(), "Podcast13733_playlist.json").isFile());
	}

	@Test
	public void refreshShowsTheSpinnerAndNewEpisodes() throws Exception {
		ActivityController<Podcast13733> list = openList();
		File feed = new File(web.getRoot(), "feed.xml");
		String text = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// Appends a fourth item before the channel closes, so after refresh it is row 3.
		Files.write(feed.toPath(), text.replace("</channel>", "<item><title>New Episode</title><enclosure url=\"http://podcast13733.example.com/ep3.mp3\"/></item></channel>").getBytes("UTF-8"));
		android.view.Menu menu = optionsMenu(list.get());
		shadowOf(list.get()).clickMenuItem(R.id.refresh);
		// The spinner is shown at once on the click, before the fetch completes.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.until(() -> list.get().getListAdapter().getCount() == 4);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertTrue(rows(list.get()).get(3).startsWith("New Episode"));
	}

	@Test
	public void aRowsContextMenuOffersWhatItsStateAllowsAndSharesTheEpisode() {
		ActivityController<Podcast13733> list = openList();
		// An episode not yet downloaded offers download, stream and share but nothing that needs a
		// playing track.
		assertEquals("[Download and play, Download, Stream, Share]", titles(list.get(), 0).toString());
		choose(list.get(), 0, "Share");
		Intent share = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to First Episode (Test Show, Ann Host) " + EP1, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		ActivityController<Podcast13733> list = openList();
		shadowOf(list.get().getListView()).performItemClick(1);
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Podcast13733_Episode.class.getName(), open.getComponent().getClassName());
		// The episode screen gets the tapped row's position as TRACK_INDEX.
		assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void optionsOpenThePreferencesAndShuffleChangesNothing() {
		ActivityController<Podcast13733> list = openList();
		shadowOf(list.get()).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list.get()).clickMenuItem(R.id.shuffle_mode_on);
		// Choosing shuffle leaves the playlist in sequential order.
		assertEquals(ShuffleMode.SEQUENTIAL, list.get().playlist.getShuffleMode());
	}

	@Test
	public void trackInfoShowsTheFieldsThatHaveValuesAndAnAssetThatCantBeOpenedReportsAnError() {
		ActivityController<Podcast13733> list = openList();
		ContextMenuBuilder menu = new ContextMenuBuilder(list.get());
		// The item id picks the row whose track info is shown: id 0 is the first episode.
		list.get().onContextItemSelected(menu.add(6, 0, 0, "Track info"));
		host.until(() -> list.get().showingTrackInfo);
		android.view.View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("First Episode", text(info, R.id.title_text));
		assertEquals("Ann Host", text(info, R.id.artist_text));
		assertEquals("Test Show", text(info, R.id.album_text));
		assertEquals("The first one.", text(info, R.id.description_text));
		// The feed item has no year, so its heading is hidden.
		assertEquals(android.view.View.GONE, info.findViewById(R.id.year_heading).getVisibility());

		// Appended as row 3, after the three feed items; missing.mp3 isn't among the assets, so
		// opening it fails and a toast reports the title.
		list.get().playlist.addItem(new AudioItem("missing.mp3", "Asset", null, LocationType.ASSET));
		list.get().onContextItemSelected(menu.add(6, 3, 0, "Track info"));
		host.until(() -> "Unable to get track info for Asset".equals(ShadowToast.getTextOfLatestToast()));
	}
}

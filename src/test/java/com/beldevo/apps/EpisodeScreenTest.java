/*
 * Drives the episode screen as a user would, by tapping rows, buttons and menu items, then reads
 * back the texts, visibilities and menus it shows. open keeps one list screen for each test and
 * tears down the previous episode screen before the next one opens. It then waits for both
 * services to bind and the cache to finish loading. Slow chunk delays on the web host keep
 * downloads running long enough to be seen midway.
 */
package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class EpisodeScreenTest extends AppTest {

	ActivityController<Podcast13733> list;
	ActivityController<Podcast13733_Episode> screen;
	Podcast13733_Episode ep;

	/** Taps the list's row, as the user does, and opens the episode screen on the intent it starts. */
	void open(int row) {
		// The list opens once per test, and later calls reuse it and its bound services.
		if (list == null) {
			list = openList();
		}
		// Back and a full teardown of the old screen come first, so only one episode screen is
		// bound at a time.
		if (screen != null) {
			ep.onBackPressed();
			screen.pause().stop().destroy();
		}
		list.get().getListView().performItemClick(null, row, row);
		screen = Robolectric.buildActivity(Podcast13733_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		ep = screen.get();
		// Bound, and the screen's cache file loaded (or found missing)
		host.until(() -> ep.audioService != null && ep.cacheService != null && !ep.cacheService.loading);
	}

	String text(int id) {
		return text(ep.findViewById(android.R.id.content), id);
	}

	int visibility(int id) {
		return ep.findViewById(id).getVisibility();
	}

	/** Title, number, date, description, status, time and total time as the screen shows them. */
	String shown() {
		return text(R.id.title_text) + " | " + text(R.id.track_text) + " | " + text(R.id.date_text) + " | " + text(R.id.description_text)
				+ " | " + text(R.id.status_text) + " | " + text(R.id.time_current) + " | " + text(R.id.time_total);
	}

	/** The options menu's cache and go-to items that are shown. */
	String menu() {
		Menu menu = optionsMenu(ep);
		String shown = "";
		// Only these four items are read, and each visible one is added with a semicolon, so
		// "Delete;" means Delete is the only one shown.
		for (int id : new int[] {R.id.goto_current_track, R.id.download, R.id.cancel_download, R.id.delete}) {
			shown += menu.findItem(id).isVisible() ? menu.findItem(id).getTitle() + ";" : "";
		}
		return shown;
	}

	void tap(int id) {
		ep.findViewById(id).performClick();
	}

	void drag(int position) {
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		// The bar is moved first so its value matches, then the listener is called with fromUser
		// true, as a user drag would call it.
		bar.setProgress(position);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
	}

	@Test
	public void showsTheEpisodeItWasOpenedOn() {
		// The second one was left paused at half a minute
		host.service(AudioCacheService.class).setProgressState(EP2, 30000, CacheState.PAUSED);
		open(0);
		String date = text(R.id.date_text);
		// The status and current time are empty for an episode never played, and the total 1:02:03
		// is in h:mm:ss form because it passes an hour.
		assertEquals("First Episode | 1 of 3 | " + date + " | The first one. |  |  | 1:02:03", shown());
		// The full date is read back from the screen, and only its start is pinned.
		assertTrue(date, date.startsWith("Mar 2"));
		open(1);
		// The stored 30000 ms with PAUSED shows as Paused at 0:30 before any playback, and 1:35
		// stays in m:ss form.
		assertEquals("Second Episode | 2 of 3 | sometime in spring | " + ep.getString(R.string.no_description) + " | Paused | 0:30 | 1:35", shown());
	}

	@Test
	public void playAndPauseButtonsFollowThePlayer() {
		open(0);
		tap(R.id.play);
		host.until(() -> ep.audioService.isPlaying());
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("Streaming", text(R.id.status_text));
		tap(R.id.pause);
		host.until(() -> ep.audioService.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		assertEquals("Paused", text(R.id.status_text));
		// The paused time blinks
		int shown = visibility(R.id.time_current);
		// Each 500 ms advance toggles the view once, so two advances bring it back to where it
		// started.
		host.advance(500);
		assertNotEquals(shown, visibility(R.id.time_current));
		host.advance(500);
		assertEquals(shown, visibility(R.id.time_current));
		// The tap area plays and pauses too
		tap(R.id.buttons);
		host.until(() -> ep.audioService.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		tap(R.id.buttons);
		host.until(() -> ep.audioService.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void aDeviceFilePlaysBeforeTheCacheConnects() throws Exception {
		Playlist playlist = new Playlist("p", "p", "podcast");
		playlist.addItem(new AudioItem(web.newFile("own.mp3").getPath(), "Own", "", LocationType.EXTERNAL));
		Podcast13733_PlaylistManager.setPlaylist(playlist);
		// The cache service can't bind here, so the device file has to play without it.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
		// The screen takes its playlist from the manager set above and its track from TRACK_INDEX.
		ep = Robolectric.buildActivity(Podcast13733_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
		host.until(() -> ep.audioService != null);
		tap(R.id.play);
		host.until(() -> ep.audioService.isPlaying());
		assertTrue(ep.audioService.isLocal());
	}

	@Test
	public void draggingTheSeekBarSeeksAndStoresThePosition() {
		open(0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		drag(30000);
		assertEquals(30000, cache.getProgress(EP1));
		assertEquals("0:30", text(R.id.time_current));
		tap(R.id.play);
		host.until(() -> ep.audioService.isPlaying());
		// The 100 ms tolerance allows for playback moving on between the seek and the read.
		assertEquals(30000, ep.audioService.getPosition(), 100);
		drag(45000);
		host.step();
		assertEquals(45000, ep.audioService.getPosition(), 100);
		assertEquals(45000, cache.getProgress(EP1));
		assertEquals("0:45", text(R.id.time_current));
	}

	@Test
	public void downloadShowsItsProgressAndDeleteItsEnd() {
		// A 1 s delay per chunk keeps the download visibly in progress.
		podcastHost.setChunkDelay(1000);
		open(0);
		shadowOf(ep).clickMenuItem(R.id.download);
		// The total of 40.00 kB is the 40000-byte file formatted as a size.
		host.until(() -> visibility(R.id.download_progress) == View.VISIBLE && text(R.id.status_text).matches("Downloading .+ of 40.00 kB"));
		host.until(() -> text(R.id.status_text).equals("Downloaded"));
		assertEquals(View.GONE, visibility(R.id.download_progress));
		File file = new File(ep.cacheService.getFilePath(EP1));
		assertEquals(40000, file.length());
		ContextMenuBuilder context = new ContextMenuBuilder(ep);
		// The context menu is built on the play button with no menu info, and Delete is picked by
		// its title.
		ep.onCreateContextMenu(context, ep.findViewById(R.id.play), null);
		for (int i = 0; i < context.size(); i++) {
			if ("Delete".contentEquals(context.getItem(i).getTitle())) {
				ep.onContextItemSelected(context.getItem(i));
			}
		}
		host.until(() -> text(R.id.status_text).equals("Deleted"));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// Deleted stays up for 4 s and is replaced within the next half second by the cache state,
		// which is empty for a file no longer downloaded.
		host.advance(4000);
		assertEquals("Deleted", text(R.id.status_text));
		host.advance(500);
		assertEquals("", text(R.id.status_text));
	}

	@Test
	public void refusedAndCancelledDownloadsSaySo() {
		open(2);
		shadowOf(ep).clickMenuItem(R.id.download);
		// Row 2's page is refused, and the status shows the error message.
		host.until(() -> text(R.id.status_text).equals("Error: Unacceptable content-type."));
		// Slow enough to be caught midway
		podcastHost.setChunkDelay(1000);
		open(0);
		shadowOf(ep).clickMenuItem(R.id.download);
		host.until(() -> text(R.id.status_text).matches("Downloading .+ of .+"));
		shadowOf(ep).clickMenuItem(R.id.cancel_download);
		host.step();
		assertEquals("Cancelled", text(R.id.status_text));
		assertEquals(View.GONE, visibility(R.id.download_progress));
		// The download stops, the part written is removed, and it stays cancelled
		host.until(() -> !new File(ep.cacheService.getTempPath(EP1)).exists());
		// The check is repeated after settling, so a late broadcast from the stopping download
		// would show up.
		host.settle();
		assertEquals("Cancelled", text(R.id.status_text));
		assertFalse(ep.cacheService.isCached(EP1));
	}

	@Test
	public void menuFollowsTheCacheAndThePlayer() {
		open(0);
		// A fresh episode offers only Download, and a queued one only Cancel download.
		assertEquals("Download;", menu());
		shadowOf(ep).clickMenuItem(R.id.download);
		assertEquals("Cancel download;", menu());
		host.until(() -> ep.cacheService.isCached(EP1));
		assertEquals("Delete;", menu());
		tap(R.id.play);
		host.until(() -> ep.audioService.isPlaying());
		open(1);
		// With another episode playing, this screen also offers Now playing, and its play button
		// stays shown.
		assertEquals("Now playing;Download;", menu());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		shadowOf(ep).clickMenuItem(R.id.goto_current_track);
		// Now playing moves this screen to the playing episode, whose cached file brings back
		// Delete.
		assertEquals("First Episode", text(R.id.title_text));
		assertEquals("Delete;", menu());
		shadowOf(ep).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(ep).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playModeDownloadDownloadsFirstAndStreamStreamsAtOnce() {
		// commit writes at once, so the screen reads the new mode when it opens.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("play_mode", "download").commit();
		open(0);
		tap(R.id.play);
		// In download mode, play only queues the file, and the player stays inactive until the
		// file is cached.
		assertEquals(CacheState.QUEUED, ep.cacheService.getState(EP1));
		assertFalse(ep.audioService.isActive());
		host.until(() -> ep.audioService.isPlaying());
		assertTrue(ep.audioService.isLocal());
		assertEquals("Playing", text(R.id.status_text));
		// Set back to "stream": the next screen streams
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("play_mode", "stream").commit();
		open(1);
		tap(R.id.play);
		host.until(() -> ep.audioService.isPlaying());
		// isRemote, together with the uncached EP2, shows the stream mode played straight from the
		// network.
		assertTrue(ep.audioService.isRemote());
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertFalse(ep.cacheService.isCached(EP2));
	}
}

/*
 * Drives the audio cache through the list's context menu and directly through the service, then
 * checks the broadcasts, states, files and menu entries each action leaves. Asynchronous work is
 * awaited with the host's polling helpers, and broadcast history is read from the application
 * shadow. Each episode file is 40000 bytes, so a size check proves the whole transfer was written.
 */
package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.SeekBar;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheTest extends AppTest {

	@Test
	public void downloadPutsTheEpisodeInTheCacheFolderAndTheListShowsIt() {
		Podcast13733 list = openList().get();
		AudioCacheService cache = list.audioCacheService;
		choose(list, 0, "Download");
		host.until(() -> cache.getState(EP1) == CacheState.DOWNLOADED);
		List<String> states = new ArrayList<>();
		// Collects the STATUS extra of every status broadcast for EP1 in the order sent, so the
		// assertion checks the whole sequence and not just the final state.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()) && EP1.equals(intent.getStringExtra("com.beldevo.apps.extra.FILE"))) {
				states.add(intent.getStringExtra("com.beldevo.apps.extra.STATUS"));
			}
		}
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		File file = new File(cache.getFilePath(EP1));
		// The file must sit directly in the cache directory and hold all 40000 bytes.
		assertEquals(new File(cache.getDirectory()), file.getParentFile());
		assertEquals(40000, file.length());
		assertTrue(rows(list).get(0), rows(list).get(0).endsWith("| Downloaded"));
		List<String> titles = titles(list, 0);
		assertTrue(titles.toString(), titles.contains("Play") && titles.contains("Delete"));
		assertFalse(titles.contains("Download") || titles.contains("Download and play"));
	}

	@Test
	public void downloadAndPlayPlaysTheLocalFileOnceDownloaded() {
		Podcast13733 list = openList().get();
		choose(list, 0, "Download and play");
		AudioService player = list.audioService;
		host.until(() -> player.isPlaying());
		// The cached check together with isLocal shows the player used the downloaded file and not
		// the stream.
		assertTrue(list.audioCacheService.isCached(EP1));
		assertEquals(EP1, player.getCurrentItem().getUri());
		assertTrue(player.isLocal());
	}

	@Test
	public void downloadOfAFileAlreadyThereStartsNoTransfer() {
		Podcast13733 list = openList().get();
		AudioCacheService cache = list.audioCacheService;
		// A menu opened before the download ended still offers it
		MenuItem download = item(list, 0, "Download");
		list.onContextItemSelected(download);
		host.until(() -> cache.isCached(EP1));
		File file = new File(cache.getFilePath(EP1));
		// A fixed modification time marks the file, so a second transfer that rewrote it would
		// change the time checked below.
		assertTrue(file.setLastModified(1000000));
		list.onContextItemSelected(download);
		// The second choice starts no FileDownloader; the cache answers from what it already
		// holds.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.settle();
		// The last word on the episode is ALREADY_IN_CACHE, no DOWNLOADING or DOWNLOADED
		assertEquals("com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE", last("AudioCache.broadcast.(DOWNLOAD|ALREADY)").getAction());
		assertEquals(1000000, file.lastModified());
		// An answer from the cache leaves the entry READY rather than DOWNLOADED.
		assertEquals(CacheState.READY, cache.getState(EP1));
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() {
		// A 300 ms delay per chunk keeps the transfer running when the cancel arrives.
		podcastHost.setChunkDelay(300);
		Podcast13733 list = openList().get();
		AudioCacheService cache = list.audioCacheService;
		choose(list, 0, "Download");
		// Waiting for DOWNLOADING matters, because cancelling a QUEUED entry sends nothing, as
		// cacheStateRules shows.
		host.until(() -> cache.getState(EP1) == CacheState.DOWNLOADING);
		choose(list, 0, "Cancel download");
		File file = new File(cache.getTempPath(EP1));
		// The transfer ends and drops its part of the file
		host.until(() -> cache.getState(EP1) != CacheState.DOWNLOADING && !file.exists());
		host.settle();
		assertEquals(CacheState.CANCELLED, cache.getState(EP1));
		assertFalse(cache.isCached(EP1) || file.exists());
	}

	@Test
	public void deleteRemovesTheFileAndSaysSo() {
		Podcast13733 list = openList().get();
		AudioCacheService cache = list.audioCacheService;
		choose(list, 0, "Download");
		host.until(() -> cache.isCached(EP1));
		File file = new File(cache.getFilePath(EP1));
		choose(list, 0, "Delete");
		// The toast text is the signal that the asynchronous delete has finished before the file
		// is checked.
		host.until(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
		assertFalse(cache.isCached(EP1));
		assertTrue(titles(list, 0).contains("Download"));
	}

	@Test
	public void refusedContentEndsInAnErrorWithItsMessage() {
		Podcast13733 list = openList().get();
		AudioCacheService cache = list.audioCacheService;
		// Row 2 is the HTML page, which the download refuses by content type, and the toast
		// carries the error message.
		choose(list, 2, "Download");
		host.until(() -> "Unacceptable content-type.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(CacheState.ERROR, cache.getState(PAGE));
		assertTrue(rows(list).get(2), rows(list).get(2).endsWith("| Error"));
		assertFalse(new File(cache.getTempPath(PAGE)).exists());
	}

	@Test
	public void theCacheSurvivesARestart() {
		ActivityController<Podcast13733> list = openList();
		AudioCacheService cache = list.get().audioCacheService;
		choose(list.get(), 0, "Download");
		host.until(() -> cache.isCached(EP1));
		// Tapping the row starts the episode screen, which is then built on that same intent.
		list.get().getListView().performItemClick(null, 0, 0);
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		ActivityController<Podcast13733_Episode> episode = Robolectric.buildActivity(Podcast13733_Episode.class, open).setup();
		host.until(() -> episode.get().cacheService != null);
		// The user drags the seek bar to 12 s
		SeekBar seekBar = episode.get().getSeekBar();
		// Progress is in milliseconds, so 12000 is the 12 s drag, which the listener stores in the
		// cache.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		episode.pause().stop();
		File saved = new File(host.app.getFilesDir(), "Podcast13733_cache.dat");
		// Waiting for the file and for saving to clear lets the write finish before a new service
		// reads it.
		host.until(() -> saved.isFile() && !cache.saving);

		// A new service instance starts empty until selectFile loads the same file asynchronously.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.selectFile("Podcast13733_cache.dat");
		host.until(() -> fresh.contains(EP1));
		assertTrue(fresh.isCached(EP1));
		assertEquals(CacheState.DOWNLOADED, fresh.getState(EP1));
		assertEquals(12000, fresh.getProgress(EP1));
		assertEquals(cache.getFilePath(EP1), fresh.getFilePath(EP1));
	}

	@Test
	public void cacheStateRules() {
		// Only the service is used here, with no screen, and step lets its startup run.
		AudioCacheService cache = host.service(AudioCacheService.class);
		host.step();
		String unknown = "http://podcast13733.example.com/none.mp3";
		// An unknown uri answers neutral values and gets no entry by being asked
		assertEquals(CacheState.NONE, cache.getState(unknown));
		assertEquals(-1, cache.getProgress(unknown));
		assertEquals("", cache.getFilePath(unknown));
		assertFalse(cache.isCached(unknown) || cache.contains(unknown));
		assertFalse(cache.delete(unknown));

		// Only a running download is cancelled
		cache.setState(EP1, CacheState.QUEUED);
		cache.cancelDownload(EP1);
		assertNull(shadowOf(host.app).peekNextStartedService());
		cache.setState(EP1, CacheState.DOWNLOADING);
		cache.cancelDownload(EP1);
		// The cancel goes to FileDownloader as an intent that carries the uri in FROM_URI.
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals("com.beldevo.apps.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(EP1, cancel.getStringExtra("com.beldevo.apps.extra.FROM_URI"));

		// A downloaded entry whose file is gone: delete marks it not downloaded at once, without a task
		cache.setDownloaded(EP2, true);
		cache.setFilePath(EP2, new File(cache.getDirectory(), "gone.mp3").getPath());
		assertTrue(cache.delete(EP2));
		assertFalse(cache.isCached(EP2));
		assertEquals(CacheState.READY, cache.getState(EP2));
		// ... and download fetches it again instead of answering ALREADY_IN_CACHE
		cache.setDownloaded(EP2, true);
		// A true result, the QUEUED state and a FileDownloader start together show that a new
		// transfer was queued.
		assertTrue(cache.download(EP2, false, false));
		assertEquals(CacheState.QUEUED, cache.getState(EP2));
		assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		// The loader answers ERROR when there is no file yet, and the cache in use stays
		cache.selectFile("nothing_yet.dat");
		host.until(() -> !cache.loading);
		Intent loaded = last("AudioCacheLoader");
		assertEquals("com.beldevo.apps.AudioCacheLoader.broadcast.ERROR", loaded.getAction());
		assertEquals("nothing_yet.dat", loaded.getStringExtra("com.beldevo.apps.extra.FILENAME"));
		// EP1 keeps the DOWNLOADING state set above, so the failed load replaced none of the
		// entries.
		assertEquals(CacheState.DOWNLOADING, cache.getState(EP1));
		assertNull(last("broadcast.DELETED"));
	}

	/** The last broadcast whose action matches. */
	Intent last(String regex) {
		Intent last = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction() != null && intent.getAction().matches(".*" + regex + ".*")) {
				last = intent;
			}
		}
		return last;
	}
}

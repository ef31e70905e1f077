/*
 * Plays episodes through the list screen and checks the AudioService that Host created, plus the
 * Playlist class on its own. Each helper performs one user action and then steps the host, so
 * started services get their commands and the main looper runs before any assert. plays polls
 * until the service is playing the given URI, and state reads a row's status text. Track ends are
 * produced with host.advance on the looper clock, against the fixed Host.DURATION_MS length of
 * every source.
 */
package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

public class PlaybackTest extends AppTest {

	Podcast13733 list;
	AudioService player;

	/** Opens the list and streams the row's episode from its context menu until it plays. */
	void stream(int row, String uri) {
		// The service is fetched after the list opens so both share the one instance Host keeps
		// per class.
		list = openList().get();
		player = host.service(AudioService.class);
		context(row, R.string.audio_context_menu_stream);
		plays(uri);
	}

	/** Picks the entry with this title from the row's context menu. */
	void context(int row, int title) {
		choose(list, row, list.getString(title));
		// Stepping delivers the start command the menu choice sent to the service.
		host.step();
	}

	void click(int id) {
		list.onClick(list.findViewById(id));
		host.step();
	}

	void option(int id) {
		shadowOf(list).clickMenuItem(id);
		host.step();
	}

	void plays(String uri) {
		// Polls because preparing and starting the player happens off the test thread.
		host.until(() -> player.isPlaying() && uri.equals(player.getCurrentItem().getUri()));
	}

	String state(int row) {
		// The greedy match strips up to the last " | ", leaving only the status word, for example
		// "Playing".
		return rows(list).get(row).replaceAll(".* \\| ", "");
	}

	@Test
	public void streamFromTheListPlaysAndThePlayButtonPlaysTheCurrentTrack() {
		stream(0, EP1);
		assertEquals("Playing", state(0));
		option(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("Stopped", state(0));
		// With the player stopped, the play button starts the current track again, not the first
		// row.
		click(R.id.play);
		plays(EP1);
		assertEquals("Playing", state(0));
	}

	@Test
	public void playerBarAndContextMenuControlThePlayingTrack() {
		stream(0, EP1);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals("Paused", state(0));
		// Clearing old broadcasts makes findFirst return the one sent by the next button.
		shadowOf(host.app).clearBroadcastIntents();
		click(R.id.next);
		plays(EP2);
		Intent changed = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().endsWith("broadcast.TRACK_CHANGED")).findFirst().get();
		assertEquals(1, changed.getIntExtra("com.beldevo.apps.extra.TRACK_INDEX", -1));
		assertEquals("Playing", state(1));
		click(R.id.prev);
		plays(EP1);
		host.advance(5000);
		context(0, R.string.audio_context_menu_rewind);
		// Rewind jumps back to near zero after 5 s of play and also resets the stored progress to
		// 0.
		assertTrue(player.getPosition() < 1000);
		assertEquals(0, list.audioCacheService.getProgress(EP1));
		context(0, R.string.audio_context_menu_pause);
		assertTrue(player.isPaused());
		context(0, R.string.audio_context_menu_stop);
		assertTrue(player.isStopped());
		assertEquals("Stopped", state(0));
	}

	@Test
	public void playAfterPauseAndStopResumesAtTheStoredPosition() {
		stream(0, EP1);
		host.advance(5000);
		click(R.id.pause);
		click(R.id.stop);
		assertTrue(player.isStopped());
		int stored = list.audioCacheService.getProgress(EP1);
		// 5000 ms of looper time plus the small steps before the pause keep the stored value below
		// 6000.
		assertTrue(stored >= 5000 && stored < 6000);
		context(0, R.string.audio_context_menu_stream);
		plays(EP1);
		// Streaming again resumes within a second of the stored position.
		assertTrue(player.getPosition() >= stored && player.getPosition() < stored + 1000);
	}

	@Test
	public void repeatModesDecideWhatPlaysAtATracksEnd() {
		stream(0, EP1);
		// 61000 ms runs past the 60000 ms track, so the track ends and the default mode moves on
		// to the next one.
		host.advance(Host.DURATION_MS + 1000);
		plays(EP2);
		option(R.id.repeat_mode_single);
		host.advance(Host.DURATION_MS + 1000);
		plays(EP2);
		assertEquals(1, player.getTrackIndex());
		// Single repeat restarts the same track from near the start.
		assertTrue(player.getPosition() < 5000);
		option(R.id.repeat_mode_off);
		click(R.id.next);
		plays(PAGE);
		host.advance(Host.DURATION_MS + 1000);
		// With repeat off, the end of the last track stops playback and keeps it current.
		assertTrue(player.isStopped());
		assertEquals(PAGE, player.getCurrentItem().getUri());
		option(R.id.repeat_mode_all);
		click(R.id.play);
		plays(PAGE);
		host.advance(Host.DURATION_MS + 1000);
		// Repeat all wraps from the last track to index 0.
		plays(EP1);
		assertEquals(0, player.getTrackIndex());
		// The indicator steps on from the mode in force
		click(R.id.indicator_repeat_box);
		assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void goToCurrentTrackOpensThePlayingEpisode() {
		list = openList().get();
		option(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// With nothing playing, a toast is shown and no episode screen opens.
		assertNull(shadowOf(list).getNextStartedActivity());
		player = host.service(AudioService.class);
		context(1, R.string.audio_context_menu_stream);
		plays(EP2);
		option(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast13733_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void aPlayerErrorShowsInTheListsTitle() {
		// The shadow player throws this exception when asked to use EP2 as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("no route"));
		list = openList().get();
		player = host.service(AudioService.class);
		context(1, R.string.audio_context_menu_stream);
		String message = list.getString(R.string.error_message, new IOException("no route").toString());
		// The title bar shows the error_message string filled in with the exception's toString.
		host.until(() -> message.equals(text(list.getWindow().getDecorView(), R.id.track_title)));
		assertTrue(player.isStopped());
	}

	@Test
	public void playlistAdvancesByItsRepeatMode() {
		Playlist playlist = new Playlist("p", "p", "podcast");
		PlaylistAdvanceReason manual = PlaylistAdvanceReason.MANUAL, end = PlaylistAdvanceReason.TRACK_COMPLETED;
		// An empty playlist can't move in any mode.
		assertFalse(playlist.next(manual));
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertFalse(playlist.next(end));
		assertFalse(playlist.previous());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertFalse(playlist.next(end));
		for (String uri : new String[] {EP1, EP2, PAGE}) {
			playlist.addItem(new AudioItem(uri, uri, "", LocationType.REMOTE));
		}
		playlist.setCurrentIndex(1);
		// In one-track mode a track's end keeps the same index but still counts as moving.
		assertTrue(playlist.next(end));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(manual));
		assertEquals(2, playlist.getCurrentIndex());
		// A manual next at the last item doesn't wrap in one-track mode.
		assertFalse(playlist.next(manual));
		playlist.setRepeatMode(RepeatMode.OFF);
		assertFalse(playlist.next(end));
		// With repeat off, a track end at the last item fails and leaves the index at 2.
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertTrue(playlist.next(end));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(end));
		// Repeat all wraps both ways: 2 goes to 0, then previous from 0 goes to 2.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}
}

package com.beldevo.apps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays a playlist's tracks with a MediaPlayer and broadcasts its state, position and track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "com.beldevo.apps.audio.action.";
	private static final String EXTRA = "com.beldevo.apps.extra.";
	private static final String BROADCAST = "com.beldevo.apps.broadcast.";
	/**
	 * Answered by getCurrentItem before any track is loaded. The episode screen reads its uri
	 * without a null check.
	 */
	private static final AudioItem NO_ITEM = new AudioItem("", "", "", LocationType.REMOTE);

	/**
	 * Binder that hands bound clients the service itself.
	 */
	public static class LocalBinder extends Binder {
		private final AudioService service;

		LocalBinder(AudioService service) {
			this.service = service;
		}

		AudioService getService() {
			return service;
		}
	}

	private final IBinder binder = new LocalBinder(this);
	/**
	 * Created on the main thread with the service, so position updates run there.
	 */
	private final Handler handler = new Handler();
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The track the player has. It is kept after a stop.
	 */
	private AudioItem item;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Echoed in STATE_CHANGED. The screens send 2 and act only on broadcasts that carry it, so an
	 * intent without the extra keeps the last value.
	 */
	private int playerType = 2;
	/**
	 * Where the track starts once prepared. 0 or less starts at the beginning.
	 */
	private int seekPosition;
	private boolean loaded;
	private boolean remote;
	private boolean userAction;
	private boolean autoPlay;
	private AudioCacheService cacheService;

	/**
	 * Binding is asynchronous; cacheService stays null until connected, so every use checks it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder is ignored and leaves cacheService null.
			if (service instanceof AudioCacheBinder) {
				cacheService = ((AudioCacheBinder)service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Broadcasts the position once a second while playing.
	 */
	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself once the state leaves Playing.
			if (state == PlayerState.Playing) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Downloaded files and stored positions come from the cache service
		bindService(new Intent("com.beldevo.apps.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stopping first lets the Stopped state reach the cache service before it is unbound.
		stop();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY keeps the system from restarting this with a null intent.
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// A play intent can arrive before a screen has handed over its playlist
		if (playlist == null) {
			playlist = Podcast13733_PlaylistManager.getPlaylist();
		}
		if (getPlayAction().equals(action)) {
			if (playlist != null) {
				// Without a track index the playlist's current one plays; a missing seek is -1,
				// the cached position.
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// next and previous move the playlist's index; play then reads it back.
			if (playlist != null && playlist.next(PlaylistAdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex(), -1);
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex(), -1);
			}
		}
		// START only starts the service
		return START_NOT_STICKY;
	}

	/**
	 * Plays the playlist's track at the index. A seek of -1 starts where the cache left the track.
	 */
	private void play(int index, int seek) {
		AudioItem next = playlist.getItem(index);
		// With no item at the index nothing changes, not even the current index.
		if (next == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Needs loaded: a track still preparing is stopped and loaded again.
		if (loaded && next.isSameAs(item)) {
			// The loaded track goes on from where it is, or from the seek position
			if (seek >= 0) {
				seekTo(seek);
			}
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		stop();
		// Restarting the same track sends no TRACK_CHANGED.
		if (!next.isSameAs(item)) {
			item = next;
			send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
		}
		String uri = next.getUri();
		// E.g. seek -1 with a stored progress of 42000 starts at 42 s; a stored -1 starts at the
		// beginning.
		seekPosition = seek >= 0 || cacheService == null ? seek : cacheService.getProgress(uri);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Reset per track so isRemote and the cache state describe this source.
		remote = false;
		try {
			// A downloaded copy is played before any other source.
			if (cacheService != null && cacheService.isCached(uri)) {
				player.setDataSource(cacheService.getFilePath(uri));
			} else if (next.isAsset()) {
				// Assets sit under the playlist's folder, e.g. folder "ep" and location "a.mp3"
				// open "ep/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + next.getLocation());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A device file, else the remote address is streamed
				remote = !next.isExternal();
				player.setDataSource(uri);
			}
			// Set before prepareAsync so onPrepared can tell whether a pause came in meanwhile.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			// Any setup failure is broadcast and the new player released.
			error(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		loaded = true;
		if (seekPosition > 0) {
			player.seekTo(seekPosition);
		}
		// A pause while preparing leaves the track loaded and paused
		if (state == PlayerState.Preparing) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track starts from the beginning next time
		broadcastPosition(0);
		if (playlist != null && playlist.next(PlaylistAdvanceReason.TRACK_COMPLETED)) {
			play(playlist.getCurrentIndex(), -1);
		} else {
			// At the end of the playlist the player is released.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("MediaPlayer " + what + ", " + extra);
		// Returning true marks the error handled, so onCompletion is not called after it.
		return true;
	}

	private void error(String message) {
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, message)));
		// The error goes out before the Stopped state change.
		stop();
	}

	private void pause() {
		// Only a playing player is paused and its position stored; a preparing one is left to
		// onPrepared.
		if (state == PlayerState.Playing) {
			player.pause();
			broadcastPosition(player.getCurrentPosition());
		}
		if (state == PlayerState.Playing || state == PlayerState.Preparing) {
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		// Does nothing without a player, so no second Stopped broadcast.
		if (player != null) {
			player.release();
			player = null;
			// Cleared with the player, since getPosition and seekTo use the player while loaded.
			loaded = false;
			setState(PlayerState.Stopped);
		}
	}

	/**
	 * Records the state in the playlist and the cache, and tells the screens.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		refreshPlaylist();
		if (cacheService != null) {
			// remote picks STREAMING or PLAYING for both Preparing and Playing.
			CacheState cacheState = remote ? CacheState.STREAMING : CacheState.PLAYING;
			if (newState == PlayerState.Paused) {
				cacheState = CacheState.PAUSED;
			} else if (newState == PlayerState.Stopped) {
				cacheState = CacheState.STOPPED;
			}
			// Every caller runs after play has set item, so item is non-null here.
			cacheService.setState(item.getUri(), cacheState);
		}
		// Removed first so at most one position loop runs.
		handler.removeCallbacks(positionUpdate);
		if (newState == PlayerState.Playing) {
			handler.post(positionUpdate);
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", item));
	}

	/**
	 * Stores the position in the cache and tells the screens.
	 */
	private void broadcastPosition(int position) {
		if (cacheService != null) {
			// Only a loaded or completing track gets here, so item is set.
			cacheService.setProgress(item.getUri(), position);
		}
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position).putExtra(EXTRA + "FILE", item.getUri()));
	}

	private void send(Intent intent) {
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A playlist handed over mid-track gets the current player state at once.
		refreshPlaylist();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Writes the player state into the playlist.
	 */
	public void refreshPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	public void setUserAction(boolean userAction) {
		this.userAction = userAction;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Releases the loaded track, so the next play loads it again from its current source.
	 */
	public void reset() {
		stop();
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public AudioItem getCurrentItem() {
		return item != null ? item : NO_ITEM;
	}

	public int getTrackIndex() {
		// -1 while no playlist is known.
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	public String getNowPlayingText() {
		if (item == null) {
			return getString(R.string.no_track);
		}
		String title = item.getTitle();
		// Falls back to the location when the title is null or empty.
		return title != null && title.length() > 0 ? title : item.getLocation();
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * True while a track is playing, paused or being prepared.
	 */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/**
	 * True once the track is prepared, so its position and duration are known.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The position in ms, or -1 when no track is loaded.
	 */
	public int getPosition() {
		return loaded ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return loaded ? player.getDuration() : 0;
	}

	public void seekTo(int position) {
		// Ignored until the track is prepared; the seek given to play covers that case.
		if (loaded) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public boolean isRemote() {
		// Both are false once the player is released.
		return player != null && remote;
	}

	public boolean isLocal() {
		return player != null && !remote;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}

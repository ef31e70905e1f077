/*
 * Shows one podcast episode from a playlist: its title, position in the list, date, description,
 * play and pause buttons, a seek bar with times, and download or cache status. Through context and
 * options menus the user can play, pause, stop, rewind, download, cancel a download or delete the
 * cached file. onStart takes the playlist from the playlist manager, loads the track index, binds
 * the audio and cache services and registers three broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters those receivers. Playback commands go to the audio service
 * as action intents, while the cache service is called directly when bound and reached by intents
 * otherwise. Receivers ignore broadcasts whose URI is not the displayed track's, and refresh
 * status text, seek bar, progress bar and menu items from the shared fields trackIndex, playlist,
 * audioService and cacheService.
 */
package com.beldevo.apps;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast13733_Episode extends SherlockActivity {
	
	/**
	 * Static, so every instance of this activity shares one helper; onCreate uses it to pick the
	 * action bar style.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Static and never changed in this class; it gates the download entries of the context menu
	 * and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Nothing in this class sets it to true, so onCreateOptionsMenu takes its else branch and
	 * removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * Handler for delayed UI tasks.
	 */
	final Handler handler = new Handler();

	/**
	 * Playlist, which is displayed.
	 */
	Playlist playlist;

	/**
	 * ID of this activity's theme.
	 */
	int themeId = -1;
	
	/**
	 * Index of the current track in the playlist.
	 */
	int trackIndex = -1;
	
	/**
	 * The play mode preference from the settings.
	 */
	PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Reference to the seekbar, which displays track playback progress.
	 */
	SeekBar seekBar;
	
	/**
	 * Reference to the label showing the current playback time.
	 */
	TextView currentTimeText;
	
	/**
	 * Reference to the progress bar, which displays the progress of the file download.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * Reference to the audio playback service.
	 */
	AudioService audioService;
	
	/**
	 * Indicates whether an audio service has been bound to this activity.
	 */
	boolean audioServiceBound;
	
	/**
	 * Indicates that the audio service binding is in progress.
	 */
	boolean audioServiceBinding;
	
	/**
	 * Reference to the cache management service.
	 */
	AudioCacheService cacheService;
	
	/**
	 * Indicates whether a cache service has been bound to this activity.
	 */
	boolean cacheServiceBound;

	/**
	 * Indicates that the cache service binding is in progress.
	 */
	boolean cacheServiceBinding;

	/**
	 * Listener of the play button.
	 */
	private PlayClickListener streamClickListener = new PlayClickListener(this);

	/**
	 * Listener of the pause button.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	/**
	 * Cached reference to the seekbar on the layout.
	 */
	final SeekBar getSeekBar() {
		// Looks the view up only on first use. onStop clears the field, so the first call after a
		// restart finds it again. Callers check the return for null and then use the seekBar field
		// directly, which holds the same view.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache status of the specified URI.
	 * @param uri URI of the file.
	 * @param defaultStatus Status returned when the cache has no status for the file.
	 * @return Cache status of the file, or the default status.
	 */
	final CacheState getCacheStatus(String uri, CacheState defaultStatus) {
		// NONE stands for two cases here: no bound cache service, or a cache with no entry for the
		// URI. Both give the caller's default. Example: the cache reports DOWNLOADED, so
		// DOWNLOADED is returned. The cache reports NONE with default PLAYING, so PLAYING is
		// returned.
		CacheState result = CacheState.NONE;
		if (cacheService != null) {
			result = cacheService.getState(uri);
		}
		
		if (result == CacheState.NONE) {
			result = defaultStatus;
		}
		
		return result;
	}
		
	/**
	 * Updates the user interface to reflect the attributes of the track corresponding to the index.
	 * @param index Index of the current track in the playlist being displayed.
	 */
	private void loadTrack(int index) {
		// Nothing changes when there is no playlist or when getItem gives null for the index.
		// trackIndex is only moved once a real item exists, so the fields never point at a missing
		// item through this path.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.getTitle();
				String description = item.getDescription();
				
				// An absent or empty date leaves date empty, and the date row is hidden further
				// down. A parsed date is shown relative to now at minute resolution with
				// abbreviated units and months. A string DateParser cannot read is shown
				// unchanged.
				String date = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date parsedDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.getDate();
					}
				}

				// Every view lookup is null-checked, so a layout without one of these ids skips
				// that part instead of failing.
				TextView primaryText = (TextView)findViewById(R.id.title_text);
				if (primaryText != null) {
					primaryText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				// trackIndex was just set to a valid index, so the label shows. It is one-based:
				// index 0 in a playlist of 12 passes 1 and 12 to the x_of_y string.
				if (trackIndex != -1 && playlist != null) {
					String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.getCount());
					if (trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView text = (TextView)findViewById(R.id.description_text);
				if (text != null) {
					// A null description gets the no_description string, while an empty one is
					// shown as empty text.
					if (description != null) {
						text.setText(description);
					}
					else {
						text.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistHeadingSeparator = findViewById(R.id.artist_line);
				TextView artist = (TextView)findViewById(R.id.artist_text);
				// artistName is fixed to null here, so the condition is false and the else branch
				// hides the artist heading, its separator line and the artist text.
				String artistName = null;
				if (artistName != null && artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistHeadingSeparator != null) {
						artistHeadingSeparator.setVisibility(View.VISIBLE);
					}
					
					if (artist != null) {
						if (artistName == null) {
							artistName = "";
						}
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistHeadingSeparator != null) {
						artistHeadingSeparator.setVisibility(View.GONE);
					}
					
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// Cached status and stored position are applied first. The live player state
				// below, when the audio service is bound, can then overwrite the status text.
				updateStatusFromCache(item.getUri());
				updateProgressFromCache(item.getUri());

				// The multiplication by 1000 shows that the seek bar counts in thousandths of the
				// item's duration unit. Example: a duration of 90 gives a maximum of 90000. A
				// duration of 0 or less leaves the previous maximum and total time label
				// unchanged.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
					if (getSeekBar() != null) {
						// If available, set the maximum progress period to the duration of the file.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				
				// Both menu refreshes run after trackIndex changes, because download, cancel,
				// delete and go-to-current visibility all depend on which track is displayed.
				updateGotoMenuItem();
				
				updateMenuItems();

				// This state switch matches the STATE_CHANGED handling in AudioServiceReceiver, so
				// opening a track gives the same controls as a live broadcast would. It runs for
				// whatever track the service holds, without checking that it is the displayed one.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlayerState state = audioService.getState();

					// While playing, the periodic progressUpdater is stopped. updateSeekBar
					// instead posts positionUpdater on the seek bar one second later, if the
					// service reports playback.
					if (state == PlayerState.Playing) {
						updateSeekBar();
						stopProgressUpdates();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlayerState.Paused) {
						// Paused turns the periodic progressUpdater on. startProgressUpdates posts
						// it at most once until stopProgressUpdates clears the scheduled flag.
						startProgressUpdates();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == PlayerState.Stopped) {
						resetProgress();
						stopProgressUpdates();	
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						// The buffering message appears only for a downloadable item that is not
						// yet in the cache. A cached file needs no network buffering, so its
						// status text is left as set earlier.
						stopProgressUpdates();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable()) {
								if (cacheService == null || !cacheService.isCached(currentItem.getUri())) {
									String buffering = getString(R.string.buffering);
									setStatusMessage(buffering);
								}
							}
						}
					}
				}
			}
		}
	}
		
	/**
	 * Starts the specified audio service by sending the specified command intent.
	 * @param serviceIntent Intent to pass to the audio service to start playback.
	 */
	private void startAudioService(Intent serviceIntent) {
		// startService delivers the intent's command every time. The bind happens only while
		// unbound, and audioServiceBinding is set first so onStop unbinds even if the connection
		// never completes. When already bound, the seek bar is refreshed at once.
		startService(serviceIntent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Context menu item IDs.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Adds a context menu item.
	 * @param menu Parent context menu.
	 * @param resourceId ID of the context menu item.
	 * @param stringId ID of the label
	 */
	private static void addMenuItem(ContextMenu menu, int resourceId, int stringId) {
		// If an item with this id is already in the menu, nothing is added, so calling it twice
		// for one id leaves a single entry. Items go into group 0 with order 0.
		android.view.MenuItem item = menu.findItem(resourceId);
		if (item == null) {
			menu.add(0, resourceId, 0, stringId);
		}
	}

	/**
	 * Stores the cached reference to the status text label.
	 */
	private TextView statusText;
	
	/**
	 * Sets the status text using a CacheStatus enumeration value.
	 * @param status CacheStatus enumeration value to use as the status text.
	 */
	private void setStatusText(CacheState status) {
		// STOPPED and READY clear the label, so an idle track shows no status. Every other state
		// shows its own label. The view reference is cached and cleared again in onStop.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Starts track playback using the specified mode.
	 * @param mode Player type to use for playback.
	 */
	void startPlayback(PlayerType mode) {
		// An index the playlist rejects makes the whole method do nothing, so no service command
		// or download starts for a missing track.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// With a bound service, the displayed playlist is handed over, the player is reset and
			// autoplay is set before the PLAY intent arrives through startService.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoPlay(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local and external items play directly. The seek bar's position is stored in the
				// cache and passed as SEEK_TO, so playback starts where the bar stands, 0 when
				// there is no bar.
				if (item.isLocal() || item.isExternal()) {
					Intent intent = new Intent("com.beldevo.apps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);

					int progress = getSeekPosition();
					intent.putExtra("com.beldevo.apps.extra.SEEK_TO", progress);
					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), progress);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isStreamable() && item.isDownloadable()) {
					if (cacheService != null) {
						if (cacheService.isCached(item.getUri())) {							
							Intent intent = new Intent("com.beldevo.apps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);

							int progress = getSeekPosition();
							intent.putExtra("com.beldevo.apps.extra.SEEK_TO", progress);
							cacheService.setProgress(item.getUri(), progress);
							// The label follows where the service's current item plays from. If it
							// is this track and remote, the status reads STREAMING, otherwise
							// PLAYING. The stream branch below applies the inverse test with
							// isLocal.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isRemote()) {
								setStatusText(CacheState.STREAMING);
							}
							else {
								setStatusText(CacheState.PLAYING);
							}
							startAudioService(intent);
						}
						else if (mode == PlayerType.STREAM) {
							Intent intent = new Intent("com.beldevo.apps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);

							int progress = getSeekPosition();
							intent.putExtra("com.beldevo.apps.extra.SEEK_TO", progress);
							cacheService.setProgress(item.getUri(), progress);							
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isLocal()) {
								setStatusText(CacheState.PLAYING);
							}
							else {
								setStatusText(CacheState.STREAMING);
							}
							startAudioService(intent);
						}
						else if (isDownloadable(item.getUri())) {
							String uri = item.getUri();
							if (uri != null && uri.length() > 0) {
								if (NetworkChecker.isAvailable(this)) {
									// The seek position is saved before the download starts, so
									// the cache already holds the place to resume from. The third
									// argument to download is true, as on the download-and-play
									// menu path, whose intent fallback sets AUTOPLAY to true.
									cacheService.setProgress(item.getUri(), getSeekPosition());
									if (!cacheService.download(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// Without a bound cache service, none of the downloadable paths can check
						// the cache, so the user is told and nothing starts.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();										
					}
				}
			}
		}
	}

    /**
     * Stores the cached reference to the play button.
     */
    private ImageButton playButton;
    
    /**
     * Stores the cached reference to the pause button.
     */
    private ImageButton pauseButton;
    
    /**
     * Stores the cached reference to the play/pause button view.
     */
    private View buttonsView;
    
    /**
     * Updates the play and pause buttons on the form to reflect the current state.
     * @param isPlaying Value indicating whether the player is in the playing or is in stopped or paused state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Each view is looked up once and kept. After this call exactly one of the play and pause
    	// buttons is visible, as long as both exist.
    	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
        	// A tap on the shared buttons area pauses while playing and plays otherwise, because
        	// the listener is swapped along with the visible button.
        	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : streamClickListener);
        }
        
        if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
	 * Returns a value indicating whether the specified URI can be cached.
	 * @param uri Path to the file which is checked for possible offline cache.
	 * @return Value indicating whether the specified URI can be cached.
	 */
	private boolean isDownloadable(String uri) {
		// Returns false when no cache service is bound. Any state other than the four excluded
		// ones counts as downloadable. Example: NONE, CANCELLED and ERROR give true, and
		// DOWNLOADED gives false.
		boolean result = false;
		
		if (cacheService != null) {
			CacheState status = cacheService.getState(uri);
			result = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED &&
					status != CacheState.PLAYING;
		}
		
		return result;
	}

	/**
	 * Returns a value indicating whether the track being viewed on the form is the track loaded by the player.
	 * @return true if the track being viewed is the player's current track; otherwise, false.
	 */
	boolean isCurrentPlayingTrack() {
		// True only when the service holds a playlist with the same name and sits on the same
		// index. A track with the same index in another playlist does not count.
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.isSameName(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
		}

		return result;
	}

	/**
	 * False when no cache service is bound. Used to offer a cancel entry while a file is either
	 * waiting or transferring.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;

		if (cacheService != null) {
			CacheState status = cacheService.getState(uri);
			result = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Returns the path to the current file that is being viewed on the form.
	 * @return Path to the current file that is being viewed on the form.
	 */
	final String getCurrentUri() {
		// An empty string stands for no playlist. With a playlist, trackIndex must resolve to an
		// item, because getUri is called on the result of getItem without a null check.
		return playlist != null ? playlist.getItem(trackIndex).getUri() : "";
	}

	/**
	 * Indicates whether the specified URI corresponds to the current track being viewed on the form.
	 * @param uri URI to check.
	 * @return true if the specified URI corresponds to the current track being viewed on the form; otherwise false.
	 */
	final boolean isCurrentTrack(String uri) {
		// Null or empty URIs never match, so an empty current URI (no playlist) never counts as
		// the current track.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
		
	/**
	 * Pauses playback of the current track.
	 */
	final void pausePlayback() {
		// The pause goes out only when the service holds this playlist, compared by name, and this
		// track index. Pausing from a page that shows another track does nothing.
		boolean isCurrentTrack = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameName(audioService.getPlaylist())) {
				isCurrentTrack = (audioService.getTrackIndex() == trackIndex);
			}
		}

		if (isCurrentTrack) {
			if (cacheService != null) {
				// The cache is marked PAUSED before the PAUSE intent, so status shown from the
				// cache agrees even before the service reports back.
				cacheService.setState(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.beldevo.apps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Sets a custom status message using the specified message.
	 * @param status Message to display using the status text label.
	 */
	final void setStatusMessage(String status) {
		// Shares the cached statusText view with setStatusText. Free text written here stays until
		// a state update replaces it.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Returns the current position of the seekbar.
	 * @return Seekbar progress, or 0 when the seekbar is not available.
	 */
	private int getSeekPosition() {
		// Reads the same units as the seek bar maximum set in loadTrack and updateSeekBar. 0 when
		// the bar is missing, which makes playback start from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Shows the cache status of the specified file.
	 * @param uri URI of the file.
	 */
	final void updateStatusFromCache(String uri) {
		// Without a bound cache service the status text keeps whatever it showed before.
		if (cacheService != null) {
			setStatusText(cacheService.getState(uri));
		}
	}

	/**
	 * Shows the playback position stored in the cache for the specified file.
	 * @param uri URI of the file.
	 */
	final void updateProgressFromCache(String uri) {
		// Only a stored position above 0 moves the bar. A 0 or missing position leaves both the
		// bar and the current time label as they were.
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}
	
    /**
     * Stores a reference to the audio service.
     */
    private ServiceConnection audioServiceConnection = new audioServiceConnection(this);
    
    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Stores a reference to the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new cacheServiceConnection(this);
	
	/**
	 * Receiver for file download broadcasts.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Receives progress, cancellation and error broadcasts of the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * The activity that registered this receiver. onStart passes this, so fields used without
		 * the episode prefix reach the same object.
		 */
		final Podcast13733_Episode episode;
		
		public FileDownloaderReceiver(Podcast13733_Episode episode) {
			this.episode = episode;
		}
		
		/**
		 * Each handled action first checks that FROM_URI equals the displayed track's URI, so
		 * progress, cancel and error reports for other episodes are ignored.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.beldevo.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String fileUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
	            	if (fileUri.equals(episode.getCurrentUri())) {
	            		long progressBytes = intent.getLongExtra("com.beldevo.apps.extra.PROGRESS_BYTES", 0);
	            		long totalBytes = intent.getLongExtra("com.beldevo.apps.extra.TOTAL_BYTES", 0);

	            		// With a known total, the bar's maximum and progress both go through
	            		// toProgressValue, and the bar hides once the progress value reaches the
	            		// maximum. A total of 0 or less means the size is unknown, so only text is
	            		// shown and the bar is left alone.
	            		if (totalBytes > 0) {
	            			String progressMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
	            			setStatusMessage(progressMessage);

	            			int progressValue = TimeFormatter.toProgressValue(progressBytes);
	            			int maxValue = TimeFormatter.toProgressValue(totalBytes);
	            			if (downloadProgress == null) {
		                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		                	}
		                	if (downloadProgress != null) {
		                		downloadProgress.setMax(maxValue);
		                		downloadProgress.setProgress(progressValue);
		                		downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
		                	}
	            		}
	            		else {
	            			String progressMessage = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
	            			setStatusMessage(progressMessage);
	            		}

	            		// Menu visibility is recomputed on every progress report, because the
	            		// cancel item depends on the live cache state.
	            		updateMenuItems();
	            	}
            	}
	        }
	        else if ("com.beldevo.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fileUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(episode.getCurrentUri())) {
            			// A cancelled download hides the progress bar and shows the CANCELLED
            			// label.
            			setStatusText(CacheState.CANCELLED);
            			if (downloadProgress == null) {
	                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                	}
            			if (downloadProgress != null) {
	                		downloadProgress.setVisibility(View.GONE);
	                	}
	            		updateMenuItems();
            		}
            	}
	        }
	        else if ("com.beldevo.apps.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fileUri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(episode.getCurrentUri())) {
            			// A non-empty error text is shown inside the error_message string.
            			// Otherwise the generic ERROR label is shown.
            			String errorMessage = intent.getStringExtra("com.beldevo.apps.extra.ERROR_MESSAGE");
            			if (errorMessage != null && errorMessage.length() > 0) {
            				String status = context.getString(R.string.error_message, errorMessage);
            				setStatusMessage(status);
            			}
            			else {
            				setStatusText(CacheState.ERROR);
            			}

            			if (downloadProgress == null) {
	                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                	}
            			if (downloadProgress != null) {
	                		downloadProgress.setVisibility(View.GONE);
	                	}
	            		updateMenuItems();
            		}
            	}
	        }
	    }
	}

	/**
	 * Receiver for audio cache broadcasts.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Receives broadcasts of the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The activity that registered this receiver. Some branches call through it and others use
		 * the enclosing activity's members directly; both reach the same object.
		 */
		final Podcast13733_Episode episode;

		public AudioCacheServiceReceiver(Podcast13733_Episode episode) {
			this.episode = episode;
		}

	    /**
	     * Every branch except LOADED compares the broadcast URI with the displayed track's URI, so
	     * only the visible episode reacts.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.beldevo.apps.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
        		// Only a load of the same cache file that onStop saves triggers a menu refresh,
        		// since cache contents decide download and delete visibility.
        		if (filename != null && filename.equals("Podcast13733_cache.dat")) {
            		episode.updateMenuItems();
        		}
        	}
	    	else if ("com.beldevo.apps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (uri != null && uri.length() > 0) {
	            	if (uri.equals(episode.getCurrentUri())) {
	            		episode.updateMenuItems();
	            	}
            	}
	        }
	        else if ("com.beldevo.apps.AudioCache.broadcast.DOWNLOADED".equals(action) 
	        		|| "com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (uri != null && uri.length() > 0) {
	            	if (uri.equals(episode.getCurrentUri())) {
	            		if (downloadProgress == null) {
	                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                	}
	                	if (downloadProgress != null) {
	                		downloadProgress.setVisibility(View.GONE);
	                	}

	            		episode.updateMenuItems();
	            		
	            		// AUTOPLAY is read from the broadcast. The download-and-play paths request
	            		// it, and plain download requests leave it false.
	            		if (intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false)) {
	                		// The audio file has been downloaded successfully. Now play it.
	                		Intent serviceIntent = new Intent("com.beldevo.apps.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

	                		episode.setStatusText(CacheState.PLAYING);
	                		if (uri != null && cacheService != null && playlist != null) {
	                			// -1 marks "no bound player". With a position, the cache stores
	                			// both position and state; without one, only the state changes, so
	                			// an earlier saved position survives.
	                			int progress = -1;
	                			if (audioService != null) {
	                				progress = audioService.getPosition();
	                			}
	                			if (progress != -1) {
	                				cacheService.setProgressState(uri, progress, CacheState.PLAYING);
	                			}
	                			else {
	                				cacheService.setState(uri, CacheState.PLAYING);
	                			}
	                		}
	                		// The PLAY intent carries the displayed track index. The URI check
	                		// above makes it the same track that just finished downloading.
	                		serviceIntent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", episode.trackIndex);
	                		serviceIntent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);

	                		episode.startAudioService(serviceIntent);
	                	}
	                	else {
	                		// Without autoplay, the file is only marked DOWNLOADED, keeping the
	                		// live position when a player is bound.
	                		episode.setStatusText(CacheState.DOWNLOADED);
	                		if (uri != null && cacheService != null && playlist != null) {
	                			int progress = -1;
	                			if (audioService != null) {
	                				progress = audioService.getPosition();
	                			}
	                			if (progress != -1) {
	                				cacheService.setProgressState(uri, progress, CacheState.DOWNLOADED);
	                			}
	                			else {
	                				cacheService.setState(uri, CacheState.DOWNLOADED);
	                			}
	                		}
	                	}
	            	}
            	}
	        }
	        else if ("com.beldevo.apps.AudioCache.broadcast.DELETED".equals(action)) {
	        	String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (uri != null && uri.length() > 0) {
            		if (uri.equals(episode.getCurrentUri())) {
            			// The deleted message is shown first, and a runnable is posted to run 4500
            			// milliseconds later on the shared handler.
            			setStatusMessage(context.getString(R.string.status_deleted));
            			if (handler != null) {
            				handler.postDelayed(new statusResetRunnable(this), 4500);
            			}
            			
            			Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}
	        }
	        else if ("com.beldevo.apps.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            	if (uri != null && uri.length() > 0) {
            		if (uri.equals(episode.getCurrentUri())) {
            			episode.setStatusText(CacheState.CANCELLED);
            			episode.updateMenuItems();
            		}
            	}
	        }
	        else if ("com.beldevo.apps.AudioCache.broadcast.ERROR".equals(action)) {
	        	// Cache errors name the file in the FILE extra, not FROM_URI as the other cache
	        	// actions do.
	        	String uri = intent.getStringExtra("com.beldevo.apps.extra.FILE");
            	if (uri != null && uri.length() > 0) {
            		if (uri.equals(episode.getCurrentUri())) {
            			String errorMessage = intent.getStringExtra("com.beldevo.apps.extra.ERROR_MESSAGE");
    	        		if (errorMessage != null && errorMessage.length() > 0) {
    	        			String status = context.getString(R.string.error_message, errorMessage);
    	        			setStatusMessage(status);
    	        		}
    	        		else {
    	        			episode.setStatusText(CacheState.ERROR);
    	        		}

    	        		episode.updateMenuItems();
            		}
            	}
	        }
	        else if ("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	String fileUri = intent.getStringExtra("com.beldevo.apps.extra.FILE");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(episode.getCurrentUri())) {
            			String statusText = intent.getStringExtra("com.beldevo.apps.extra.STATUS");
            			if (statusText != null) {
            				// The STATUS extra must be the exact name of a CacheState constant.
            				// Enum valueOf throws IllegalArgumentException for any other string.
            				CacheState status = CacheState.valueOf(statusText);
                			episode.setStatusText(status);

                			episode.updateMenuItems();
            			}
            		}
            	}
	        }
	    }
	}

	/**
	 * Receiver for listening for audio service updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * The activity that registered this receiver.
		 */
		final Podcast13733_Episode episode;

		public AudioServiceReceiver(Podcast13733_Episode episode) {
			this.episode = episode;
		}

	    /**
	     * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are acted on.
	     * NOW_PLAYING_TEXT_CHANGED is received and left without action.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.beldevo.apps.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateValue = intent.getStringExtra("com.beldevo.apps.extra.STATE");
	        	int playerType = intent.getIntExtra("com.beldevo.apps.extra.PLAYER_TYPE", 0);
	        	AudioItem currentItem = intent.getParcelableExtra("com.beldevo.apps.extra.CURRENT_ITEM");
	        	
	        	// State is applied only when five things hold: the player type is 2, there is a
	        	// playlist, the item is present, the playlist's current index is the displayed
	        	// track, and that item matches. Any other case resets the display to idle.
	        	if (playerType == 2 
	        			&& episode.playlist != null 
	        			&& currentItem != null 
	        			&& episode.playlist.getCurrentIndex() == episode.trackIndex
	        			&& currentItem.isSameAs(episode.playlist.getCurrentItem())) {
	        		
	        		// The STATE extra must name a PlayerState constant. valueOf throws
	        		// IllegalArgumentException for an unknown name and NullPointerException when
	        		// the extra is missing.
	        		PlayerState state = PlayerState.valueOf(stateValue);
	        		episode.updatePlayPauseButtons(state == PlayerState.Playing);
	        		
	        		if (state == PlayerState.Playing) {
	        			episode.updateSeekBar();
		        		episode.stopProgressUpdates();
		        		episode.setStatusText(episode.getCacheStatus(episode.getCurrentUri(), CacheState.PLAYING));
		        	}
		        	else if (state == PlayerState.Paused) {
		        		episode.startProgressUpdates();
		        		episode.setStatusText(CacheState.PAUSED);
		        	}
		        	else if (state == PlayerState.Stopped) {
		        		episode.resetProgress();
		        		episode.stopProgressUpdates();
		        		episode.setStatusText(episode.getCacheStatus(episode.getCurrentUri(), CacheState.STOPPED));
		        	}
		        	else if (state == PlayerState.Preparing) {
		        		episode.stopProgressUpdates();
		        		
		        		if (episode.playlist != null) {
			        		AudioItem item = episode.playlist.getItem(episode.trackIndex);
		    				if (item != null && item.isDownloadable()) {
			    				if (episode.cacheService == null || !episode.cacheService.isCached(item.getUri())) {
			    					String buffering = episode.getString(R.string.buffering);
			    					episode.setStatusMessage(buffering);
			    				}
		        			}
		        		}
		        	}

	        		// Only the Playing state refreshes the go-to-current item. The playlist's
	        		// current track may have changed to differ from the one displayed.
	        		if (PlayerState.valueOf(stateValue) == PlayerState.Playing) {
	        			episode.updateGotoMenuItem();
	        		}
	        	}
	        	else {
	        		// For a broadcast about another track or player, this page shows the play
	        		// button, a zeroed bar and no progress updates.
	        		episode.resetProgress();
	        		episode.updatePlayPauseButtons(false);
	        		episode.stopProgressUpdates();
	        	}
	        }
	        else if ("com.beldevo.apps.broadcast.POSITION_CHANGED".equals(action)) {
	    		String uri = intent.getStringExtra("com.beldevo.apps.extra.FILE");
	    		// isCurrentTrack rejects null or empty URIs and URIs of other tracks, so positions
	    		// from other episodes move neither the bar nor their cache entry here.
	    		if (episode.isCurrentTrack(uri)) {
	    			int position = intent.getIntExtra("com.beldevo.apps.extra.SEEK_POSITION", 0);
	    			if (episode.getSeekBar() != null) {
		    			episode.seekBar.setProgress(position);
		    			episode.setCurrentTimeText(TimeFormatter.formatTime(position));
		    		}
	    			if (episode.cacheService != null) {
	    				// The position is also written to the cache, so updateProgressFromCache
	    				// can restore it after the activity comes back.
	    				episode.cacheService.setProgress(uri, position);
	    			}
	    		}
	        }
	        else if ("com.beldevo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	
	        }
	        else if ("com.beldevo.apps.broadcast.TRACK_CHANGED".equals(action)) {
	        	int trackIndex = intent.getIntExtra("com.beldevo.apps.extra.TRACK_INDEX", -1);
	        	// Loading again for the same index is skipped. A new index reloads the whole page,
	        	// which also moves trackIndex.
	        	if (trackIndex != episode.trackIndex) {
	        		episode.loadTrack(trackIndex);
	        	}
	        }
	        else if ("com.beldevo.apps.broadcast.ERROR".equals(action)) {
	        	// The error label is shown only while the service is bound.
	        	if (episode.audioService != null) {
	    			episode.setStatusText(CacheState.ERROR);
	    		}
	        }
	    }
	}
	
	/**
	 * Schedules periodic playback progress updates.
	 */
	private ListenerHolder progressUpdater = new ListenerHolder(new progressCallback(this));

	/**
	 * Provides the runnable object for tracking audio playback progress.
	 */
    Runnable positionUpdater = new positionUpdater(this);
	
	/**
	 * Updates the seekbar progress.
	 */
	final void updateSeekBar() {
		// Unlike getSeekBar, this always looks the view up again. Nothing changes until the audio
		// service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
	    	boolean isCurrentTrack = false;
	    	if (playlist != null && playlist.isSameName(audioService.getPlaylist())) {
	    		isCurrentTrack = (audioService.getTrackIndex() == trackIndex);
	    	}

	    	// Live values are used only when the service has loaded this playlist's displayed
	    	// track. Otherwise the position stored in the cache is shown.
	    	if (audioService.isLoaded() && isCurrentTrack) {
	    		// Total track duration is already known.
	    		seekBar.setMax(audioService.getDuration());
	    	
		    	// If there is an available playback position, display it.
		    	int progress = audioService.getPosition();
		    	// A position of 0 or less resets both the bar and the label to 0:00.
		    	if (progress > 0) {
		    		seekBar.setProgress(progress);
	    			setCurrentTimeText(TimeFormatter.formatTime(progress));
		    	}
		    	else {
		    		seekBar.setProgress(0);
		    		setCurrentTimeText("0:00");
		    	}

		    	int duration = audioService.getDuration();
		    	if (duration > 0) {
		    		setTotalTimeText(TimeFormatter.formatTime(duration));
		    	}
		    	else {
		    		setTotalTimeText("0:00");
		    	}

	    		if (audioService.isPlaying()) {
	    			// positionUpdater is posted on the seek bar once, one second ahead, and only
	    			// while the service reports playback.
	    			seekBar.postDelayed(positionUpdater, 1000);
	    		}
	    	}
	    	else {
	    		// Use the playback position stored in the cache.
	    		AudioItem item = null;
	    		// A track without a cache entry, or a page without a bound cache service, starts
	    		// the bar at 0.
	    		if (playlist != null) {
	    			item = playlist.getItem(trackIndex);
	    		}
	    		if (cacheService != null && item != null) {
	    			int progress = cacheService.getProgress(item.getUri());
	    			if (progress > 0) {
			    		seekBar.setProgress(progress);
		    			setCurrentTimeText(TimeFormatter.formatTime(progress));
			    	}
	    			else {
			    		seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
			    	}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	    	}
	    	
	    	// A new change listener is installed on each call, replacing the previous one.
	    	seekBar.setOnSeekBarChangeListener(new seekBarChangeListener(this));

	    	// The pause button shows only when the service is playing this very track. Playback of
	    	// another track leaves the play button visible.
	    	updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    	}
	}
	
	/**
	 * Starts playback progress updates.
	 */
	final void startProgressUpdates() {
		// The scheduled flag keeps the callback from being posted twice. It is posted once with
		// the holder's delay.
		if (progressUpdater != null) {
			if (!progressUpdater.scheduled) {
				progressUpdater.handler.postDelayed(progressUpdater.callback, progressUpdater.delayMillis);
				progressUpdater.scheduled = true;
			}
		}
	}
	
	/**
	 * Stops playback progress updates.
	 */
	final void stopProgressUpdates() {
		// Cancelling needs currentTimeText to be non-null, meaning setCurrentTimeText has already
		// found the label. Until then, calls leave a posted callback in place. The label is made
		// visible again after the cancel.
		if (progressUpdater != null && currentTimeText != null) {
			progressUpdater.handler.removeCallbacks(progressUpdater.callback);
			progressUpdater.scheduled = false;
			
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stores the cached reference to the total time text label.
	 */
	private TextView totalTimeText;
	
	/**
	 * Sets the text of the total time label.
	 */
	private void setTotalTimeText(String timeText) {
		// The view is looked up once and kept for the life of the activity. Nothing happens when
		// the layout lacks the label.
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Sets the text of the current time label.
	 */
	final void setCurrentTimeText(String timeText) {
		// Also used by stopProgressUpdates as the label it makes visible again. The view is looked
		// up once.
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Reset the progress display on the seek bar and playback time displays.
	 */
	final void resetProgress() {
		// Sets the bar to 0 and the label to 0:00, the same text updateSeekBar uses for a zero
		// position.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * These four items come from onCreateOptionsMenu and stay null until the options menu is
	 * built, so the update methods skip them before then.
	 */
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	
	/**
	 * Returns a value indicating whether the playlist being viewed is the playlist loaded by the audio service.
	 * @return true if the playlist being viewed is loaded by the audio service; otherwise false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Compares playlist names only, not track indexes. Stop and rewind use it, so they act on
		// whatever track of this playlist is loaded.
		boolean result = false;
		
		if (audioService != null && playlist != null) {
			result = playlist.isSameName(audioService.getPlaylist());
		}
		
		return result;
	}
	
	/**
	 * Shows or hides the menu item that goes to the current track.
	 */
	final void updateGotoMenuItem() {
		// The item is shown when the service holds this playlist and the playlist's current index
		// differs from the displayed one. Example: current index 3 and displayed index 5 gives
		// validItem true then false, so the item shows. Displayed index 3 hides it. The menu is
		// invalidated only when visibility actually changes.
		if (gotoCurrentMenuItem != null) {
			boolean visible = gotoCurrentMenuItem.isVisible();
			boolean validItem = audioService != null && trackIndex != -1 ? isCurrentPlaylistPlaying() : false;
			if (validItem && playlist != null) {
				validItem = playlist.getCurrentIndex() == trackIndex;
			}
			boolean enableItem = audioService != null && trackIndex != -1 ? isCurrentPlaylistPlaying() && !validItem : false;
			if (visible != enableItem) {
				gotoCurrentMenuItem.setVisible(enableItem);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Computes all three download-related items, then invalidates the options menu at most once,
	 * and only if some visibility changed.
	 */
	final void updateMenuItems() {
		boolean updateOptionsMenu = false;
		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean isDownloadable = false;
	    	
	    	AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Download and cancel require a downloadable item that is not cached yet, delete a cached one.
				boolean cached = cacheService.isCached(currentUri);
				// A downloadable item that is not yet cached qualifies for download and cancel.
				// Delete instead needs an item that is downloadable and cached.
				isDownloadable = item.isDownloadable() && !cached;
			}

			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean enableItem = isDownloadable && isDownloadable(currentUri);
				if (visible != enableItem) {
					downloadMenuItem.setVisible(enableItem);
					updateOptionsMenu = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				// This path shows cancel only for DOWNLOADING. onPrepareOptionsMenu also shows it
				// for QUEUED, and it runs each time the menu is prepared.
				boolean enableItem = isDownloadable && cacheService != null && cacheService.getState(currentUri) == CacheState.DOWNLOADING;
				if (visible != enableItem) {
					cancelDownloadMenuItem.setVisible(enableItem);
					updateOptionsMenu = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean enableItem = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (visible != enableItem) {
					deleteMenuItem.setVisible(enableItem);
					updateOptionsMenu = true;
				}
			}
		}
		else {
			// Without a cache service or playlist, all three items are hidden, and the menu is
			// invalidated only if one was visible.
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				updateOptionsMenu = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				updateOptionsMenu = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				updateOptionsMenu = true;
			}
		}

		if (updateOptionsMenu) {
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Handles the back button and closes the activity.
	 */
	@Override
	public void onBackPressed() {
		// The hook runs before finish.
		ActivityHooks.onBackPressed(this);
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids are the MENU_ constants added in onCreateContextMenu. Any other id goes to the
		// superclass, and its answer is returned.
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_STREAM:
				startPlayback(PlayerType.STREAM);
				break;
			// Download-and-play asks for autoplay, either through the third download argument or
			// through the AUTOPLAY extra on the intent fallback. Playback then starts when the
			// cache reports the file as downloaded.
			case MENU_DOWNLOAD_AND_PLAY:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				}
				else {
					Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.beldevo.apps.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}
				break;
			case MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				}
				else {
					Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.beldevo.apps.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancel is sent only through a bound cache service; without one it does nothing.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
                break;
			case MENU_PLAY:
				// Plain play uses the player type read from preferences in onStart, while the
				// stream entry always forces STREAM.
				startPlayback(playMode);
				break;
			case MENU_PAUSE:
				if (isCurrentPlayingTrack()) {
					pausePlayback();
				}
				break;
			case MENU_STOP:
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent("com.beldevo.apps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case MENU_REWIND:
				// The service seeks to 0 and the playlist's current item, not the displayed one,
				// gets progress 0 in the cache. The visible bar resets only when the displayed
				// track is the one playing.
				if (isCurrentPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentPlayingTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			// Delete goes directly to the bound cache service, or as a DELETE intent that starts
			// the service when not bound.
			case MENU_DELETE:
				if (cacheService != null) {
					cacheService.delete(getCurrentUri());
				}
				else {
					Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.beldevo.apps.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below.
		setContentView(R.layout.podcast_episode_podcast13733);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot read, and
			// the label then keeps its layout color.
			try {
				String color = "#bebebe";				
				statusText.setTextColor(Color.parseColor(color));
			}
			catch (IllegalArgumentException ex) {
				// Keep the default text color.
			}
		}

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(streamClickListener);
        	// Registering the buttons for context menus makes a long press open
        	// onCreateContextMenu, while a tap goes to the click listeners.
        	registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }
		
		// A non-negative theme id picks the action bar title from the theme. Otherwise the app
		// name is used.
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this, "com.beldevo.apps.Podcast13733");
		}
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	String actionBarThemeName = "classic";
	        UiHelper.configureActionBar(actionBar, true, themeHelper.getThemeStyle(this, actionBarThemeName));

        	if (themeId >= 0) {
        		String actionBarTitle = UiHelper.getThemeTitle(this, themeId);
	        	UiHelper.setActionBarTitle(actionBar, actionBarTitle);
	        }
        	else {
        		UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
        	}
        }

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources resources = getResources();
			ImageHelper.setImage(backgroundImage, resources, R.drawable.podcast13733_background_image);
		}

		View background = findViewById(R.id.background_frosting);
        if (background != null) {
			background.setBackgroundColor(0x7F333333);
        }

		// On a new instance, playlist is still null at this point, so both loading blocks are
		// skipped. onStart then loads the restored or intent-supplied track once it has the
		// playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast13733_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		ActivityHooks.onCreate(this);
        // Hardware volume keys adjust the music stream while this page is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Stores the cached reference to the background image layer.
	 */
    private ImageView backgroundImage;

    /**
     * Creates the context menu.
     * @param menu Context menu.
     * @param v View clicked and selected by the user
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only while both the cache service and a playlist are present, so before
		// the services bind the menu has only its header.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// For a downloadable item not yet cached, download, cancel and stream entries come
				// first. Cached or non-downloadable items get play, pause and stop.
				if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					CacheState status;
					String uri = getCurrentUri();
					boolean addOption = false;
					if (cacheService != null) {
						status = cacheService.getState(uri);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						addOption = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED &&
							status != CacheState.PLAYING && status != CacheState.PAUSED;
					}
					if (addOption) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					// isCurrentPlayingTrack is true only with a bound service, so the
					// short-circuit keeps audioService from being read while null.
					if (isCurrentPlayingTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService != null) {
						if (!isCurrentPlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentPlayingTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					}
					else {
						// Here audioService is null, so isCurrentPlayingTrack is false. The
						// negation short-circuits before isPlaying is read, and play is always
						// offered.
						if (!isCurrentPlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind needs a seek bar standing past 0. The seekBar field is null after onStop
				// until the bar is looked up again.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}		
	}
	
	/**
	 * Creates and initializes the specified dialog.
	 * @param id Integer describing the requested dialog.
	 * @return Dialog to be initialized.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Dialog id 0 is built by DialogFactory; other ids go to the superclass.
	    Dialog dialog;
	    switch (id) {
	    	case 0:
	            dialog = DialogFactory.createDialog(this);
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The references stored below let updateMenuItems and onPrepareOptionsMenu change
		// visibility without searching the menu again.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Cache a reference to each of the menu items that need to be updated.
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					  shareActionProvider.setShareHistoryFileName("share_history.xml");
					  // The share text is the title, then artist, album and formatted date in
					  // parentheses when any is present, then a space and the URI. Example: title
					  // Ep 1, artist A, no album and a readable date give "Ep 1 (A, <date>)
					  // <uri>". With no playlist the activity title is used.
					  String text = "";
					  String self = getTitle().toString();
					  if (playlist != null) {
						  AudioItem item = playlist.getItem(trackIndex);
						  if (item != null) {
							  String title = item.getTitle();
							  String artist = item.getArtist();
							  String album = item.getAlbum();
							  String date = item.getDate();
							  boolean hasArtist = artist != null && artist.length() > 0;
							  boolean hasAlbum = album != null && album.length() > 0;
							  boolean hasDate = date != null && date.length() > 0;
							  if (hasArtist || hasAlbum || hasDate) {
								  title = title + " (";
								  if (hasArtist) {
									  title = title + artist;
									  if (hasAlbum) {
										  title = title + ", " + album;
									  }
									  if (hasDate) {
										  Date parsedDate = DateParser.parse(date);
										  if (parsedDate != null) {
											  String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											  title = title + ", " + dateText;
										  }
									  }
								  }
								  else if (hasAlbum) {
									  title = title + album;
									  if (hasDate) {
										  Date parsedDate = DateParser.parse(date);
										  if (parsedDate != null) {
											  String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											  title = title + ", " + dateText;
										  }
									  }
								  }
								  else if (hasDate) {
									  Date parsedDate = DateParser.parse(date);
									  if (parsedDate != null) {
										  String dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										  title = title + dateText;
									  }
								  }
								  title = title + ")";
							  }
							  title = title + " ";
							  text = title + item.getUri();
						  }
					  }
					  else {
						  text = self;
					  }
					  Intent shareIntent = new Intent(Intent.ACTION_SEND);
					  shareIntent.setType("text/plain");
					  // The composed text is wrapped in the listening_to string and set as the
					  // provider's plain-text send intent.
					  shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					  shareActionProvider.setShareIntent(shareIntent);
				}
	        }
        }
        else {
        	// Sharing is disabled, so hide the share option.
        	menu.removeItem(R.id.share);
        }

        UiHelper.addMenuExtras(inflater, menu, true);
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The image and background drawables are released after the superclass call, and the field
		// is cleared so nothing keeps the view's images.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so later getIntent calls see it. The playlist is
		// swapped only when the manager returns one, and an index of -1 keeps the current track.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast13733_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The download, cancel, stop, rewind and delete items act as their context-menu
		// counterparts do. Unknown items go to UiHelper first, then to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences:
	    		startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				}
				else {
					Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.beldevo.apps.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
                break;
	    	case R.id.goto_current_track:
	    		// Jumps to the playlist's current track. -1 means no current track, and a toast is
	    		// shown instead.
	    		if (playlist != null) {
	    			int index = playlist.getCurrentIndex();
	    			if (index != -1) {
	    				loadTrack(index);
	    			}
	    			else {
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		break;
	    	case R.id.stop:
	    		if (isCurrentPlaylistPlaying()) {
	    			Intent intent = new Intent("com.beldevo.apps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
	    		break;
	    	case R.id.rewind:
	    		if (isCurrentPlaylistPlaying()) {
					// isCurrentPlaylistPlaying is true only with a bound service, so audioService
					// is non-null here. Rewind resets the current item's stored position as well as
					// the live player.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentPlayingTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
	    		break;
	    	case R.id.delete:
				if (cacheService != null) {
					cacheService.delete(getCurrentUri());
				}
				else {
					Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.beldevo.apps.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				break;
			default:
				handled = UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		// The hook runs before the superclass call.
		ActivityHooks.onPause(this);
		
		super.onPause();
	}
	
	/**
	 * Prepares a dialog to display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Updates the options menu items before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is shown and sets visibility directly, whatever the cached
		// state. Go-to-current also needs a current index other than -1.
		if (gotoCurrentMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistLoaded = playlist.isSameName(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
	    		gotoCurrentMenuItem.setVisible(playlistLoaded && index != -1 && index != trackIndex);
			}
			else {
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		
		// downloadEnabled must also be true here. Unlike updateMenuItems, cancel shows for both
		// QUEUED and DOWNLOADING.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean isDownloadable = false;
	    	
	    	AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				boolean cached = cacheService.isCached(currentUri);
				isDownloadable = item.isDownloadable() && !cached;
			}
			
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(isDownloadable && isDownloadable(currentUri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved under Track, the key onCreate reads back. -1 is saved when no track was loaded.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
				
		// The hook runs after the superclass call.
		ActivityHooks.onStart(this);

		// The playlist is fetched only when none is held, so a playlist set by onNewIntent is
		// kept.
		if (playlist == null) {
			playlist = Podcast13733_PlaylistManager.getPlaylist();
		}
		
		if (playlist != null) {
			// A track index kept from before, or restored in onCreate, wins over the intent's
			// TRACK_INDEX. The services are not bound yet at this point, so the cache and player
			// parts of loadTrack have nothing to read.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

        // Read on every start, so a preference change made on the preferences screen applies when
        // returning.
        playMode = PodcastPreferences.getPlayerType(this);
		
		// The binding flags keep a second bind from starting before the first connects. onStop
		// clears them, allowing a fresh bind next time.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.beldevo.apps.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Register the audio service receiver to listen for playback updates.
        if (audioServiceReceiver == null) {
	        // Receivers are null after onStop, so each start registers them once, and each stop
	        // unregisters them.
	        IntentFilter intentFilter = new IntentFilter("com.beldevo.apps.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.beldevo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.beldevo.apps.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.beldevo.apps.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.beldevo.apps.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
        }

        // Register the file download receiver to listen for file download events.
        if (fileDownloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
        }

        if (cacheReceiver == null) {
        	// Register the cache update receiver to listen for background service updates.
	        IntentFilter intentFilter = new IntentFilter("com.beldevo.apps.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.ERROR");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.beldevo.apps.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
        }

		// Returns without changes while the audio service is not bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved to the same file name the LOADED broadcast is checked against.
		// Without a bound service, the save is requested by intent.
		if (cacheService != null) {
			cacheService.saveCache("Podcast13733_cache.dat");
		}
		else {
			Intent serviceIntent = new Intent("com.beldevo.apps.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.beldevo.apps.extra.FILENAME", "Podcast13733_cache.dat");
			startService(serviceIntent);
		}
		
		// Unbinding also covers a bind still in progress. The service references are cleared so no
		// method calls them while stopped.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
		
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);		
			cacheReceiver = null;
		}
		
		// Only the status label and seek bar references are dropped here, so those two are looked
		// up again after a restart. The other cached views are kept.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
}

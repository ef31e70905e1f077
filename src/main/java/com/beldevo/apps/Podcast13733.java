/*
 * Shows one podcast's episode playlist in a list and lets the user play, stream, download, rewind,
 * share or set each episode as a sound. The playlist is either built at once from bundled assets,
 * or loaded and expanded asynchronously by a playlist manager service that reports back by
 * broadcast. onStart binds the audio playback and audio cache services and registers four
 * receivers, and onStop undoes all of it, so audioService and audioCacheService are usable only
 * between those calls. Playback commands go out as intents to the audio service, and the receivers
 * write results back into this activity's package-private fields.
 */
package com.beldevo.apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast13733 extends SherlockListActivity implements View.OnClickListener {
	
	//*****************************
	//  Private constants
	//*****************************
	
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * KEY_LIST_INDEX and this key store the first visible row and its pixel offset.
	 * savePlaybackPosition writes them and updateListView restores them, and the current track and
	 * player state keys are written alongside.
	 */
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	/**
	 * File name passed to the playlist manager for every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast13733_playlist.json";

	private static final String PLAYLIST_TYPE = "com.beldevo.apps.Podcast13733_Episode";
	/**
	 * Asset folder of the bundled tracks; it is also prefixed to asset paths when reading track
	 * info.
	 */
	private static final String PLAYLIST_FOLDER = "Podcast13733/podcast_playlist_493471_408968_13733";
	
	//*****************************
	//  Dialogs
	//*****************************
	
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * showDialog(DIALOG_PROGRESS_ID) starts a track info task in onPrepareDialog; dialog id 0 is
	 * built by DialogFactory.
	 */
	static final int DIALOG_PROGRESS_ID = 3;
	
	//*****************************
	//  Context menu item groups
	//*****************************
	
	private static final int GROUP_SET_RINGTONE_ID = 1;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while each item's id
	 * carries the list row position.
	 */
	private static final int GROUP_SET_NOTIFICATION_ID = 2;
	private static final int GROUP_GET_TRACK_INFO_ID = 6;
	private static final int GROUP_SHARE_ID = 4;
	private static final int GROUP_SET_ALARM_ID = 3;
	private static final int GROUP_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int GROUP_DOWNLOAD_ID = 12;
	private static final int GROUP_CANCEL_DOWNLOAD_ID = 13;
	private static final int GROUP_STREAM_ID = 14;
	private static final int GROUP_PLAY_ID = 15;
	private static final int GROUP_PAUSE_ID = 16;
	private static final int GROUP_STOP_ID = 17;
	private static final int GROUP_REWIND_ID = 18;
	private static final int GROUP_DELETE_DOWNLOAD_ID = 19;

	//*****************************
	//  UI/context/activity
	//*****************************
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Static, so it is shared by every instance; it decides whether download entries appear in the
	 * context menu.
	 */
	private static boolean showDownloadOptions = true;
	
	private View trackInfoView;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	
	/**
	 * Package-private so the audio service receiver can move it; onStop clears it.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	
	//*****************************
	//  Playback service
	//*****************************
	
	/**
	 * Store a reference to the audio playback service if it's bound
	 */
	AudioService audioService;

	/**
	 * If true, then the audioService reference is valid and is bound to the activity
	 */
	boolean serviceBound = false;
	
	/**
	 * If true, then the service binding is in progress
	 */
	boolean bindingInProgress = false;
	
	/**
	 * The track info task in progress
	 */
	PlaybackTask currentTask;

	/**
	 * Each receiver is created and registered in onStart only while null, and is unregistered and
	 * nulled in onStop, so each is registered at most once per start.
	 */
	private Podcast13733$AudioServiceReceiver audioServiceReceiver;
	private Podcast13733$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * When a track info request is in progress, remember which item we are getting track info for
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * Connection for the audio playback service; the same object is passed to unbindService in
	 * onStop.
	 */
	private ServiceConnection podcastConnection = new Podcast13733_ServiceConnection(this);

	/**
	 * If true, then the service that downloads and stores audio files is bound.
	 */
	boolean audioCacheBound;
	/**
	 * Set while the cache service bind is pending, so onStart does not bind twice and onStop still
	 * unbinds a pending bind.
	 */
	boolean audioCacheBinding;
	
	private ServiceConnection cacheConnection = new Podcast13733_CacheConnection(this);
	
	/**
	 * Started by the cache receiver when the cache file loads; cancelled and cleared in onStop.
	 */
	CacheLoadTask cacheLoadTask;
	
	/**
	 * The audio cache service
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * If true, the progress indicator is shown as soon as the refresh menu item exists.
	 */
	private boolean refreshProgressPending;
	
	private CallbackDispatcher callbackDispatcher = new CallbackDispatcher(new ActivityCallback(this));

	/**
	 * Set while the activity instance is retained across a configuration change
	 */
	private boolean retainingConfiguration;

	/**
	 * The playlist shown in the list
	 */
	Playlist playlist;

	/**
	 * If true, the playlist is synced with the player service's playlist when the list is next updated.
	 */
	boolean needsPlaylistSync;

	/**
	 * If true, then a refresh action-bar item appears and the playlist can be refreshed
	 */
	private boolean playlistExpandable;

	/**
	 * Remember the scroll position if the list is not showing
	 */
	private Parcelable listState;
	
	/**
	 * The display rotation when the activity was created
	 */
	private int lastRotation = -1;
	
	/**
	 * Handler for update on the UI thread
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Reference to the refresh item on the action-bar that shows the progress indicator
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The id of the theme used at startup
	 */
	int themeId = -1;
	
	/**
	 * If true, the refresh progress action button should be added to the menu
	 */
	private boolean needRefreshAction;

	/**
	 * Track info shown in the dialog. The strings and the dialog's scroll offset are saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * If true, the track info dialog is visible
	 */
	boolean showingTrackInfo;
	
	/**
	 * Refreshed from the preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Added to list row positions to get playlist indexes in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick.
	 */
	private int listOffset;

	boolean active = false;

	/**
	 * These flags decide which context menu entries appear and which chosen groups are acted on.
	 */
	private boolean showRingtoneItems = false;
	private boolean showNotificationItems = false;
	private boolean showAlarmItems = false;
	private boolean showShareItems = true;
	private boolean showShareAction = false;
	
	NameResolver nameResolver;
	
	/**
	 * Last text given to setTrackTitle; saved in onSaveInstanceState and re-applied in onCreate.
	 */
	private String statusText;

	private Podcast13733$PlaylistManagerReceiver playlistManagerReceiver;

	private Podcast13733$SetRingtoneReceiver setRingtoneReceiver;
	
	//**************************************************
	//  Logic
	//**************************************************

	Runnable updateRunnable = new UpdateRunnable(this); 

	
	//**************************************************
	//  Playback control logic
	//**************************************************
	
	/**
	 * Return a string that describes the given item. When possible, the track title is used,
	 * otherwise the location is used. 
	 */
	private String describeItem(AudioItem item) {
		// Stays empty when the item is null or has neither title nor location, which gives the
		// listening_to text with an empty argument.
		String filename = "";
		if(item != null) {
			String trackTitle = item.getTitle();
			if(trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.getAlbum();
				String trackArtist = item.getArtist();
				String trackYear = item.getYear();
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Builds "Title (Album, Artist, date) location" with only the parts present. For
				// example, title "Ep 1", no album, artist "Host" and no year give "Ep 1 (Host) "
				// followed by the location.
				if(hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if(hasAlbum) {
						trackTitle += trackAlbum;
						if(hasArtist) {
							trackTitle += ", " + trackArtist;
						}
						if(hasYear) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date in the device's format.
							trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if(hasArtist) {
							trackTitle += trackArtist;
							if(hasYear) {
								trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if(hasYear) {
								trackTitle += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					trackTitle += ")";
				}
				if(trackTitle.length() > 0) {
					trackTitle += " ";
				}
				filename = trackTitle + item.getLocation();
			} else {
				String title = item.getLocation();
				if(title != null && title.length() > 0) {
					filename = item.getLocation();
				}
			}
		}
		return getString(R.string.listening_to, filename);
	}

	//**************************************************
	//  Ringtone setting
	//**************************************************

	/**
	 * The ringtone type name. Pass in RingtoneManager.TYPE_xxx.
	 */
	private String ringtoneTypeName(int type) {
		String name = null;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Any value other than the three RingtoneManager types throws, so callers must
				// pass one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Set ringtone, notification or alarm sound to the selected item within the playlist.
	 * @param position The item to set the ringtone for
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Make sure the SD card is available, because it is needed to write the ringtone there
		String externalStorageState = Environment.getExternalStorageState();
		// Writing the sound needs mounted external storage; otherwise a toast names the requested
		// sound type.
		boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if(isExternalStorageMounted) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					if(!item.getLocationType().isLiveStream()) {
						// A ringtone can only be set on a device with phone capability
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks
						// a device without phone capability.
						boolean isPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);  
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone type is refused there.
						if(isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService does the work from the item, the playlist folder
							// and the type; its outcome comes back as a broadcast to
							// SetRingtoneReceiver.
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.beldevo.apps.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.beldevo.apps.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							i.putExtra("com.beldevo.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// Show a message because the current item is a live stream and not a downloaded file
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	//**************************************************
	//  Settings and preferences
	//**************************************************
	
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to load the saved playlist file, passing maxAge in
		// milliseconds. PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
		Intent i = new Intent("com.beldevo.apps.Podcast13733.PlaylistManager.action.LOAD", null, this, Podcast13733_PlaylistManager.class);
		i.putExtra("com.beldevo.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.beldevo.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	
	/**
	 * Change the playlist shown in the list view.
	 */
	void updateListView(ListView listView) {
		if(listView != null) {
			// See if we need to create a new list adapter, as opposed to using the existing one
			ListAdapter la = getListAdapter();
			// The first call creates the adapter. Later calls only swap the playlist and, if
			// bound, the cache service into the existing adapter.
			if(la == null) {
				// This is a new list view so set up the adapter
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
			} else {
				// Reset the list adapter's playlist and cache service to refresh the current view
				PlaylistAdapter a = (PlaylistAdapter)getListAdapter();
				if(a != null) {
					a.setPlaylist(playlist);
					if(audioCacheService != null) {
						a.setCacheService(audioCacheService);
					}
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int index = preferences.getInt(KEY_LIST_INDEX, 0);
				int top = preferences.getInt(KEY_LIST_TOP, 0);
				// Restores the scroll position saved by savePlaybackPosition; the defaults put the
				// first row at the top.
				getListView().setSelectionFromTop(index, top);
			}
			
			// If tracks need to sync, then do that
			if(needsPlaylistSync && playlist != null) {
				// The sync flag stays set until the audio service is bound, so a later call can
				// still act on it.
				if(audioService != null) {
					boolean sameName = playlist.isSameName(audioService.getPlaylist());
					// Starts the first track when the service is stopped, or when it is paused on
					// a differently named playlist; a service paused on the same playlist is left
					// alone.
					if(audioService.isStopped() || (audioService.isPaused() && !sameName)) {
						playTrack(0);
					}
					needsPlaylistSync = false;
				}
			}
		}
	}

	/**
	 * Match the current track of the given playlist to the one the audio service is playing,
	 * then hand the playlist to the service.
	 */
	void syncPlaylistWithService(Playlist newPlaylist) {
		// Does nothing when the service is not bound or newPlaylist is null.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.beginSync();
				// Compares against the activity's playlist field, not newPlaylist; callers such as
				// the playlist manager receiver assign the field first.
				if(!servicePlaylist.matches(playlist)) {
					// A playlist with another name is left as the service has it
					if(!servicePlaylist.isSameName(newPlaylist)) {
						// Returning here skips setPlaylist, so the service keeps its own
						// differently named playlist.
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is used only if its item is the
					// service's current item. Otherwise the item is looked up in newPlaylist,
					// first as an item and then by location string.
					if(serviceIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if(serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOf(serviceItem.getLocation());
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's current index unchanged.
					if(newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The service's repeat mode replaces the OFF that callers have just set.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Return true if the file for the given location has been downloaded to the cache
	 */
	boolean isDownloaded(String location) {
		// True only when the cache service is bound, the location is non-empty and the file at the
		// cache's path for it exists on disk.
		return audioCacheService != null && location != null && location.length() > 0 && new File(audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * @param value The new repeat mode
	 * @param prompt The message to display in a toast when repeat mode is changed.
	 * 			If empty or null, then no toast is shown.
	 */
	private void setRepeatMode(RepeatMode value, String prompt) {
		// Applies the mode to the service, the shown playlist and the stored preference, each only
		// where present.
		if(audioService != null) {
			audioService.setRepeatMode(value);
		}
		if(playlist != null) {
			playlist.setRepeatMode(value);
		}
		// Stored in a named shared-preferences file under REPEAT_MODE, using the enum constant's
		// name.
		SharedPreferences settings = getSharedPreferences("com.beldevo.apps.SoundBoardActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor e = settings.edit();
			if(e != null) {
				e.putString("REPEAT_MODE", value.name());
				e.commit();
			}
		}
		
		// Show the message in a toast
		if(prompt != null && prompt.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(prompt);
				toast.show();
			}
		}
	}

	/**
	 * Created lazily by setRepeatMode on the first prompt.
	 */
	private Toast toast = null;

	/** 
	 * Update track title display
	 */
	void setTrackTitle(String s) {
		// statusText is kept even when the view cannot be found, so it can still be saved and
		// re-applied.
		statusText = s;
		// The view is looked up lazily and cached; onStop and playTrack clear the cache to force a
		// fresh lookup.
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/** 
	 * Update current playback time display
	 */
	void setTimeCurrentText(String s) {
		// Same lazy lookup for the time label, which the audio service receiver updates on each
		// position broadcast.
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	//**************************************************
	//  Events
	//**************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
    	// themeId is resolved once; any value other than -1 is kept.
    	if(themeId == -1) {
    		themeId = UiHelper.getThemeId(this);
    	}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// Set theme for action bar widget
			UiHelper.configureActionBar(actionBar, false, themeHelper.getThemeStyle(this, "classic"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast13733_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if(backgroundFrosting != null) {
			// Translucent dark overlay, with alpha 0x7f, drawn over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean restoringTrackInfo;
		// Restores the track info and refresh state from onSaveInstanceState; restoringTrackInfo
		// is true if a track info request or dialog was active.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		needsPlaylistSync = false;
		
		// When the playlist manager is not running, choose between loading a saved expandable
		// playlist and building one from the bundled assets.
		if(!Podcast13733_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable) {
				// Show the refresh button so the playlist can be expanded
				needRefreshAction = true;
				// Load the saved playlist file, with no age allowance while track info is shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the asset folder and shown
				// at once.
				playlist = new PlaylistBuilder(this)
						.setFolder(PLAYLIST_FOLDER)
						.loadTracks(this)
						.setOrderMode(PlaylistOrderMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setType(PLAYLIST_TYPE)
						.build();
				updateListView(listView);
			}
		} else {
			// A running manager means a request is in flight and its broadcast will deliver the
			// playlist. The refresh flags are set only on a fresh start, because saved state has
			// already restored them otherwise.
			if(savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}
			if(Podcast13733_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, showRefreshProgress only sets the pending flag.
				showRefreshProgress();
			}
		}

		// Let the volume controls adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//  Configure for tablets
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		WindowHelper.init(this);

		//  Save the rotation at creation time
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider's intent is built from the playback state at the time the menu is
		// created.
		if(showShareAction) {
			// Attach the share intent to the ShareActionProvider
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		UiHelper.addMenuExtras(inflater, menu, true);
		
		// Keeps a handle to the refresh item so showRefreshProgress can swap in the spinner; a
		// progress request made before the menu existed is applied now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if(item != null) {
    		// The go-to-current-track item appears only when this playlist is the service's and
    		// has a current index.
    		boolean isCurrentPlaylistPlaying = playlist != null && audioService != null && playlist.isSameName(audioService.getPlaylist());
    		boolean isValidIndex = playlist != null && playlist.getCurrentIndex() != -1;
    		boolean show = isCurrentPlaylistPlaying && isValidIndex;
    		item.setVisible(show);
    	}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Return the shuffle mode used for the playlist.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				ShuffleMode newMode = ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
				break;
			}
			// Repeat changes need a playlist; without one the item falls through to UiHelper and
			// the superclass.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				// Go to current track and open that
		    	if(playlist != null && audioService != null) {
		    		boolean isCurrentPlaylistPlaying = playlist.isSameName(audioService.getPlaylist());
		    		int index = playlist.getCurrentIndex();
		    		// The episode activity gets the playlist through the manager's static slot and
		    		// the index as TRACK_INDEX.
		    		if(isCurrentPlaylistPlaying && index != -1) {
		    			Intent intent = new Intent(this, Podcast13733_Episode.class);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				intent.putExtra("TRACK_INDEX", index);
	    				Podcast13733_PlaylistManager.setPlaylist(playlist);
	    				startActivity(intent);
		    		} else {
		    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    		}
		    	} else {
	    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	}
				break;
			}
			case R.id.stop: {
				handled = true;
				// stop all
				if(audioService != null) {
					// Stop is sent as an intent carrying the service's own stop action, not as a
					// direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.preferences: {
				handled = true;
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				break;
			}
			case R.id.share: {
				handled = true;
				startActivity(buildShareIntent());
				break;
			}
			case R.id.refresh: {
				handled = true;
				// Expand the playlist
				savePlaybackPosition();
				// The list position is saved first so updateListView can restore it when the
				// expanded playlist arrives.
				expandPlaylist();
				break;
			}
		}
		// Items not handled here go to UiHelper, then to the superclass.
		return handled || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	private Intent buildShareIntent() {
		String status = "";
		// While the service is active, the service's now-playing text and current location are
		// shared. For example, text "Ep 1" and location "x.mp3" give the listening_to text for "Ep
		// 1", a space, then "x.mp3". A now-playing text equal to no_track is skipped.
		if(audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(status.length() > 0) {
					status += " ";
				}
				status += item.getLocation();
			}
		} else {
			if(playlist != null && playlist.getCurrentIndex() != -1) {
				status = describeItem(playlist.getCurrentItem());
			}
		}
		
		// Falls back to the app's display name when neither source gave any text.
		if(status.length() == 0) {
			status = getString(R.string.listening_to, UiHelper.getDisplayName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, status);
		
		return shareIntent;
	}
	
	private void showRefreshProgress() {
		// Before onCreateOptionsMenu runs there is no item. The pending flag makes that method
		// show the spinner later, and it is saved across recreation.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing the pending flag as well stops a later menu creation from showing a stale
		// spinner.
		refreshProgressPending = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or expand the playlist depending on the playlist manager's state
		if(playlistExpandable) {
			ActivityHooks.onRestart();

			// EXPANDED re-runs the expansion and SAVED reloads the file with a one-day age; any
			// other status leaves the current list.
			PlaylistStatus status = Podcast13733_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} 
		}
	}
	
	final void savePlaylist() {
		Intent i = new Intent("com.beldevo.apps.Podcast13733.PlaylistManager.action.SAVE", null, this, Podcast13733_PlaylistManager.class);
		i.putExtra("com.beldevo.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static slot, which is set before the SAVE
		// request is started.
		Podcast13733_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}
	
	final void expandPlaylist() {
		Intent i = new Intent("com.beldevo.apps.Podcast13733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13733_PlaylistManager.class);
		
		// Builds a playlist with this podcast's folder and modes but without loadTracks; the
		// manager receives the track resource arrays below.
		Playlist newPlaylist = new PlaylistBuilder(this)
					.setFolder(PLAYLIST_FOLDER)
					.setOrderMode(PlaylistOrderMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setType(PLAYLIST_TYPE)
					.build();
		
		if(newPlaylist != null) {
			Podcast13733_PlaylistManager.setPlaylist(newPlaylist);
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13733_track_files);
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13733_track_titles);
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13733_track_descriptions);
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13733_track_types);
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// The manager saves the expanded list under PLAYLIST_FILENAME, so the
			// PLAYLIST_EXPANDED handler does not save it again.
			i.putExtra("com.beldevo.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showRefreshProgress();
		} else {
			// When the builder returns null, the list is refreshed with the playlist already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListView(listView);
		}
	}
	
	/**
	 * Return true if the playlist shown in this activity is the current playlist
	 */
	final boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameName(audioService.getPlaylist());
	}
	
	final void bindPlayerService() {
		// The two flags stop repeated calls, from onStart and from the autoplay path, from binding
		// twice.
		if(!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.beldevo.apps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);
			bindService(intent, podcastConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// listState is set by onSaveInstanceState or onRestoreInstanceState and is used once here.
		if(listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	private void savePlaybackPosition() {
		ListView listView = getListView();
		// Saves the first visible row and its top offset in pixels. For example, row 5 scrolled up
		// 20 px stores index 5 and top -20, which setSelectionFromTop restores.
		int index = listView.getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt(KEY_LIST_INDEX, index);
				editor.putInt(KEY_LIST_TOP, top);
				if(playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the activity moves
				// on.
				editor.commit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field so that onResume can restore it when the activity is not
		// recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if(gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					// The scroll offset is read from the live dialog view only while the dialog is
					// showing.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);

		super.onPause();
		// Runs on every pause, so the list position is stored each time the activity leaves the
		// foreground.
		savePlaybackPosition();
		// Set in onRetainNonConfigurationInstance and reset here.
		retainingConfiguration = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		// Make sure the service is bound
		bindPlayerService();

		// The cache service bind uses the same two-flag guard as bindPlayerService.
		if(!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.beldevo.apps.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldevo.apps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.DELETED");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.LOADED");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.beldevo.apps.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast13733$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldevo.apps.broadcast.STATE_CHANGED");
			filter.addAction("com.beldevo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldevo.apps.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldevo.apps.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldevo.apps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast13733$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldevo.apps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldevo.apps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast13733$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			// Register playlist manager receiver
			IntentFilter filter = new IntentFilter("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast13733$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist that the manager has not saved yet is saved on the way out.
		if(playlistExpandable && !Podcast13733_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		if(cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// Release the service if needed
		if(serviceBound || bindingInProgress) {
			// Unbinds even when only a bind is pending, since bindService was already called.
			unbindService(podcastConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if(adapter != null) {
			// Detaches the name resolver from the adapter while the activity is stopped.
			adapter.setNameResolver(null);
		}
		
		if(audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing these forces setTrackTitle to look the view up again; the seek bar stays null
		// until it is reassigned.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// Cancels an unfinished track info task and drops the item and service references.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		
		if(backgroundImage != null) {
			// Clears both the image and the background drawable before dropping the view
			// reference.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Fix the item index so it matches the index of the target playlist and not the list offset
		int itemIndex = item.getItemId();
		if(itemIndex != -1) {
			itemIndex += listOffset;
		} else {
			return super.onContextItemSelected(item);
		}
		
    	switch(item.getGroupId()) {
	    	case GROUP_SHARE_ID:
	    		// The flag is checked again, so a hidden group does nothing even if selected.
	    		if(showShareItems) {
		    		// Share information about the selected track
		    		Intent shareIntent = null;
		    		if(playlist != null) {
			    		AudioItem selectedItem = playlist.getItem(itemIndex);
			    		if(selectedItem != null) {
			    			String status = describeItem(selectedItem);
			    			
			    			if(status.length() == 0) {
			    				status = getString(R.string.listening_to, UiHelper.getDisplayName(this, themeId));
			    			}
			    			shareIntent = new Intent(Intent.ACTION_SEND);
			    			shareIntent.setType("text/plain");
			    			shareIntent.putExtra(Intent.EXTRA_TEXT, status);
			    		} else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		if(shareIntent != null) {
		    			startActivity(shareIntent);
		    		}
	    		}
	    		break;
	    	case GROUP_SET_RINGTONE_ID:
	    		if(showRingtoneItems) {
		    		// Set ringtone
		    		setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		break;
	    	case GROUP_SET_NOTIFICATION_ID:
	    		if(showNotificationItems) {
		    		// Set notification sound
		    		setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	    	case GROUP_SET_ALARM_ID:
	    		if(showAlarmItems) {
		    		// Set alarm sound
		    		setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	    	case GROUP_PLAY_ID: {
	    		playTrack(itemIndex);
	    		break;
	    	}
	    	case GROUP_PAUSE_ID: {
	    		if(audioService != null && playlist != null) {
	    			boolean sameName = playlist.isSameName(audioService.getPlaylist());
	    			// Pause, stop and rewind act only on the service's current track of this
	    			// same-named playlist.
	    			boolean playing = sameName && playlist.isCurrentIndex(itemIndex);
	    			if(playing) {
	    				audioService.refreshPlaylist();
		    			audioService.setUserAction(true);
	    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_STOP_ID: {
	    		if(audioService != null && playlist != null) {
	    			boolean sameName = playlist.isSameName(audioService.getPlaylist());
	    			boolean playing = sameName && playlist.isCurrentIndex(itemIndex);
	    			if(playing) {
	    				audioService.refreshPlaylist();
		    			audioService.setUserAction(true);
		        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_REWIND_ID: {
	    		if(audioService != null && playlist != null) {
	    			boolean sameName = playlist.isSameName(audioService.getPlaylist());
	    			boolean playing = sameName && playlist.isCurrentIndex(itemIndex);
	    			boolean needsRefresh = false;
	    			if(playing) {
	    				audioService.refreshPlaylist();
	    				audioService.setUserAction(true);
	    				// Rewinding the playing track seeks to 0 and also resets the cache's saved
	    				// progress, which playTrack would otherwise resume from.
	    				audioService.seekTo(0);
	    				if(audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getItemLocation(itemIndex), 0);
	    				}
	    				needsRefresh = true;
	    			} else {
	    				// For a track that is not playing, only its saved progress is reset, and
	    				// only when the cache service is bound.
	    				if(audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getItemLocation(itemIndex), 0);
	    					needsRefresh = true;
	    				}
	    			}
	    			if(needsRefresh) {
		    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    			if(adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_DOWNLOAD_ID: {
	    		if(playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			// Downloads apply only to remote items that are not live streams. The direct
	    			// call is used when the cache service is bound; otherwise a DOWNLOAD intent
	    			// starts the service with AUTOPLAY false.
	    			if(audioItem != null && audioItem.isRemote() && !audioItem.getLocationType().isLiveStream()) {
	    				if(audioCacheService != null) {
	    					audioCacheService.download(audioItem.getLocation(), false, false);
	    				} else {
		    				Intent i = new Intent("com.beldevo.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		i.putExtra("com.beldevo.apps.extra.FROM_URI", audioItem.getLocation());
				    		i.putExtra("com.beldevo.apps.extra.AUTOPLAY", false);
					    	startService(i);
	    				}
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_DOWNLOAD_AND_PLAY_ID: {
	    		// Download and play
	    		if(playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if(audioItem != null && audioItem.isRemote() && !audioItem.getLocationType().isLiveStream()) {
	    				if(audioCacheService != null) {
	    					// With autoplay, the cache receiver starts playback when DOWNLOADED or
	    					// ALREADY_IN_CACHE arrives for this location.
	    					audioCacheService.download(audioItem.getLocation(), false, true);
	    				} else {
		    				Intent i = new Intent("com.beldevo.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		i.putExtra("com.beldevo.apps.extra.FROM_URI", audioItem.getLocation());
				    		i.putExtra("com.beldevo.apps.extra.AUTOPLAY", true);
					    	startService(i);
	    				}
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_STREAM_ID: {
	    		// Stream in response to a context menu
	    		playTrack(itemIndex);
	    		break;
	    	}
	    	case GROUP_DELETE_DOWNLOAD_ID: {
	    		// Delete the item from the cache
	    		if(playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if(audioItem != null) {
	    				if(audioCacheService != null) {
	    					audioCacheService.delete(audioItem.getLocation());
	    				} else {
		    				Intent i = new Intent("com.beldevo.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    		i.putExtra("com.beldevo.apps.extra.FROM_URI", audioItem.getLocation());
					    	startService(i);
	    				}
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_CANCEL_DOWNLOAD_ID: {
	    		// Cancel download
	    		if(playlist != null && audioCacheService != null) {
	    			// Cancelling needs a bound cache service; unlike download and delete, it has
	    			// no intent fallback.
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if(audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.getLocation());
	    			}
	    		}
	    		break;
	    	}
	    	case GROUP_GET_TRACK_INFO_ID: {
	    		if(playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if(audioItem != null) {
    	    			gettingTrackInfoItem = audioItem;
    	    			// Showing the progress dialog calls onPrepareDialog, which starts the
    	    			// track info task for gettingTrackInfoItem.
    	    			showDialog(DIALOG_PROGRESS_ID);
	    			}
	    		}
	    		break;
	    	}
	    	default:
	    		return super.onContextItemSelected(item);
    	}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The offset gives the playlist index, while the entries are added with the raw row
		// position as their id.
		int position = info.position + listOffset;
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Without a bound cache service, only the header and the share entry appear.
			if(audioCacheService != null) {
				// Remote items that are neither local nor cached get download and stream entries;
				// any other item gets play, pause and stop entries.
				boolean notYetCached = item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.getLocation());
				if(notYetCached) {
					if(showDownloadOptions) {
						CacheState state = audioCacheService.getState(item.getLocation());
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play also requires that it is not streaming.
						boolean canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
						
						if(canDownload) {
							if(audioCacheService.getState(item.getLocation()) != CacheState.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = audioCacheService.getState(item.getLocation()) == CacheState.DOWNLOADING;
					if(canCancel) {
						menu.add(GROUP_CANCEL_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheState state = audioCacheService.getState(item.getLocation());
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
					if(canStream) {
						menu.add(GROUP_STREAM_ID, info.position, 0, R.string.audio_context_menu_stream);
					}

					boolean sameName = audioService != null && playlist.isSameName(audioService.getPlaylist());
					boolean playing = sameName && playlist.isCurrentIndex(position);
					
					// This branch checks the service's live state, while the cached branch below
					// checks the playlist's stored player state.
					if(playing && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
					}
					if(playing && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
						// Rewind appears when the service position is past 0, or, for a track that
						// is not current, when the cache holds saved progress.
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getProgress(item.getLocation()) > 0) {
							menu.add(GROUP_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean sameName = audioService != null && playlist.isSameName(audioService.getPlaylist());
					boolean playing = sameName && playlist.isCurrentIndex(position);
					// Set up 'play' menu item
					PlayerState playerState = playlist.getPlayerState();
					
					// Play is hidden only for the current track while it is playing.
					boolean canPlay = !playing || playerState != PlayerState.Playing;
					
					if(canPlay) {
						menu.add(GROUP_PLAY_ID, info.position, 0, R.string.audio_context_menu_play);
					}

					if(playing) {
						if(playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(GROUP_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
						}
						if(playerState != PlayerState.Stopped) {
							menu.add(GROUP_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getProgress(item.getLocation()) > 0) {
							menu.add(GROUP_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for files the cache reports as cached.
					if(item != null && audioCacheService.isCached(item.getLocation())) {
						menu.add(GROUP_DELETE_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid row, whatever the cache state.
			if(showShareItems) {
				menu.add(GROUP_SHARE_ID, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index is ignored and only the superclass is called.
		int index = listOffset + position;
		if(index >= 0) {
		    Intent intent = new Intent(this, Podcast13733_Episode.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.putExtra("TRACK_INDEX", index);
		    // Hand the playlist to the episode activity
			Podcast13733_PlaylistManager.setPlaylist(playlist);
			// The playlist is handed over through the static slot before ActivityHooks runs the
			// deferred start of the episode activity.
			ActivityHooks.runDeferred(this, new DeferredStart(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 0:
			{
				dialog = DialogFactory.createDialog(this);
				break;
			}
			case DIALOG_PROGRESS_ID : 
			{
				dialog = new ProgressDialog(this);
				final ProgressDialog dialog_progress = (ProgressDialog)dialog;
				dialog_progress.setMessage(getString(R.string.getting_track_info));
				dialog_progress.setIndeterminate(true);
				dialog_progress.setOnCancelListener(new ProgressCancelListener(this));
				break;
			}
			case DIALOG_TRACK_INFO_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO_ID: {
				// The fields are filled only while showingTrackInfo is set.
				if(showingTrackInfo) {
					if(trackInfoView != null) {
						// Set the various track info fields that were passed in
						TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(titleView != null) {
							// Each optional section (artist, album, year, shoutcast, description)
							// shows its heading, separator and text only when its string is
							// non-empty, and hides all three otherwise.
							if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							} else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if(artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if(albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if(albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0) {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if(yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if(yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if(shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
									
								ScrollView descriptionScrollingText = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(descriptionScrollingText != null) {
									// Posting runs the scroll runnable on the UI thread after the
									// current layout work.
									ScrollRunnable r = new ScrollRunnable(this, descriptionScrollingText);
									descriptionScrollingText.post(r);
								}
							}
						} else {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if(descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_PROGRESS_ID: {
				final AudioItem item = gettingTrackInfoItem;
				if(item != null) {
					// Live streams are read from the location by LoadTaskStream, assets through an
					// AssetFileDescriptor, and other items by location.
					if(item.getLocationType().isLiveStream()) {
						// Remember which item had track info retrieved for it
						gettingTrackInfoItem = item;
						StreamCallback c = new StreamCallback(this, item);
						LoadTaskStream task = new LoadTaskStream(c);
						currentTask = task;
						task.execute(item.getLocation());
					} else {
						// Remember which item had track info retrieved for it
						gettingTrackInfoItem = item;
						FileLoadCallback c = new FileLoadCallback(this, item);
						if(item.isAsset()) {
							LoadTaskWithAsset task = new LoadTaskWithAsset(c);
							currentTask = task;
							try {
								String path = item.getLocation();
								String folder = playlist.getFolder();
								if(folder != null && !"".equals(folder)) {
									// Asset paths are relative to the playlist folder; for
									// example, folder "a" and location "b.mp3" open "a/b.mp3".
									path = folder + "/" + path;
								}
								AssetFileDescriptor fileDesc = getAssets().openFd(path);
								task.execute(fileDesc);
							} catch (IOException e) {
								// On failure the task and item are cleared and an error runnable
								// is posted instead of reporting inside dialog preparation.
								e.printStackTrace();
								currentTask = null;
								gettingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new TrackInfoErrorRunnable(this, item));
								}
							}
						} else {
							LoadTask task = new LoadTask(c);
							currentTask = task;
							task.execute(item.getLocation());
						}
					}
				} else {
					if(handler != null) {
						// With no item chosen, a runnable is posted to report it.
						handler.post(new NoItemSelectedRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Start playing the track at the given index of the playlist.
	 * @param index The index within the list of available audio items
	 */
    final void playTrack(int index) {
    	if(playlist != null) {
			// The current index is set before the service gets the playlist, so the playlist and
			// TRACK_INDEX agree.
			playlist.setCurrentIndex(index);
		}
    	AudioItem item = (AudioItem)getListAdapter().getItem(index);
    	if(item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.refreshPlaylist();
    		audioService.setUserAction(true);
    		
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", index);
    		
    		// Resume from the position saved by the audio cache, if any
    		if(audioCacheService != null) {
    			// Saved progress resumes playback; a value of 0 is sent as SEEK_TO too, since only
    			// negative values are skipped.
    			int seekPos = audioCacheService.getProgress(item.getLocation());
    			if(seekPos >= 0) {
    				intent.putExtra("com.beldevo.apps.extra.SEEK_TO", seekPos);
    			}
    		}
    		
    		startService(intent);

    		// Forces setTrackTitle to find the view again.
    		trackTitleView = null;
    		if(!serviceBound) {
    			// If the service is not bound yet, it is bound with the same play intent, and
    			// bindingInProgress stops bindPlayerService from binding again.
    			bindingInProgress = true;
    			bindService(intent, podcastConnection, Context.BIND_AUTO_CREATE);
    		}
		}
	}

	//************************************************************************************
	//   Player control event handlers
	//************************************************************************************

	/**
	 * Handles click events from player control buttons
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			if(viewId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
		    		audioService.refreshPlaylist();
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		// Play resumes the playlist's current index, or index 0 without a playlist.
		    		intent.putExtra("com.beldevo.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.beldevo.apps.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if(viewId == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(viewId == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// the selection moves in the local playlist and the list redraws.
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.next(PlaylistAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.indicator_shuffle_box) {
				ShuffleMode currentMode = getShuffleMode();
				if(currentMode == ShuffleMode.SEQUENTIAL) {
					ShuffleMode newMode = ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if(viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
				// toast; no playlist counts as OFF.
				RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch(currentMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

}

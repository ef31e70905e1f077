/*
 * Runs load, save and expand requests one at a time on the IntentService worker thread, on a
 * Playlist handed in and out through a static field. Each request sets the static status and ends
 * with a broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, or
 * ERROR with the failed status name. Saved playlists are JSON files in the app's files directory.
 * Expanding rebuilds the items from resource arrays and reads each podcast feed's item entries
 * over the network.
 */
package com.beldevo.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads, saves and expands the list screen's playlist off the main thread; the playlist itself is handed over through a static.
 */
public class Podcast13733_PlaylistManager extends IntentService {
	private static final String ACTION = "com.beldevo.apps.Podcast13733.PlaylistManager.action.";
	private static final String EXTRA = "com.beldevo.apps.PlaylistManager.extra.";
	private static final String BROADCAST = "com.beldevo.apps.Podcast13733.PlaylistManager.broadcast.";

	// The hand-over, the status and the count of queued intents last as long as the process
	private static volatile Playlist playlist;
	private static volatile PlaylistStatus status = PlaylistStatus.NONE;
	private static final AtomicInteger pending = new AtomicInteger();

	public Podcast13733_PlaylistManager() {
		super("Podcast13733_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * True from the moment an intent is queued until its handling ends, across all queued intents.
	 */
	static boolean isActive(Context context) {
		return pending.get() > 0;
	}

	static boolean isExpanding(Context context) {
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaved(Context context) {
		return status == PlaylistStatus.SAVED;
	}

	static PlaylistStatus getStatus(Context context) {
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counted from here, so a queued intent already makes the manager active
		pending.incrementAndGet();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The finally block balances the increment in onStartCommand even when handling throws; a
		// null intent is still counted down.
		try {
			if(intent != null) {
				handle(intent, intent.getAction(), intent.getStringExtra(EXTRA + "FILENAME"));
			}
		} finally {
			pending.decrementAndGet();
		}
	}

	private void handle(Intent intent, String action, String filename) {
		if((ACTION + "LOAD").equals(action)) {
			status = PlaylistStatus.LOADING;
			try {
				File file = new File(getFilesDir(), filename);
				// The file is used only when younger than the max age; with the default of 0 an
				// existing file counts as stale unless its time lies ahead of the clock.
				long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
				if(file.isFile() && System.currentTimeMillis() - file.lastModified() < maxAge) {
					playlist = fromJson(new JSONObject(read(file)));
					status = PlaylistStatus.LOADED;
					send("PLAYLIST_LOADED", null);
				} else {
					status = PlaylistStatus.NOT_LOADED;
					send("PLAYLIST_NOT_LOADED", null);
				}
			} catch(Exception e) {
				// Unreadable JSON, a missing file or an unknown location type all end here, and
				// the hand-over is left untouched because it is assigned only after parsing
				// succeeds.
				fail(PlaylistStatus.ERROR_LOADING, e);
			}
		} else if((ACTION + "SAVE").equals(action)) {
			save(filename);
		} else if((ACTION + "EXPAND").equals(action)) {
			status = PlaylistStatus.EXPANDING;
			// The same object is refilled and put back, so holders of the hand-over see the new
			// items; a null hand-over fails inside the try as ERROR_EXPANDING.
			Playlist expanded = playlist;
			try {
				// The items are gathered first, so a failure leaves the handed playlist as it was
				List<AudioItem> items = expand(intent);
				expanded.clearItems();
				for(AudioItem item : items) {
					expanded.addItem(item);
				}
			} catch(Exception e) {
				fail(PlaylistStatus.ERROR_EXPANDING, e);
				return;
			}
			playlist = expanded;
			status = PlaylistStatus.EXPANDED;
			// Saving runs before the expanded broadcast and overwrites the status with SAVED or
			// ERROR_SAVING; PLAYLIST_EXPANDED is sent either way.
			if(intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
				save(filename);
			}
			send("PLAYLIST_EXPANDED", null);
		}
	}

	private void save(String filename) {
		status = PlaylistStatus.SAVING;
		try {
			// SAVED is set and broadcast before the stream closes; an exception from close is
			// still reported as ERROR_SAVING.
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
			try {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
				status = PlaylistStatus.SAVED;
				send("PLAYLIST_SAVED", null);
			} finally {
				out.close();
			}
		} catch(Exception e) {
			fail(PlaylistStatus.ERROR_SAVING, e);
		}
	}

	private void fail(PlaylistStatus error, Exception e) {
		Log.w("Podcast13733_PlaylistManager", error.name(), e);
		status = error;
		send("ERROR", error.name());
	}

	private void send(String name, String statusName) {
		// Receivers match on the action with the default category; only errors carry the STATUS
		// extra.
		Intent i = new Intent(BROADCAST + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if(statusName != null) {
			i.putExtra(EXTRA + "STATUS", statusName);
		}
		sendBroadcast(i);
	}

	/**
	 * Builds the items from the four arrays named in the intent; a podcast entry becomes its feed's episodes.
	 */
	private List<AudioItem> expand(Intent intent) throws Exception {
		Resources res = getResources();
		// A missing extra gives resource id 0, which getStringArray rejects, so the expand fails
		// as ERROR_EXPANDING.
		String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
		String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
		String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
		String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
		List<AudioItem> items = new ArrayList<AudioItem>();
		for(int i = 0; i < files.length; i++) {
			// Here a missing title, description or type is null, not the empty string the builder
			// uses.
			String type = i < types.length ? types[i] : null;
			if("podcast".equals(type)) {
				readFeed(files[i], items);
			} else {
				items.add(AudioItem.fromTrack(files[i], i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null, type));
			}
		}
		return items;
	}

	private static void readFeed(String address, List<AudioItem> items) throws Exception {
		// The status code is not checked; an error response throws from getInputStream. Connecting
		// may take 15 s and each read 30 s.
		HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			// Without namespace processing the tag names keep their prefix, as in itunes:duration
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// With a null encoding the parser works it out from the document itself.
			parser.setInput(in, null);
			String album = null;
			String title = null;
			String description = null;
			String date = null;
			String url = null;
			String duration = null;
			String author = null;
			boolean inItem = false;
			for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if(event == XmlPullParser.START_TAG) {
					if("item".equals(name)) {
						inItem = true;
						// Each item starts from empty fields, so nothing carries over from the
						// previous episode.
						title = description = date = url = duration = author = null;
					} else if(!inItem) {
						// The channel's first title is the album of every episode
						if("title".equals(name) && album == null) {
							album = parser.nextText().trim();
						}
					} else if("title".equals(name)) {
						title = parser.nextText().trim();
					} else if("description".equals(name)) {
						description = parser.nextText().trim();
					} else if("pubDate".equals(name)) {
						date = parser.nextText().trim();
					} else if("enclosure".equals(name)) {
						// Only the url attribute is read, so the parser stays on the enclosure's
						// start tag.
						url = parser.getAttributeValue(null, "url");
					} else if("itunes:duration".equals(name)) {
						duration = parser.nextText().trim();
					} else if("itunes:author".equals(name) || ("author".equals(name) && author == null)) {
						// itunes:author always wins, while a plain author counts only when none
						// was read yet; given author then itunes:author, the second replaces the
						// first.
						author = parser.nextText().trim();
					}
				} else if(event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					// An item without an enclosure has nothing to play
					if(url != null) {
						AudioItem item = new AudioItem(url.trim(), title, description, LocationType.REMOTE);
						item.setDate(date);
						item.setDuration(toSeconds(duration));
						item.setArtist(author);
						item.setAlbum(album);
						items.add(item);
					}
				}
			}
		} finally {
			if(in != null) {
				in.close();
			}
			connection.disconnect();
		}
	}

	/**
	 * Reads h:mm:ss, mm:ss or plain seconds; 0 when it can't.
	 */
	private static int toSeconds(String duration) {
		int seconds = 0;
		try {
			// Each colon part shifts the total by 60: 1:02:03 gives (1*60+2)*60+3 = 3723 and 45:10
			// gives 2710; a null input or a non-number part returns 0.
			for(String part : duration.split(":")) {
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
		} catch(RuntimeException e) {
			return 0;
		}
		return seconds;
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The whole file is read into memory and decoded as UTF-8, matching the bytes save
			// writes.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Only name, folder, type, current index and items are written; repeat, shuffle and order
	 * modes and player state are left out, so a loaded playlist starts with OFF, SEQUENTIAL,
	 * MANUAL and Stopped.
	 */
	private static JSONObject toJson(Playlist list) throws JSONException {
		JSONArray items = new JSONArray();
		for(AudioItem item : list.getItems()) {
			// The location type is stored by its enum name so fromJson can restore it with
			// valueOf.
			items.put(new JSONObject()
					.put("location", item.getLocation())
					.put("title", item.getTitle())
					.put("description", item.getDescription())
					.put("artist", item.getArtist())
					.put("album", item.getAlbum())
					.put("year", item.getYear())
					.put("date", item.getDate())
					.put("duration", item.getDuration())
					.put("locationType", item.getLocationType().name()));
		}
		return new JSONObject()
				.put("name", list.getName())
				.put("folder", list.getFolder())
				.put("type", list.getType())
				.put("currentIndex", list.getCurrentIndex())
				.put("items", items);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// A missing value was null when saved: put drops null values
		Playlist list = new Playlist(json.optString("name", null), json.optString("folder", null), json.optString("type", null));
		JSONArray items = json.getJSONArray("items");
		for(int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			// locationType is required: a missing key or an unknown name throws, and the load
			// fails.
			AudioItem item = new AudioItem(o.optString("location", null), o.optString("title", null), o.optString("description", null), LocationType.valueOf(o.getString("locationType")));
			item.setArtist(o.optString("artist", null));
			item.setAlbum(o.optString("album", null));
			item.setYear(o.optString("year", null));
			item.setDate(o.optString("date", null));
			// A missing duration reads as 0.
			item.setDuration(o.optInt("duration"));
			list.addItem(item);
		}
		// A missing index becomes -1, Playlist's value for no current track.
		list.setCurrentIndex(json.optInt("currentIndex", -1));
		return list;
	}
}

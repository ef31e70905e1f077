package com.beldevo.apps;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory: one CacheItem per uri. It travels to the saver and back from the loader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * One shared instance, so a setter on it would change it for every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> entries = new HashMap<>();
	private CacheListener listener;

	/**
	 * A setter on an unknown uri creates its entry. The saver may be writing this map on its own
	 * thread, so entries are added and written under the same lock.
	 */
	private synchronized CacheItem entry(String uri) {
		CacheItem item = entries.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			entries.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		// An unknown uri gets a fresh item that is not stored, so writing to it changes nothing.
		CacheItem item = entries.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressState(String uri, int progress, CacheState state) {
		entry(uri).progress = progress;
		// The progress is stored before the listener hears of the state.
		setState(uri, state);
	}

	@Override
	public void setState(String uri, CacheState state) {
		entry(uri).state = state;
		// Only state changes reach the listener; progress, path and flag changes are silent.
		if (listener != null) {
			listener.onStateChanged(uri, state);
		}
	}

	@Override
	public void setFilePath(String uri, String path) {
		entry(uri).filePath = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		// True for any uri a setter has touched, even if it holds only defaults.
		return entries.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public int getProgress(String uri) {
		return getItem(uri).progress;
	}

	@Override
	public CacheState getState(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	@Override
	public String getTempPath(String uri) {
		// The name is URLUtil's guess from the uri alone, with no content type or disposition.
		return getDirectory() + "/" + URLUtil.guessFileName(uri, null, null);
	}

	/**
	 * The cache file: the entry count, then per entry the uri, the state name, the position, the
	 * file path and the downloaded flag.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Entries come out in HashMap order, which can differ between saves; readFrom doesn't
		// depend on it.
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			// States are stored by name, so renaming or removing a CacheState breaks reading older
			// files.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of 0 or less gives an empty map.
		for (int i = in.readInt(); i > 0; i--) {
			// A uri repeated in the data overwrites its earlier entry.
			CacheItem item = map.entry(in.readUTF());
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every entry is written in the cache file's format; the listener stays behind.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Writing to memory doesn't throw, so this only rewraps the checked exception.
			throw new IllegalStateException(e);
		}
		// One length-prefixed array, so the creator gets back exactly these bytes.
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// The new map has no listener.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

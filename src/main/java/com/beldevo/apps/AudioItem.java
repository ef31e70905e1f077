package com.beldevo.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or episode of a playlist. Its location is also its uri, the key of the audio cache.
 */
public class AudioItem implements Parcelable {

	private final String location;
	private final String title;
	private final String description;
	private final LocationType locationType;
	private String artist;
	private String album;
	private String year;
	/**
	 * The date as the feed gives it, unparsed.
	 */
	private String date;
	/**
	 * Duration in seconds, 0 when unknown.
	 */
	private int duration;

	public AudioItem(String location, String title, String description, LocationType locationType) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.locationType = locationType;
	}

	/**
	 * Builds an item from one entry of a screen's track arrays. The type "stream" marks a live
	 * stream; otherwise the address tells a remote file, a device file or an asset apart.
	 */
	public static AudioItem fromTrack(String file, String title, String description, String trackType) {
		LocationType type;
		// Checked first, so a live stream over http stays a live stream.
		if ("stream".equals(trackType)) {
			type = LocationType.LIVE_STREAM;
		} else if (isHttp(file)) {
			type = LocationType.REMOTE;
		} else if (file != null && file.startsWith("/")) {
			type = LocationType.EXTERNAL;
		} else {
			// Anything else, a null file included, is taken as an asset name.
			type = LocationType.ASSET;
		}
		return new AudioItem(file, title, description, type);
	}

	private static boolean isHttp(String s) {
		return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
	}

	public String getLocation() {
		return location;
	}

	/**
	 * The same string as the location; the cache and the broadcasts key on it.
	 */
	public String getUri() {
		return location;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public boolean isRemote() {
		// Goes by the address, so a live stream over http is remote as well.
		return isHttp(location);
	}

	public boolean isAsset() {
		return locationType == LocationType.ASSET;
	}

	public boolean isExternal() {
		return locationType == LocationType.EXTERNAL;
	}

	public boolean isLocal() {
		return isAsset() || isExternal();
	}

	/**
	 * A remote file that can be downloaded to the cache. Live streams never end, so they can't.
	 */
	public boolean isDownloadable() {
		// E.g. an http episode is downloadable; an http live stream is not.
		return isRemote() && !locationType.isLiveStream();
	}

	public boolean isStreamable() {
		return locationType.isLiveStream();
	}

	/**
	 * Two items are the same when they point at the same location.
	 */
	public boolean isSameAs(AudioItem other) {
		// A null location matches nothing, not even another null location.
		return other != null && location != null && location.equals(other.location);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls, or one object passed twice, count as the same.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The creator reads the fields back in exactly this order.
		dest.writeString(location);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(locationType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(date);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, matching the write order: location, title,
			// description, type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), LocationType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

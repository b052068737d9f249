package com.fenviren.teloletbuspariwisata;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist.
public class AudioItem implements Parcelable {

    // The track kinds named by the words of the Audio1445xx_track_types arrays.
    public enum StreamType {
        ASSET,      // a bundled file: asset audioFolder + "/" + uri
        URL,        // a remote file that may be downloaded to the cache
        STREAM,     // a live stream
        PLAYLIST;   // an M3U list, expanded into its tracks

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    // a non-null "no item"
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    // a remote file that may be downloaded to the cache
    public boolean isCacheable() {
        return streamType == StreamType.URL;
    }

    // the uri is a web link worth sharing
    public boolean hasShareableUri() {
        return isWebUri(uri);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && streamType == other.streamType && equal(uri, other.uri)
                && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

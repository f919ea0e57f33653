/*
 * Holds one playlist track as a value object with public fields, filled directly or through the
 * nested Builder. Identity comes in two strengths: isSameAs and areSame compare only the uri,
 * while equals and hashCode compare every field. So an episode whose title was refreshed still
 * matches its older copy under isSameAs but not under equals. The type predicates group the five
 * kinds of track for playback and caching decisions. The Parcelable pair writes and reads the
 * fields in one fixed order so that items can be passed as intent extras.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is found ({@link #uri} and {@link #type}) and what is shown
 * of it. Items travel between the screens and the services as Parcelable extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names are the entries of {@code R.array.Podcast39473_track_types}.
     */
    public enum Type {
        /** An RSS 2.0 feed whose items the playlist expander turns into remote files. */
        RSS_FEED,
        /** An audio file on a web server, streamed or downloaded. */
        REMOTE_FILE,
        /** A stream that has no end, played but never downloaded. */
        LIVE_STREAM,
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Collects what a track is built from; {@link #build()} makes the item. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * Copies only uri, title, description and type. On the built item artist, album, author
         * and pubDate stay null and duration stays 0, so callers set those fields directly
         * afterwards.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    /** The publication date as the feed gives it (RFC-822 text). */
    public String pubDate;
    /** The length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    /**
     * Package-private, so code outside the package gets items through Builder, empty() or CREATOR.
     */
    AudioItem() {
    }

    /** An item with nothing set; it is the same as no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when both are null or both name the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers the case where both are null. When only b is null, isSameAs returns false.
        // When only a is null, the right operand short-circuits to false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** True when the other item names the same uri; the other fields may differ. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two items without a uri count as the
        // same track, including two empty() items.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /** Played from a server: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /** Played from the device itself: an asset or a local file. */
    public boolean hasLocalCopy() {
        return type == Type.ASSET || type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the audio cache can download; live streams are not. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** Packaged with the app, that is, an asset. */
    public boolean isBundled() {
        return isAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // This check has to stay in step with hashCode. A field added here must also be added
        // there, or equal items could hash differently.
        return duration == other.duration
                && type == other.type
                && EqualsUtils.areEqual(uri, other.uri)
                && EqualsUtils.areEqual(title, other.title)
                && EqualsUtils.areEqual(description, other.description)
                && EqualsUtils.areEqual(artist, other.artist)
                && EqualsUtils.areEqual(album, other.album)
                && EqualsUtils.areEqual(author, other.author)
                && EqualsUtils.areEqual(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (pubDate != null ? pubDate.hashCode() : 0);
        // The 31 * result chain may overflow, but int overflow only wraps, and a hash code can
        // take any int value.
        result = 31 * result + duration;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly. A Parcel
        // carries no field names, so adding or reordering a field on one side alone shifts every
        // later value.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(duration);
        // type is written as its constant name, with null kept as null, so the reader can rebuild
        // it with valueOf.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that matches no Type constant, so
            // the names written and read must come from the same enum.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one podcast playlist's tracks, the index of its current track and its shuffle, repeat and
 * expansion modes, as public fields shared on the main thread. Two nested helpers produce
 * playlists. PlaylistExpander collects track resources, fetches each RSS feed among them on the
 * calling thread and builds a Playlist of the episodes. PlaylistLoader writes a Playlist as JSON
 * through toJson and reads it back through fromJson; the Playlist(PlaylistLoader, Context)
 * constructor then copies the loaded fields. Either helper can be cancelled from another thread
 * through a volatile state field, which its long-running methods check between steps.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's list of tracks with the current position in it and the modes it is played in.
 * A {@link PlaylistExpander} builds a playlist, fetching the episodes of a feed; a
 * {@link PlaylistLoader} saves it to and loads it from a JSON file in the app's files dir.
 */
public class Playlist {

    /**
     * Tag for the warnings logged when a feed or a saved file can't be turned into a playlist.
     */
    private static final String TAG = "Playlist";

    /**
     * These enums are saved by constant name and read back with valueOf, so renaming a constant
     * makes saved files that use the old name fail to load.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** What makes the playlist be expanded again: the user, with the refresh action. */
    public enum ExpandTrigger {MANUAL}

    /** Why the playlist moves to another track. */
    public enum AdvanceReason {MANUAL}

    /** Tells playlists apart: two playlists with the same id are the same list. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    /** The assets folder the asset tracks are in; null for none. */
    public String folder;
    /**
     * Also becomes the id of a built playlist that was given no id, and appears in log messages.
     */
    public String name;
    /** The episode screen that shows this playlist's tracks. */
    public String activityClassName;
    /** An activity whose class name contains this may take the playlist over from the service. */
    public String activityClassFilter;
    /**
     * The playlist whose name, folder, activity classes, trigger and modes this one carries: the
     * seed an expansion started from, or the playlist itself.
     */
    public Playlist source;
    /**
     * Starts as an empty list, so a playlist with no tracks reports a count of 0 instead of
     * failing.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** When the tracks were built, in milliseconds; the age of a saved playlist counts from it. */
    public long lastModified;
    public ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written to the saved file, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * May hold any value, since setCurrentIndex doesn't check it; getTrack returns null for an
     * index outside the list.
     */
    private int currentIndex = -1;

    /**
     * Points source at the playlist itself, so a playlist built without a seed carries itself.
     */
    private Playlist() {
        source = this;
    }

    /** The playlist the loader has read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies field by field from the loader's playlist; the track list is shared, not copied,
        // while source and playerState keep this object's defaults.
        this();
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        imageUrl = loaded.imageUrl;
        folder = loaded.folder;
        name = loaded.name;
        activityClassName = loaded.activityClassName;
        activityClassFilter = loaded.activityClassFilter;
        items = loaded.items;
        lastModified = loader.timestampMillis;
        expandTrigger = loaded.expandTrigger;
        expandState = loaded.expandState;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
    }

    /** True when the podcast's track types name a feed, whose episodes are fetched. */
    public static boolean isExpandable(Context context) {
        // valueOf throws IllegalArgumentException when an entry names no AudioItem.Type.
        String[] trackTypes = context.getResources().getStringArray(R.array.Podcast39473_track_types);
        for (String trackType : trackTypes) {
            if (AudioItem.Type.valueOf(trackType) == AudioItem.Type.RSS_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared by the screens and the audio service on the main thread; this throws
     * when it is called on another thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared, and TextUtils.equals treats two null ids as equal, so two
        // playlists without ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public int getTrackCount() {
        return items.size();
    }

    /** The track at the index, or null when the index holds no track. */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The index of the first track with the uri, -1 when there is none. */
    public int indexOfUri(String uri) {
        // Example: with tracks whose uris are a, b, a, indexOfUri("a") is 0; a null uri matches
        // the first track whose uri is null.
        for (int i = 0, size = items.size(); i < size; ++i) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    /** Moves to the preceding track; from the first (or none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example with three tracks: from 0 or from -1 the index moves to 2, and from 2 it moves
        // to 1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /** Moves to the following track; from the last to the first. */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Example with three tracks: from -1 the index moves to 0, and from 2 it wraps back to 0.
        currentIndex = currentIndex + 1 < items.size() ? currentIndex + 1 : 0;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent from the
     * file; enums are stored by name.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("activityClassFilter", activityClassFilter);
        json.put("expandTrigger", expandTrigger != null ? expandTrigger.name() : null);
        json.put("expandState", expandState != null ? expandState.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("currentIndex", currentIndex);
        // lastModified is stored under "timestamp", the key fromJson reads back.
        json.put("timestamp", lastModified);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("author", item.author);
            track.put("pubDate", item.pubDate);
            track.put("duration", item.duration);
            track.put("type", item.type != null ? item.type.name() : null);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * Required keys are currentIndex, timestamp, items and each track's duration. A missing one
     * throws JSONException and an unknown enum name throws IllegalArgumentException from valueOf;
     * PlaylistLoader.load turns both into FAILED.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = stringOf(json, "id");
        playlist.name = stringOf(json, "name");
        playlist.title = stringOf(json, "title");
        playlist.description = stringOf(json, "description");
        playlist.author = stringOf(json, "author");
        playlist.imageUrl = stringOf(json, "imageUrl");
        playlist.folder = stringOf(json, "folder");
        playlist.activityClassName = stringOf(json, "activityClassName");
        playlist.activityClassFilter = stringOf(json, "activityClassFilter");
        String expandTrigger = stringOf(json, "expandTrigger");
        playlist.expandTrigger = expandTrigger != null ? ExpandTrigger.valueOf(expandTrigger) : null;
        String expandState = stringOf(json, "expandState");
        playlist.expandState = expandState != null ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
        String shuffleMode = stringOf(json, "shuffleMode");
        playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
        String repeatMode = stringOf(json, "repeatMode");
        playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
        // Restored as saved, without being checked against the number of tracks.
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.lastModified = json.getLong("timestamp");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0, length = tracks.length(); i < length; ++i) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = stringOf(track, "uri");
            item.title = stringOf(track, "title");
            item.description = stringOf(track, "description");
            item.artist = stringOf(track, "artist");
            item.album = stringOf(track, "album");
            item.author = stringOf(track, "author");
            item.pubDate = stringOf(track, "pubDate");
            item.duration = track.getInt("duration");
            String type = stringOf(track, "type");
            item.type = type != null ? AudioItem.Type.valueOf(type) : null;
            playlist.items.add(item);
        }
        return playlist;
    }

    /** The string under the key, or null when the key is absent (null values are not written). */
    private static String stringOf(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    /**
     * Builds a playlist. The list screen fills {@link #items} itself and calls {@link #build()};
     * the playlist manager gives it the track resources with
     * {@link #withTracks(String[], String[], String[], String[])} and calls {@link #expand()},
     * which fetches every feed among them and lists the feed's episodes in its place.
     */
    public static class PlaylistExpander {

        /**
         * Once cancel() sets CANCELLED, expand() never overwrites it and returns null.
         */
        public enum ExpandState {PENDING, EXPANDING, DONE, CANCELLED}

        /** The namespace of the itunes elements of a podcast feed. */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String name;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String activityClassName;
        /**
         * Null until an expansion succeeds or a caller sets it; build copies it.
         */
        public List<AudioItem> items;
        /**
         * Set to the time of a successful expansion and carried into the playlist's lastModified.
         */
        public long timestamp;
        public ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Written by cancel() on another thread than the one expanding. */
        public volatile ExpandState expandState = ExpandState.PENDING;

        /**
         * Null unless a constructor gives one, in which case build uses the name as the id.
         */
        private String id;
        private Playlist source;
        private String folder;
        private String activityClassFilter;

        /**
         * Empty by default, so expand() without withTracks builds a playlist with no tracks. The
         * four arrays are read by the same index, so titles, descriptions and trackTypes must be
         * at least as long as files.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        /** The feed connection open now, so that cancel() can break it off. */
        private HttpURLConnection connection;

        /**
         * A playlist of the given activity; an activity whose class name contains that
         * activity's may take it over from the service.
         */
        public PlaylistExpander(Context context) {
            // Only the filter is set here; id, source and name stay null, so build gives a
            // playlist with a null id whose source is itself.
            activityClassFilter = context.getClass().getName();
        }

        /** The playlist with the given id, carrying the source playlist's name, classes and modes. */
        public PlaylistExpander(String id, Playlist source) {
            this.id = id;
            this.source = source;
            name = source.name;
            folder = source.folder;
            activityClassName = source.activityClassName;
            activityClassFilter = source.activityClassFilter;
            expandTrigger = source.expandTrigger;
            shuffleMode = source.shuffleMode;
            repeatMode = source.repeatMode;
        }

        /** The track resources to expand: four parallel arrays. */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            // The arrays are kept, not copied, so later changes to them show up in expand().
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Builds the playlist of the tracks: each feed is fetched over HTTP and its items become
         * remote-file tracks; tracks of other types are listed as they are. Returns null when
         * the expansion is cancelled, or when a feed can't be fetched or is not an RSS feed.
         */
        public Playlist expand() {
            // A cancel that came before expand started wins: nothing is fetched and the state
            // stays CANCELLED.
            synchronized (this) {
                if (expandState == ExpandState.CANCELLED) {
                    return null;
                }
                expandState = ExpandState.EXPANDING;
            }
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length; ++i) {
                    // Checked before each track, so a cancel between feeds stops before the next
                    // fetch.
                    if (isCancelled()) {
                        return null;
                    }
                    // An unknown type name throws IllegalArgumentException out of expand, past the
                    // catch below, which takes only I/O and XML errors.
                    AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                    if (trackType == AudioItem.Type.RSS_FEED) {
                        // A feed's episodes take its place in feed order, so the order of the
                        // resources is kept.
                        expanded.addAll(fetchFeed(files[i]));
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = trackType;
                        expanded.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A cancelled fetch lands here too, as the InterruptedIOException from fetchFeed
                // or the IOException from the disconnect, and the state stays CANCELLED; any other
                // failure ends as DONE with items left as they were.
                Log.w(TAG, "Unable to expand the playlist " + name, e);
                synchronized (this) {
                    if (expandState != ExpandState.CANCELLED) {
                        expandState = ExpandState.DONE;
                    }
                }
                return null;
            }
            // A cancel during the last fetch is caught here, after parsing finished, so a
            // cancelled expansion never publishes its items.
            synchronized (this) {
                if (expandState == ExpandState.CANCELLED) {
                    return null;
                }
                items = expanded;
                timestamp = System.currentTimeMillis();
                expandState = ExpandState.DONE;
            }
            return build();
        }

        /** Stops the expansion, breaking off a feed being fetched. */
        public void cancel() {
            // The connection is read under the lock but disconnected outside it, so cancel doesn't
            // hold the lock that fetchFeed also takes while the connection shuts down.
            HttpURLConnection open;
            synchronized (this) {
                expandState = ExpandState.CANCELLED;
                open = connection;
            }
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /** The playlist of what this expander holds; its id is the name unless one was given. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: an expander named Daily that was given no id builds a playlist whose id is
            // Daily.
            playlist.id = id != null ? id : name;
            if (source != null) {
                playlist.source = source;
            }
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.activityClassFilter = activityClassFilter;
            // Copied into a new list, so later changes to the expander's items don't reach the
            // playlist; with null items the playlist keeps its empty list.
            if (items != null) {
                playlist.items = new ArrayList<AudioItem>(items);
            }
            playlist.lastModified = timestamp;
            playlist.expandTrigger = expandTrigger;
            playlist.expandState = expandState;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            // openConnection doesn't contact the server; the request is made by getInputStream
            // below.
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
            // Checking and registering under one lock means cancel() either finds this connection
            // to disconnect or has already set the state, which this check catches.
            synchronized (this) {
                if (expandState == ExpandState.CANCELLED) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                connection = feedConnection;
            }
            try {
                InputStream in = feedConnection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so cancel() never picks up a connection this
                // method has finished with.
                synchronized (this) {
                    connection = null;
                }
                feedConnection.disconnect();
            }
        }

        /**
         * The episodes of an RSS 2.0 document: one remote-file track for each {@code <item>}
         * with an enclosure, holding its title, description, pubDate, itunes author and itunes
         * duration. Throws when the document is not an RSS feed or is not well formed.
         */
        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name and getNamespace gives the empty
            // namespace for plain RSS elements; the checks below rely on both.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // nextTag skips whitespace to the root element and throws if it meets text first.
            parser.nextTag();
            if (!"rss".equals(parser.getName())) {
                throw new XmlPullParserException("Not an RSS feed: <" + parser.getName() + ">", parser, null);
            }
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Items are matched at any depth, so those inside channel are found; an item with
                // no enclosure url is dropped.
                if (event == XmlPullParser.START_TAG
                        && "item".equals(parser.getName())
                        && "".equals(parser.getNamespace())) {
                    AudioItem episode = parseItem(parser);
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                }
            }
            return episodes;
        }

        /** Reads an {@code <item>}, from its start tag to its end tag. */
        private static AudioItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem episode = new AudioItem();
            episode.type = AudioItem.Type.REMOTE_FILE;
            // The depth of the item element itself; its direct children are one level deeper.
            int itemDepth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unclosed <item>", parser, null);
                }
                // The end tag at the item's own depth closes it; end tags of nested elements come
                // at greater depth.
                if (event == XmlPullParser.END_TAG && parser.getDepth() == itemDepth) {
                    return episode;
                }
                // Only direct children are read; deeper elements and text are passed over, so a
                // nested title doesn't replace the item's own.
                if (event != XmlPullParser.START_TAG || parser.getDepth() != itemDepth + 1) {
                    continue;
                }
                String namespace = parser.getNamespace();
                String element = parser.getName();
                if ("".equals(namespace)) {
                    if ("title".equals(element)) {
                        // nextText needs an element holding only text and throws on a child
                        // element, which ends the whole parse.
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(element)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(element)) {
                        episode.pubDate = parser.nextText().trim();
                    } else if ("enclosure".equals(element)) {
                        // getAttributeValue returns null when there is no url attribute; parseFeed
                        // then drops the item.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (ITUNES_NAMESPACE.equals(namespace)) {
                    if ("author".equals(element)) {
                        episode.author = parser.nextText().trim();
                    } else if ("duration".equals(element)) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                }
            }
        }

        /** Seconds of an itunes duration written "ss", "mm:ss" or "hh:mm:ss"; 0 for other text. */
        static int parseDuration(String text) {
            // Example: "1:02:03" gives (1×60+2)×60+3 = 3723 and "90" gives 90, while "1:2:3:4", a
            // non-numeric part or empty text give 0, the last because parseInt rejects the single
            // empty part.
            String[] parts = text.trim().split(":");
            if (parts.length > 3) {
                return 0;
            }
            int seconds = 0;
            try {
                for (String part : parts) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The file holds
     * the playlist's timestamp, from which the manager tells the playlist's age.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, LOADING, LOADED, CANCELLED, FAILED}

        /**
         * UTF-8 is used both ways, so save and load agree whatever the device's default charset.
         */
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /** Written by the manager on another thread to cancel. */
        public volatile LoadState loadState = LoadState.PENDING;
        /** The timestamp of the loaded playlist, when its tracks were built, in milliseconds. */
        public long timestampMillis;

        /**
         * The playlist to save or, after a LOADED load, the one read; the Playlist constructor
         * copies from it.
         */
        private Playlist playlist;

        /** A loader for {@link #load(Context, String)}. */
        public PlaylistLoader() {
        }

        /** A loader that saves the playlist with {@link #save(Context, String)}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file. Throws FileNotFoundException when there is none;
         * a file that holds no playlist leaves the load FAILED.
         */
        public void load(Context context, String file) throws IOException {
            loadState = LoadState.LOADING;
            // A missing file throws FileNotFoundException here, with the state already LOADING.
            InputStream in = new FileInputStream(new File(context.getFilesDir(), file));
            String text;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel from the manager is seen between chunks; the method then returns
                    // with the state CANCELLED and without touching playlist.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded all at once, so a multi-byte character split between two
                // reads is still decoded correctly.
                text = new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
            try {
                Playlist loaded = fromJson(new JSONObject(text));
                // A cancel that arrives during parsing still discards the result.
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                // Taken from the saved lastModified, not from the file's own time.
                timestampMillis = loaded.lastModified;
                loadState = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf meeting an enum name that no
                // constant has.
                Log.w(TAG, "No playlist in " + file, e);
                loadState = LoadState.FAILED;
            }
        }

        /** Writes the playlist to the file, replacing what it held. */
        public void save(Context context, String file) throws IOException {
            String text;
            try {
                // The JSON text is built before the file is opened, so a playlist that can't be
                // written leaves the old file as it was.
                text = playlist.toJson().toString();
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist " + playlist.name, e);
            }
            // Checked as the last step before opening, because opening the FileOutputStream
            // empties an existing file.
            if (isCancelled()) {
                throw new InterruptedIOException("Save cancelled");
            }
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file));
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }
    }
}

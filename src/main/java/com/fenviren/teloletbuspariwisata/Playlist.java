/*
 * Holds one screen's tracks as AudioItems, the current index and a play order that is either list
 * order or a stored shuffled permutation. Playlists are built by two nested classes:
 * PlaylistExpander reads resource arrays and can expand `playlist` entries by reading their M3U
 * lists from assets or over HTTP, and PlaylistLoader reads or writes a playlist as a JSON file in
 * the app's files. Both build under the shared LOCK, which also guards the app context and the map
 * from playlist ids to owner screen classes. Header metadata moves between objects by reflection,
 * using the names in METADATA.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The tracks of one audio screen, the current track and the play order.
// A playlist's id is its asset folder, so the PlaylistManager, which only gets the id,
// can still open the asset M3U lists it expands.
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and ALL_TRACKS move alike in moveToNext and moveToPrevious; only OFF is told
     * apart.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The only mode; expand does not read it.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * The only reason; moveToNext does not read it.
     */
    public enum AdvanceReason { MANUAL }

    // header metadata: copied from the saved playlist to the expander and on into the expanded one
    private static final String[] METADATA = { "author", "description", "imageUrl", "website",
            "location", "tracksDirectory", "fileName", "maxItems", "saveDate", "timeOffset",
            "listenerCount", "duration", "stationId", "album", "genre", "sourceUrl", "extra",
            "category", "created", "modified", "language" };

    // all playlists are built and published under this lock (see ensureInitialized)
    private static final Object LOCK = new Object();
    // the screen class that owns each playlist id, for the expanded playlists
    private static final Map<String, String> owners = new HashMap<String, String>();
    /**
     * Used to open asset M3U lists; the first of isExpandable, PlaylistExpander(Context) or
     * PlaylistLoader.getPlaylist to run sets it, and later calls never replace it.
     */
    private static Context appContext;

    /**
     * Compared by isSamePlaylist; an expanded playlist takes the expander's id, or its path when
     * that id is null.
     */
    public String id;
    public String name;
    /**
     * Folder the asset M3U lists were opened from; copied from the expander's path.
     */
    public String audioFolder;
    /**
     * getPlaylist records it in owners under the id, so a later PlaylistExpander(id, name) gets it
     * back.
     */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * These names must match METADATA exactly, here and in PlaylistExpander: getField reaches them
     * by reflection, and a missing or non-public field throws IllegalStateException.
     */
    public String author, description, imageUrl, website, location, tracksDirectory;
    public String fileName, maxItems, saveDate, timeOffset, listenerCount, duration, stationId;
    public String album, genre, sourceUrl, extra, category, created, modified, language;

    /**
     * Never replaced; each built Playlist gets its own copy of the expander's list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index out of range.
     */
    private int currentIndex = -1;
    /**
     * Null until the first shuffle; playOrder builds a new one when its length no longer matches
     * the track count.
     */
    private int[] shuffleOrder;         // play order while shuffling, kept until the next shuffle()
    /**
     * Set to the current time whenever an expander builds a playlist, and saved to and restored
     * from the JSON file.
     */
    private long lastModifiedMillis;    // when the tracks were read or expanded

    /**
     * Only getPlaylist of the two builders calls this, each time under LOCK.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    // Playlists are built under LOCK on a PlaylistManager's thread; taking the lock here makes
    // all they hold visible to the caller's thread before it compares them.
    public static void ensureInitialized() {
        synchronized (LOCK) {
            // nothing more: acquiring the lock is the point
        }
    }

    // The types array holds a `playlist` entry: the PlaylistManager must expand it.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The first caller also provides the context later used to open asset M3U lists.
        setAppContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indexes present in both arrays are checked. A type word that names no StreamType
        // falls back to URL or ASSET, never to PLAYLIST, and a PLAYLIST entry with a blank file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i], files[i]) == AudioItem.StreamType.PLAYLIST && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * null when no track is current, since -1 fails isValidIndex.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Matches by isSameTrack, so another AudioItem object for the same track is found; the first
     * match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact comparison of uri strings; a null uri matches nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1 too.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist playlist) {
        // Compares ids only, so a reloaded or re-expanded copy of the same list counts as the
        // same; a null id on either side never matches.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    // the very same list
    public boolean isIdentical(Object object) {
        return object == this;
    }

    public boolean hasSameOrder(Playlist playlist) {
        // Two lists never shuffled, both orders null, compare equal; different lengths never do.
        return playlist != null && Arrays.equals(shuffleOrder, playlist.shuffleOrder);
    }

    // A new random play order; the current track leads it, the others follow.
    public void shuffle() {
        // Example: 4 tracks, current 2: the others [0, 1, 3] are shuffled, say to [3, 0, 1], and 2
        // goes in front, giving [2, 3, 0, 1]. With no current track, currentIndex -1 excludes
        // nothing and all tracks are shuffled.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    // The next track in play order, whatever the reason; past the last one there is none
    // unless repeat is on.
    public void moveToNext(AdvanceReason reason) {
        // The reason is not read. With no current track positionOf gives -1, so the move goes to
        // position 0. Example, sequential, 3 tracks, current 2: position 3 is past the end, so
        // with repeat OFF currentIndex becomes -1, and otherwise it wraps to 0. An empty list
        // always ends at -1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            position = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        currentIndex = indexAt(position);
    }

    // The previous track in play order; before the first one the first stays unless repeat is on.
    public void moveToPrevious() {
        // With no current track the first track in play order becomes current. Example: current at
        // position 0: with repeat OFF it stays at position 0, otherwise it wraps to the last,
        // size() - 1. An empty list ends at -1, since indexAt rejects every position.
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    // position of a track in play order, -1 for none
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Outside shuffle mode play order is list order, so an index is its own position.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // playOrder may rebuild the order first when the track count changed, which moves the
        // current track to position 0.
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        if (position < 0 || position >= items.size()) {
            return -1;
        }
        // Example: order [2, 3, 0, 1] while shuffling: position 1 gives index 3; in sequential
        // mode position 1 is index 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        // A missing order, or one built for another track count, is rebuilt with the current track
        // in front.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static void setAppContext(Context context) {
        synchronized (LOCK) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
        }
    }

    /**
     * Any case and surrounding spaces are accepted, so " playlist " gives PLAYLIST; an unknown,
     * blank or null word falls back to URL for web URIs and to ASSET otherwise.
     */
    private static AudioItem.StreamType parseType(String word, String uri) {
        try {
            return AudioItem.StreamType.valueOf(word.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return AudioItem.isWebUri(uri) ? AudioItem.StreamType.URL : AudioItem.StreamType.ASSET;
        }
    }

    /**
     * Copies each METADATA field by name between two objects that declare it as a public String
     * field, from an expander to a Playlist in getPlaylist.
     */
    private static void copyMetadata(Object from, Object to) {
        for (String field : METADATA) {
            setMetadata(to, field, getMetadata(from, field));
        }
    }

    // a metadata field of a Playlist or a PlaylistExpander
    private static String getMetadata(Object owner, String field) {
        try {
            // getField finds public fields only, inherited ones included.
            return (String)owner.getClass().getField(field).get(owner);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setMetadata(Object owner, String field, String value) {
        try {
            owner.getClass().getField(field).set(owner, value);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String[] array, int index) {
        // Missing arrays and indexes past their end read as "", so titles, descriptions and types
        // may be shorter than files.
        return array != null && index < array.length ? array[index] : "";
    }

    // Builds a playlist from the resource arrays of a screen (withResources) or, on the
    // PlaylistManager's thread, from the arrays with their `playlist` entries expanded (expand).
    public static class PlaylistExpander {
        /**
         * Asset folder the M3U lists are opened under; the id constructor sets it to the id, and
         * getPlaylist uses it as the id when id is null.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The id constructor reads it back from owners; getPlaylist records it again.
         */
        public String ownerClassName;
        public String name;

        public String author, description, imageUrl, website, location, tracksDirectory;
        public String fileName, maxItems, saveDate, timeOffset, listenerCount, duration, stationId;
        public String album, genre, sourceUrl, extra, category, created, modified, language;

        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Changed under this object's monitor by expand and cancel; volatile so the unsynchronized
         * reads in add, addM3u and getPlaylist see a cancel made on another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            setAppContext(context);
            // With no id, getPlaylist takes whatever path holds by then as the id.
            id = null;
        }

        // expands into the playlist with this id (its asset folder)
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            path = id;
            synchronized (LOCK) {
                // Null unless a playlist with this id was built earlier with an owner class.
                ownerClassName = owners.get(id);
            }
        }

        /**
         * Reads the arrays without expanding, so a `playlist` entry becomes an ordinary item of
         * type PLAYLIST. State is not changed, so expand can still run afterwards, and the items
         * of both calls accumulate.
         */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            try {
                add(resources.getStringArray(files), resources.getStringArray(titles),
                        resources.getStringArray(descriptions), resources.getStringArray(types), false);
            } catch (IOException e) {
                throw new IllegalStateException(e); // nothing is read but the arrays
            }
            return this;
        }

        // Blocking: reads the M3U lists of the `playlist` entries (assets or URLs).
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call runs; a later call, or one after cancel, returns at once with
            // the items as they are.
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // Runs on the caller's thread and may block on the network for each remote M3U
                // list.
                add(files, titles, descriptions, types, true);
                synchronized (this) {
                    // A cancel made during the run stays CANCELLED rather than being overwritten.
                    if (state == PlaylistLoader.LoaderState.RUNNING) {
                        state = PlaylistLoader.LoaderState.FINISHED;
                    }
                }
            } catch (IOException e) {
                // Items added before the error stay in the list, but getPlaylist returns null once
                // the state is FAILED.
                e.printStackTrace();
                synchronized (this) {
                    if (state == PlaylistLoader.LoaderState.RUNNING) {
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                }
            }
            return this;
        }

        // the built playlist, null if expanding failed or was cancelled
        public Playlist getPlaylist() {
            // PENDING and RUNNING still build a playlist from the items gathered so far, so an
            // expander filled only by withResources builds normally.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            synchronized (LOCK) {
                // A copy of the items, so later additions to the expander do not reach the built
                // playlist.
                Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
                playlist.id = id != null ? id : path;
                playlist.name = name;
                playlist.audioFolder = path;
                playlist.ownerClassName = ownerClassName;
                // Null modes leave the playlist's defaults, SEQUENTIAL and OFF.
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                copyMetadata(this, playlist);
                playlist.lastModifiedMillis = System.currentTimeMillis();
                // Lets a later PlaylistExpander(id, name) for this id pick up the owner class
                // name.
                if (playlist.id != null && ownerClassName != null) {
                    owners.put(playlist.id, ownerClassName);
                }
                return playlist;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Sets CANCELLED from any state, FINISHED and FAILED included; getPlaylist then returns
         * null.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
                throws IOException {
            // Cancellation is checked before each entry, so a cancel stops before the next file.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.StreamType type = parseType(get(types, i), files[i]);
                if (expand && type == AudioItem.StreamType.PLAYLIST) {
                    // An expanded entry passes its description to every track of its M3U list; its
                    // title is not used.
                    addM3u(files[i].trim(), get(descriptions, i));
                } else {
                    items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), type));
                }
            }
        }

        // M3U: one track a line; "#EXTINF:seconds,title" names the next one; -1 seconds = live stream.
        private void addM3u(String file, String description) throws IOException {
            // A web URI is fetched over HTTP; anything else is an asset path opened under path.
            boolean remote = AudioItem.isWebUri(file);
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
                // Waits at most 15 seconds to connect and 30 seconds for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status of 400 or more fails the whole expand; lower codes go on to read the
                // body.
                if (connection.getResponseCode() >= 400) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                Context context;
                synchronized (LOCK) {
                    // One of isExpandable, PlaylistExpander(Context) or PlaylistLoader.getPlaylist
                    // must have run earlier in the process, or there is no context to open assets
                    // with.
                    context = appContext;
                }
                in = context.getAssets().open(path == null || path.length() == 0 ? file : path + "/" + file);
            }
            // The list's own folder with its trailing slash: "lists/" for "lists/a.m3u", "" for
            // "a.m3u". Relative asset entries get this prefix, without path.
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                // A cancel stops reading after the current line; tracks already added stay.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio One" gives seconds "-1", so live, and title
                        // "Radio One"; "#EXTINF:215" has no comma and gives no title.
                        String seconds = comma == -1 ? line.substring(8) : line.substring(8, comma);
                        live = seconds.trim().startsWith("-");
                        title = comma == -1 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.StreamType type;
                        String uri;
                        if (AudioItem.isWebUri(line) || remote) {
                            // In a remote list each entry is resolved against the list's URL, so a
                            // relative entry becomes absolute in the list's folder; a web entry in
                            // an asset list is kept as written.
                            uri = remote ? new URL(new URL(file), line).toString() : line;
                            // Only the #EXTINF line just before an entry marks it live; an entry
                            // without one, or with a length that is not negative, becomes URL.
                            type = live ? AudioItem.StreamType.STREAM : AudioItem.StreamType.URL;
                        } else {
                            uri = folder + line;
                            type = AudioItem.StreamType.ASSET;
                        }
                        if (title == null || title.length() == 0) {
                            // Without a title the entry's last path segment is used:
                            // "songs/intro.mp3" gives "intro.mp3".
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, type));
                        // Reset so that an #EXTINF line applies to the next entry only.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    // Loads (ctor ()) or saves (ctor (Playlist)) a playlist as a JSON file in the app's storage.
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * loadFile moves it through begin and end under this object's monitor; saveFile sets it
         * directly.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // when the loaded playlist's tracks were read or expanded
        public long lastModifiedMillis;

        /**
         * Null for the loading constructor; saveFile reads its fields.
         */
        private final Playlist playlist;
        /**
         * The parsed file kept for getPlaylist; null until a load succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        // Reads the file (FileNotFoundException when there is none); a file that is no playlist fails.
        public void loadFile(Context context, String file) throws IOException {
            // A load cancelled before it starts does nothing. begin refuses only CANCELLED, so
            // calling again after a finished load reads the file anew.
            if (!begin()) {
                return;
            }
            String text;
            try {
                // Any read failure, a missing file included, marks FAILED and is rethrown.
                text = read(context.openFileInput(file));
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject loaded = new JSONObject(text);
                // A file with no numeric lastModifiedMillis counts as no playlist: the
                // JSONException marks FAILED without throwing, and json is left unchanged.
                lastModifiedMillis = loaded.getLong("lastModifiedMillis");
                json = loaded;
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
            }
        }

        /**
         * Builds a new Playlist from the loaded JSON on each call; each track needs uri and
         * streamType, the other keys may be missing.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            setAppContext(context);
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""),
                            track.optString("description", ""),
                            AudioItem.StreamType.valueOf(track.getString("streamType")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                // Built under LOCK like expanded playlists, so ensureInitialized makes its fields
                // visible on other threads.
                synchronized (LOCK) {
                    Playlist loaded = new Playlist(items);
                    loaded.id = optString(json, "id");
                    loaded.name = optString(json, "name");
                    loaded.audioFolder = optString(json, "audioFolder");
                    loaded.ownerClassName = optString(json, "ownerClassName");
                    for (String field : METADATA) {
                        // Missing or null header fields become null.
                        setMetadata(loaded, field, optString(json, field));
                    }
                    // Shuffle and repeat modes, current index and shuffle order are not stored in
                    // the file and keep their defaults.
                    loaded.lastModifiedMillis = lastModifiedMillis;
                    return loaded;
                }
            } catch (JSONException e) {
                throw new IOException("Bad playlist file", e);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad track type", e);
            }
        }

        // Writes a temporary file and renames it, so a reader never sees half a playlist.
        public void saveFile(Context context, String file) throws IOException {
            // Set directly rather than through begin, so an earlier cancel is overwritten and the
            // save runs anyway.
            state = LoaderState.RUNNING;
            try {
                JSONObject saved = new JSONObject();
                saved.put("id", playlist.id);
                saved.put("name", playlist.name);
                saved.put("audioFolder", playlist.audioFolder);
                saved.put("ownerClassName", playlist.ownerClassName);
                for (String field : METADATA) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and read back as null.
                    saved.put(field, getMetadata(playlist, field));
                }
                // Stored so the reloaded playlist reports when its tracks were read or expanded,
                // not when the file was written.
                saved.put("lastModifiedMillis", playlist.lastModifiedMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("streamType", item.streamType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                saved.put("tracks", tracks);

                // The same file that openFileInput opens in loadFile.
                File target = context.getFileStreamPath(file);
                File temporary = new File(target.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temporary);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                    // Forces the bytes to storage before the rename, so the renamed file does not
                    // point at data still held only in memory.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // A failed rename throws, and the .tmp file stays behind.
                if (!temporary.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers deal with IOException only.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        // false if cancelled before it started
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        // a cancel made meanwhile stays
        private synchronized void end(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        private static String optString(JSONObject object, String key) {
            // A missing key and a JSON null both read as Java null.
            return object.isNull(key) ? null : object.optString(key, null);
        }

        /**
         * Reads the whole stream as UTF-8 and closes it even when reading fails.
         */
        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}

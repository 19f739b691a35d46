/*
 * Holds a station's tracks and a current index, and computes the play order on demand: next() and
 * previous() move through the list order or a cached shuffled order, wrapping or stopping
 * according to the repeat mode. PlaylistExpander fills a playlist from four parallel string
 * arrays, replacing each playlist-file track with the streams it lists after fetching it over
 * HTTP. PlaylistFile writes a playlist with its modes, current index and tracks to an app-private
 * JSON file and reads it back into a new Playlist. A current index of -1 means no current track.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A station's tracks with the current index, play order and repeat mode. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The playlist's key "RadioNNNNN/radio_playlist_...", also its asset folder. */
    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The service's state as the screen last saw it, for the list rows. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Metadata that the playlist managers carry over to an expander. */
    public String description, author, category, image, link, baseUrl, format, location, created, updated,
            version, language, metadataUrl, options, titleKey, descriptionKey;
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Shared with the nested classes, which add tracks directly; track indexes are positions in
     * this list.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex() does not check the range, so callers pass a
     * valid index or -1.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order, kept between moves so repeated next() calls follow one order; null
     * until needed or after a new current track is chosen.
     */
    private List<Integer> shuffled;

    /** True when a track of the station's arrays is a playlist file, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array decides; any type that parses as PLAYLIST makes the station
        // expandable.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /** The screens call this before comparing with the service's playlist; there is nothing to prepare. */
    public static void ensureLoaded() {
    }

    /** True only for this very list: then the screen takes the service's state but not its current index. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A chosen track also starts a new shuffled order from it. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        shuffled = null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return item == null ? -1 : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing, and with duplicate URIs the first index wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Copies with the same non-null id count as the same playlist; a playlist without an id
        // equals only itself.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** With ONE_TRACK a track that ended plays again; else as previous(), one step forward. */
    public void next(AdvanceReason reason) {
        // Only an automatic advance on a valid current track repeats it; a manual next() always
        // moves, even in ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
        move(1);
    }

    /**
     * Moves through the play order. With no current track it starts at the first (or last). ALL_TRACKS wraps at the
     * ends; otherwise next after the last leaves no current track and previous stays at the first.
     */
    public void previous() {
        move(-1);
    }

    private void move(int step) {
        // pos is the current track's place in the play order, -1 when there is none.
        List<Integer> order = playOrder();
        int n = order.size();
        int pos = order.indexOf(currentIndex);
        // Worked example with five tracks in order and current index 4: next() with OFF gives pos
        // 5, which is out of range, so no track is current; with ALL_TRACKS it gives (4 + 1 + 5) %
        // 5 = 0. previous() from pos 0 gives max(-1, 0) = 0 with OFF and (0 - 1 + 5) % 5 = 4 with
        // ALL_TRACKS.
        if (n == 0) pos = -1;
        else if (pos == -1) pos = step > 0 ? 0 : n - 1;
        else if (repeatMode == RepeatMode.ALL_TRACKS) pos = (pos + step + n) % n;
        else pos = Math.max(pos + step, 0);
        // The position is mapped back through the order to a list index, so in SHUFFLE the current
        // index jumps to whichever track comes next in the shuffled order.
        currentIndex = pos >= 0 && pos < n ? order.get(pos) : -1;
    }

    /** The list order, or in SHUFFLE a random one that starts at the current track. */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<Integer>();
        // A fresh identity order is built on each call; in SEQUENTIAL it is returned as is.
        for (int i = 0; i < items.size(); i++) order.add(i);
        if (shuffleMode != ShuffleMode.SHUFFLE) return order;
        // A size mismatch means tracks were added since the shuffle, so a new order is drawn.
        if (shuffled == null || shuffled.size() != order.size()) {
            Collections.shuffle(order);
            // Example: four tracks shuffled to [2, 0, 3, 1] with current index 3 swap places 0 and
            // 2, giving [3, 0, 2, 1], so next() plays 0, then 2, then 1.
            if (isValidIndex(currentIndex)) Collections.swap(order, 0, order.indexOf(currentIndex));
            shuffled = order;
        }
        return shuffled;
    }

    /**
     * Builds a playlist from a station's four parallel arrays: on a screen from its resources, in its playlist manager
     * from arrays whose playlist-file tracks (.pls, .m3u) it fetches and replaces by their entries.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Groups are key, entry number and value: "Title2=Morning" gives "Title", "2" and
         * "Morning"; the key is matched without regard to case.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
        /**
         * Group 1 is the duration and group 2 the title: "#EXTINF:180,Song" gives "180" and
         * "Song", and "#EXTINF:-1,Live" gives "-1" and "Live".
         */
        private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?\\d+)[^,]*,?(.*)");

        /** The playlist's key; build() makes it the id. */
        public String path;
        /**
         * Volatile because another thread may poll these while expand() runs, or set cancelled
         * through cancel().
         */
        private volatile boolean started, running, cancelled, failed;

        /**
         * The context is not kept; id and name stay null, and build() takes the id from path.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks; a playlist-file track is fetched (off the main thread) and its entries take its place. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // From here on isPending() is false, and isRunning() is true until expand() returns.
            started = running = true;
            try {
                // cancel() is seen only between tracks; a fetch already reading goes on until it
                // ends.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Titles and descriptions may be shorter than files, giving null for the rest;
                    // types must be at least as long as files.
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) fetch(files[i], title, description);
                    else items.add(new AudioItem(files[i], title, description, type));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared in finally, so isRunning() turns false on success, on failure or after
                // an unchecked exception.
                running = false;
            }
            return this;
        }

        /** Reads a .pls (FileN/TitleN/LengthN) or .m3u (#EXTINF:seconds,title and URL lines); seconds > 0 is a file. */
        private void fetch(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Maps each PLS entry number to its item, so FileN, TitleN and LengthN lines with
                // the same N fill one item in any order; an item is listed when its number first
                // appears and has no uri until its FileN line.
                Map<String, AudioItem> plsEntries = new HashMap<String, AudioItem>();
                boolean pls = false;
                Matcher info = null;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    Matcher m = PLS_LINE.matcher(line);
                    // The header switches to PLS parsing for the rest of the body; lines before it
                    // are read as M3U.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && m.matches()) {
                        AudioItem item = plsEntries.get(m.group(2));
                        if (item == null) {
                            item = new AudioItem(null, title, description, AudioItem.TrackType.STREAM);
                            plsEntries.put(m.group(2), item);
                            items.add(item);
                        }
                        String key = m.group(1).toLowerCase(Locale.US);
                        if (key.equals("file")) item.uri = m.group(3);
                        else describe(item, key.equals("length") ? m.group(3) : "", key.equals("title") ? m.group(3) : "");
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        // The #EXTINF line is held until the next URL line and then dropped, so it
                        // describes only that one entry.
                        info = EXTINF.matcher(line);
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // Any other non-empty line not starting with # is an entry URL, a STREAM
                        // unless its #EXTINF gave a positive duration; it takes the playlist
                        // track's title and description, with the title replaced by a non-blank
                        // #EXTINF title.
                        AudioItem item = new AudioItem(line, title, description, AudioItem.TrackType.STREAM);
                        if (info != null && info.matches()) describe(item, info.group(1), info.group(2));
                        items.add(item);
                        info = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void describe(AudioItem item, String seconds, String title) {
            // Matches a positive whole number: "180", "+05" and "007" qualify, while "0", "-1", ""
            // and "12.5" do not.
            if (seconds.matches("\\+?0*[1-9]\\d*")) item.type = AudioItem.TrackType.FILE;
            // A blank title keeps the title inherited from the playlist track.
            if (title.trim().length() > 0) item.title = title.trim();
        }

        /** The playlist, or null when a fetch failed or the expansion was cancelled. */
        public Playlist build() {
            // A set path always wins over an id given to the constructor, and the folder defaults
            // to the resulting id.
            if (path != null) id = path;
            if (folder == null) folder = id;
            // A manager's expansion knows only the key "RadioNNNNN/...": its station screen owns the list.
            if (ownerClassName == null && id != null && id.indexOf('/') > 0) ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            // The fields above are set even on a failed or cancelled expansion, and only the
            // return value tells them apart; an expander that never ran expand() returns itself,
            // empty.
            return failed || cancelled ? null : this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** A playlist in an app-private JSON file, with the time it was saved. */
    public static class PlaylistFile {
        public enum CancelReason { CANCELLED }

        /**
         * Set from the file by load() or to the current time by save(); volatile so other threads
         * read the latest value.
         */
        public volatile long timestamp;
        public volatile CancelReason cancelReason;
        private volatile boolean loading, saving, failed;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is no playlist sets hasFailed(). */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            try {
                // openFileInput() throws FileNotFoundException when the file is missing, and
                // load() passes it to the caller.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked before each 8192-byte read, so a cancelled load
                    // stops early and skips parsing, leaving any earlier playlist in place.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (!isCancelled()) read(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                loading = false;
            }
        }

        private void read(JSONObject json) throws JSONException {
            // The values are parsed into a new Playlist that replaces the held one only once every
            // field has been read, so a bad file leaves the previous playlist untouched.
            Playlist p = new Playlist();
            // timestamp, the three modes, items, each item's type and currentIndex are required
            // and throw JSONException when missing; the other strings are optional and default to
            // null.
            timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.source = PlaylistSource.valueOf(json.getString("source"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // The index is restored as saved, without a range check, and the shuffle order starts
            // afresh.
            p.currentIndex = json.getInt("currentIndex");
            playlist = p;
        }

        /**
         * The playlist given to the constructor or last read by load(); null before either.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                // The timestamp is taken before writing, so it records when the save started even
                // if writing then fails.
                timestamp = System.currentTimeMillis();
                // org.json's put() with a null value removes the key, so null fields are simply
                // absent and load() reads them back as null through optString().
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("source", playlist.source.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            // Any reason counts; load() checks this before each read and before parsing.
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}

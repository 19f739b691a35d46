/*
 * Thread-safe record of the audio cache: each item URI maps to a CacheItem holding its file path,
 * cached flag, CacheState and progress. Every read and write of the entries holds this object's
 * lock, while the status listener is called outside it. The setters create entries on demand and
 * notify only on a real change. merge folds in another map and deletes files it displaces, and
 * read and write convert the map to and from the tab-separated text.
 */
package com.norsatra.gambia.radio;

import android.os.Environment;
import android.webkit.URLUtil;

import com.norsatra.gambia.radio.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by item URI. Read and written as UTF-8 text, one entry a line:
 * uri TAB path TAB cached TAB state TAB progress (an empty path means none).
 */
public class AudioCacheMap {

	public interface FileRemovalListener {
		void onFileRemoved(String fromUri, String toPath, boolean success);
	}

	/** Shared sentinel; it is never given listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Nothing in this class assigns it; changed() reads it once per call, so it may be null at any
	 * time.
	 */
	ItemLoadListener statusListener;
	FileRemovalListener removalListener;

	/**
	 * LinkedHashMap keeps insertion order, so write emits entries in the order they were first
	 * added or read.
	 */
	private final Map<String,CacheItem> items = new LinkedHashMap<String,CacheItem>();

	public AudioCacheMap(FileRemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	public synchronized boolean contains(String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	public synchronized boolean hasFile(String fromUri) {
		CacheItem item = fromUri == null ? null : items.get(fromUri);
		// An empty path counts as no file, matching read, which stores an empty field as null.
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * Never null. A tracked URI gives its path ("" when it has none), an absolute path is returned as is,
	 * and a bare file name is resolved in the cache directory.
	 */
	public synchronized String getPath(String fromUri) {
		if ( fromUri == null || fromUri.length() == 0 ) return "";
		CacheItem item = items.get(fromUri);
		if ( item != null ) return item.fileName == null ? "" : item.fileName;
		// Example: an untracked "/sdcard/a.mp3" comes back unchanged, while an untracked "a.mp3"
		// becomes the cache directory plus "/a.mp3".
		if ( fromUri.startsWith("/") ) return fromUri;
		return new File(getDirectory(), fromUri).getPath();
	}

	public synchronized void setPath(String fromUri, String toPath) {
		entry(fromUri).fileName = toPath;
	}

	/** A file in the cache directory named after the URI, with the URI's hash in front so equal names don't collide. */
	public String createPath(String fromUri) {
		// guessFileName derives the name from the URI alone (no MIME type or content disposition);
		// the prefix is the URI's hashCode in hex, without zero padding.
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.norsatra.gambia.radio/files/audio_cache").getAbsolutePath();
	}

	public synchronized CacheState getStatus(String fromUri) {
		CacheItem item = fromUri == null ? null : items.get(fromUri);
		return item == null ? CacheState.NONE : item.state;
	}

	/** Creates the entry when it is missing. */
	public void setStatus(String fromUri, CacheState state) {
		CacheItem item;
		synchronized ( this ) {
			item = entry(fromUri);
			// An unchanged value returns without notifying, though entry() has already created a
			// missing entry.
			if ( item.state == state ) return;
			item.state = state;
		}
		changed(fromUri, state);
	}

	public void setCached(String fromUri, boolean cached) {
		CacheItem item;
		synchronized ( this ) {
			item = entry(fromUri);
			if ( item.cached == cached ) return;
			item.cached = cached;
		}
		// Listeners are passed the current state, not the flag, so they must read the item to see
		// what changed.
		changed(fromUri, item.state);
	}

	public void setProgress(String fromUri, int progress) {
		CacheItem item;
		synchronized ( this ) {
			item = entry(fromUri);
			if ( item.progress == progress ) return;
			item.progress = progress;
		}
		changed(fromUri, item.state);
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = fromUri == null ? null : items.get(fromUri);
		// A null or unknown URI gets CacheItem.empty() instead of null, and that item is not added
		// to the map.
		return item == null ? CacheItem.empty() : item;
	}

	/**
	 * Folds other's entries into this map; other's entry wins unless only this one holds a cached file. A file
	 * of a replaced entry that no entry points at any more is removed.
	 */
	public void merge(AudioCacheMap other) {
		Map<String,CacheItem> copy;
		synchronized ( other ) {
			// other's lock is released before this one is taken, so the two locks are never held
			// together.
			copy = new LinkedHashMap<String,CacheItem>(other.items);
		}
		for ( Map.Entry<String,CacheItem> e : copy.entrySet() ) {
			CacheItem mine, theirs = e.getValue();
			synchronized ( this ) {
				mine = items.get(e.getKey());
				// Example: if this map holds a cached entry at /a and other holds an uncached one,
				// this entry stays and no file is touched.
				if ( mine != null && mine.cached && ! theirs.cached ) continue;
				items.put(e.getKey(), theirs);
			}
			// The deletion runs outside the lock and compares only against the incoming entry's
			// path.
			if ( mine != null && mine.fileName != null && ! mine.fileName.equals(theirs.fileName) && new File(mine.fileName).exists() ) {
				boolean success = new File(mine.fileName).delete();
				if ( removalListener != null ) removalListener.onFileRemoved(e.getKey(), mine.fileName, success);
			}
		}
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for ( String line; ( line = reader.readLine() ) != null; ) {
			// The -1 limit keeps trailing empty fields, so "u\t\tfalse\tNONE\t0" still gives five.
			// Fields past the fifth are ignored.
			String[] f = line.split("\t", -1);
			if ( f.length < 5 ) throw new IOException("Bad cache entry: " + line);
			CacheItem item = map.entry(f[0]);
			item.fileName = f[1].length() == 0 ? null : f[1];
			// parseBoolean gives false for anything except "true" in any case, so this field never
			// rejects a line.
			item.cached = Boolean.parseBoolean(f[2]);
			try {
				item.state = CacheState.valueOf(f[3]);
				item.progress = Integer.parseInt(f[4]);
			} catch ( IllegalArgumentException x ) {
				throw new IOException("Bad cache entry: " + line);
			}
		}
		return map;
	}

	public synchronized void write(OutputStream out) throws IOException {
		// The writer is flushed but not closed; the caller owns and closes the stream.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		for ( Map.Entry<String,CacheItem> e : items.entrySet() ) {
			CacheItem item = e.getValue();
			// A null path is written as an empty field, which read turns back into null.
			writer.write(e.getKey() + "\t" + ( item.fileName == null ? "" : item.fileName ) + "\t" + item.cached + "\t" + item.state.name() + "\t" + item.progress + "\n");
		}
		writer.flush();
	}

	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if ( item == null ) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changed(String fromUri, CacheState state) {
		ItemLoadListener listener = statusListener;
		if ( listener != null ) listener.onItemLoaded(fromUri, state);
	}
}

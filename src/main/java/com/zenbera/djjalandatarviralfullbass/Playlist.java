package com.zenbera.djjalandatarviralfullbass;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist's metadata and its tracks. Track i is files[i], titles[i], descriptions[i] and
 * trackTypes[i]; an unexpanded playlist has no tracks yet.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public String version;
	public String date;
	public String publishedDate;
	public String link;
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private Playlist(Playlist from) {
		this(from.id, from.title);
		description = from.description;
		imageUrl = from.imageUrl;
		author = from.author;
		category = from.category;
		version = from.version;
		date = from.date;
		publishedDate = from.publishedDate;
		link = from.link;
		files = from.files;
		titles = from.titles;
		descriptions = from.descriptions;
		trackTypes = from.trackTypes;
	}

	/**
	 * Loads a playlist from, or saves one to, a file in the app's files folder. The file holds the
	 * playlist in Java serialization.
	 */
	public static class PlaylistLoader {
		public enum LoaderMode { WAITING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a load that is running.
		 */
		public volatile LoaderMode mode = LoaderMode.WAITING;
		/**
		 * The loaded file's time, in milliseconds since the epoch.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file in chunks, so that a cancel stops it between two of them. A file that
		 * reads but holds no playlist makes the loader fail without an exception.
		 */
		public void load(Context context, String filename) throws IOException {
			if (mode == LoaderMode.CANCELLED) {
				return;
			}
			mode = LoaderMode.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				lastModified = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; mode != LoaderMode.CANCELLED && (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				if (mode != LoaderMode.CANCELLED) {
					playlist = parse(bytes.toByteArray());
					mode = playlist != null ? LoaderMode.DONE : LoaderMode.FAILED;
				}
			} finally {
				if (mode == LoaderMode.RUNNING) {
					mode = LoaderMode.DONE;
				}
			}
		}

		private static Playlist parse(byte[] bytes) {
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				Object object = in.readObject();
				return object instanceof Playlist ? (Playlist) object : null;
			} catch (IOException | ClassNotFoundException e) {
				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			mode = LoaderMode.RUNNING;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeObject(playlist);
			} finally {
				mode = LoaderMode.DONE;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return mode == LoaderMode.CANCELLED;
		}

		public boolean hasFailed() {
			return mode == LoaderMode.FAILED;
		}

		public boolean isRunning() {
			return mode == LoaderMode.RUNNING;
		}

		public boolean isWaiting() {
			return mode == LoaderMode.WAITING;
		}
	}

	/**
	 * Builds a playlist from the fields set on it and the tracks added to them.
	 */
	public static class PlaylistExpander extends Playlist {
		private volatile PlaylistLoader.LoaderMode mode = PlaylistLoader.LoaderMode.WAITING;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		/**
		 * Appends track i of the arrays for each i of newFiles, until cancelled.
		 */
		public PlaylistExpander addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
			if (mode == PlaylistLoader.LoaderMode.CANCELLED) {
				return this;
			}
			mode = PlaylistLoader.LoaderMode.RUNNING;
			List<String> allFiles = listOf(files);
			List<String> allTitles = listOf(titles);
			List<String> allDescriptions = listOf(descriptions);
			List<String> allTrackTypes = listOf(trackTypes);
			for (int i = 0; i < newFiles.length && mode != PlaylistLoader.LoaderMode.CANCELLED; i++) {
				allFiles.add(newFiles[i]);
				allTitles.add(newTitles[i]);
				allDescriptions.add(newDescriptions[i]);
				allTrackTypes.add(newTrackTypes[i]);
			}
			files = allFiles.toArray(new String[0]);
			titles = allTitles.toArray(new String[0]);
			descriptions = allDescriptions.toArray(new String[0]);
			trackTypes = allTrackTypes.toArray(new String[0]);
			if (mode == PlaylistLoader.LoaderMode.RUNNING) {
				mode = PlaylistLoader.LoaderMode.DONE;
			}
			return this;
		}

		private static List<String> listOf(String[] entries) {
			return entries == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(entries));
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			mode = PlaylistLoader.LoaderMode.CANCELLED;
		}

		public boolean isCancelled() {
			return mode == PlaylistLoader.LoaderMode.CANCELLED;
		}

		public boolean isRunning() {
			return mode == PlaylistLoader.LoaderMode.RUNNING;
		}

		public boolean isWaiting() {
			return mode == PlaylistLoader.LoaderMode.WAITING;
		}
	}
}

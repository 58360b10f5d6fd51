/*
 * Tests five playlist manager services under Robolectric by starting intents built from each
 * manager's own action prefix and recording what it broadcasts back through LocalBroadcastManager.
 * use picks a manager and registers a receiver that appends each broadcast's short name and status
 * to heard. run clears heard, starts the intents, lets AppHost run the started work and returns
 * heard. The setup step clears every manager's in-memory playlist, so each test sees only what it
 * sets itself or loads from playlist.dat.
 */
package com.zenbera.djjalandatarviralfullbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each manager is started with its own action strings, as the host starts it, and heard through
 * its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for every manager, while actions and broadcasts use the
     * per-manager prefix that use builds.
     */
    private static final String EXTRA = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.";
    private static final String FILE = "playlist.dat";
    /**
     * The files that expanding the sample resource arrays must produce, in order; the second one
     * pairs with the title and description checked after loading.
     */
    private static final String[] FILES = {
            "http://localhost:8080/tracks/morning.mp3",
            "http://localhost:8080/tracks/evening.mp3",
            "http://localhost:8080/tracks/night.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * runAll is called after intents are started and before heard is read, so every result depends
     * on it running the started work.
     */
    private final AppHost host = new AppHost();
    /** Each broadcast heard, as its last name part and, where it has one, its status. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Both fields are set by use, and request reads them, so use must be called before any request
     * is built.
     */
    private String prefix;
    private Class<?> manager;

    @Before
    public void noPlaylistInMemory() {
        // The managers keep their playlist in static state, so without this reset a playlist left
        // by an earlier test could let an expand or save succeed that is meant to fail.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609830357_c6d959d605_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1609831280_d6e711ecfd_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1609832088_69c2178aae_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609832716_e6f0a939a4_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Listens to the manager whose names start with com.zenbera.djjalandatarviralfullbass.NAME. */
    private void use(Class<?> managerClass, String name) {
        manager = managerClass;
        // For example, the name Audioplayer_1609833558_65c1dcf5b5 gives
        // com.zenbera.djjalandatarviralfullbass.Audioplayer_1609833558_65c1dcf5b5.PlaylistManager.
        // as the prefix.
        prefix = "com.zenbera.djjalandatarviralfullbass." + name + ".PlaylistManager.";
        final IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds a receiver that is never removed; older receivers match only their own
        // manager's actions, so after switching managers each broadcast is still recorded once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // The receiver reads the prefix field when a broadcast arrives; the action prefix
                // plus broadcast.ERROR with status ERROR_LOADING is recorded as ERROR
                // ERROR_LOADING.
                heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent request(String action) {
        // Naming the manager class makes the intent explicit, so startService reaches that
        // service, for example with the action prefix plus action.LOAD.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expandRequest() {
        // Four parallel resource arrays plus a file name and SAVE_AFTER_EXPANDING true, so a full
        // success is heard as PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> run(Intent... requests) throws Exception {
        // heard is cleared and then returned as the same list, so each result must be checked
        // before the next run replaces its contents.
        heard.clear();
        for (Intent request : requests) {
            // Every request is started before any work runs, so several requests can be queued
            // together.
            app.startService(request);
        }
        host.runAll();
        return heard;
    }

    /** Expands an unexpanded playlist from the sample arrays and saves it, then loads the file. */
    private void expandSaveLoad(Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        final Playlist unexpanded = new Playlist("sample", "Sample playlist");
        // author does not come from the resource arrays, so two of the tests check it after
        // loading to show the saved file keeps it.
        unexpanded.author = "DJ";
        setCurrent.accept(unexpanded);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandRequest()));
        assertArrayEquals(FILES, current.get().files);
        // Expanding also passes the playlist to AudioService, and loading does the same, as the
        // later equality check shows.
        assertArrayEquals(FILES, AudioService.playlist.files);
        assertTrue(app.getFileStreamPath(FILE).exists());

        // With no playlist in memory, every value checked below must come from the saved file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(request("LOAD").putExtra(EXTRA + "FILENAME", FILE)));
        final Playlist loaded = current.get();
        assertEquals("sample", loaded.id);
        assertEquals("Sample playlist", loaded.title);
        assertArrayEquals(FILES, loaded.files);
        // Index 1 is the second track, evening.mp3, whose title, description and type come from
        // the same position in the other arrays.
        assertEquals("Evening Mix", loaded.titles[1]);
        assertEquals("Middle set", loaded.descriptions[1]);
        assertEquals("audio/mpeg", loaded.trackTypes[1]);
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void audioplayerPlaylistManagerExpandsSavesAndLoads() throws Exception {
        use(AudioplayerPlaylistManager.class, "Audioplayer_1609833558_65c1dcf5b5");
        expandSaveLoad(AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist);
        assertEquals("DJ", AudioplayerPlaylistManager.getCurrentPlaylist().author);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    @Test
    public void managerC6d959d605ExpandsSavesAndLoads() throws Exception {
        use(Audioplayer_1609830357_c6d959d605_PlaylistManager.class, "Audioplayer_1609830357_c6d959d605");
        expandSaveLoad(Audioplayer_1609830357_c6d959d605_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1609830357_c6d959d605_PlaylistManager::getLoadedPlaylist);
        // This manager reports its status through getStatus, where the others use readStatus.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609830357_c6d959d605_PlaylistManager.getStatus(app));
    }

    @Test
    public void managerD6e711ecfdExpandsSavesAndLoads() throws Exception {
        use(Audioplayer_1609831280_d6e711ecfd_PlaylistManager.class, "Audioplayer_1609831280_d6e711ecfd");
        expandSaveLoad(Audioplayer_1609831280_d6e711ecfd_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1609831280_d6e711ecfd_PlaylistManager::getLoadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609831280_d6e711ecfd_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager69c2178aaeExpandsSavesAndLoads() throws Exception {
        use(Audioplayer_1609832088_69c2178aae_PlaylistManager.class, "Audioplayer_1609832088_69c2178aae");
        expandSaveLoad(Audioplayer_1609832088_69c2178aae_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1609832088_69c2178aae_PlaylistManager::getCurrentPlaylist);
        assertEquals("DJ", Audioplayer_1609832088_69c2178aae_PlaylistManager.getCurrentPlaylist().author);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609832088_69c2178aae_PlaylistManager.readStatus(app));
    }

    @Test
    public void managerE6f0a939a4ExpandsSavesAndLoads() throws Exception {
        use(Audioplayer_1609832716_e6f0a939a4_PlaylistManager.class, "Audioplayer_1609832716_e6f0a939a4");
        expandSaveLoad(Audioplayer_1609832716_e6f0a939a4_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1609832716_e6f0a939a4_PlaylistManager::getLoadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609832716_e6f0a939a4_PlaylistManager.readStatus(app));
    }

    private void useAudioplayerPlaylistManager() {
        use(AudioplayerPlaylistManager.class, "Audioplayer_1609833558_65c1dcf5b5");
    }

    /**
     * The age limit is in milliseconds; 86400000 is one day.
     */
    private Intent load(long maxAge) {
        return request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void aLoadReportsAMissingAStaleAndAnUnreadableFile() throws Exception {
        useAudioplayerPlaylistManager();
        // A missing file is reported as PLAYLIST_NOT_LOADED NOT_FOUND, but a load with no file
        // name is reported as an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(0)));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(request("LOAD")));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("sample", "Sample playlist"));
        run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        final File file = app.getFileStreamPath(FILE);
        // The file is dated two days back, so a one-day limit reports STALE and a three-day limit
        // loads it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(86400000L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(3 * 86400000L)));

        // A file that reads but holds no playlist fails the loader, in each manager that reports it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
        // The loading flag is cleared after the failure, not only after a successful load.
        assertFalse(AudioplayerPlaylistManager.isLoading(app));
        use(Audioplayer_1609831280_d6e711ecfd_PlaylistManager.class, "Audioplayer_1609831280_d6e711ecfd");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
        use(Audioplayer_1609832088_69c2178aae_PlaylistManager.class, "Audioplayer_1609832088_69c2178aae");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
        use(Audioplayer_1609832716_e6f0a939a4_PlaylistManager.class, "Audioplayer_1609832716_e6f0a939a4");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
    }

    @Test
    public void expandingAndSavingFailWithoutAPlaylistOrAFileName() throws Exception {
        useAudioplayerPlaylistManager();
        // No playlist is in memory after setup, so expanding fails and no save is attempted, which
        // is why only one broadcast is heard.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandRequest()));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        // The failed save leaves no file behind.
        assertFalse(app.getFileStreamPath(FILE).exists());

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("sample", "Sample playlist"));
        // A playlist is now present, so this failure comes only from the missing file name.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(request("SAVE")));
        // Expanding without a file name still expands, and only the save after it fails.
        final Intent expandWithoutFileName = expandRequest();
        expandWithoutFileName.removeExtra(EXTRA + "FILENAME");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), run(expandWithoutFileName));
        // The failure is kept as the stored status, and the saving flag is cleared afterwards.
        assertEquals(PlaylistStatus.ERROR_SAVING, AudioplayerPlaylistManager.readStatus(app));
        assertFalse(AudioplayerPlaylistManager.isSaving(app));
    }

    @Test
    public void aCancelThatArrivesWhileALoadRunsEndsIt() throws Exception {
        useAudioplayerPlaylistManager();
        // The playlist file is a pipe, so the load runs until the test closes it.
        final File file = app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // The mkfifo command must be available on the machine running the test, and it must exit
        // with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        heard.clear();
        app.startService(load(0));
        // The load is started here, ahead of the writer, so it is waiting on the pipe when the
        // cancel arrives.
        host.startNext();
        // Opening a pipe for writing blocks until a reader opens it, so the open runs on another
        // thread with a 10-second limit, and as a daemon so a stuck open cannot keep the JVM
        // running.
        final FutureTask<FileOutputStream> open = new FutureTask<>(() -> new FileOutputStream(file));
        final Thread opener = new Thread(open);
        opener.setDaemon(true);
        opener.start();
        try (FileOutputStream writer = open.get(10, TimeUnit.SECONDS)) {
            // The 100 zero bytes give the load data to read while the still-open writer keeps it
            // waiting for more, so the cancel arrives during the load.
            writer.write(new byte[100]);
            app.startService(request("CANCEL"));
            host.startNext();
        }
        // Closing the writer at the end of the try block ends the pipe's input, so the load can
        // finish, and only the cancellation must be heard.
        host.runAll();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
    }
}

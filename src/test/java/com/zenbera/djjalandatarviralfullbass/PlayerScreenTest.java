/*
 * Robolectric tests of the player activity and one preference. Each test starts the activity, runs
 * the services it starts through AppHost, and then checks the track list, the dialog, toast or
 * failure field set after a track is tapped, the grid's column count, or a bound preference row.
 * Track tags come from ShadowMediaMetadataRetriever, keyed by each track's url. The playlist is
 * cleared before each test, so every start behaves like a first start in a new process.
 */
package com.zenbera.djjalandatarviralfullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The titles the app's playlist shows, in list order; the three tracks are morning, evening
     * and night.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Mix", "Evening Mix", "Night Mix");
    private static final String MORNING = "http://localhost:8080/tracks/morning.mp3";
    private static final String NIGHT = "http://localhost:8080/tracks/night.mp3";

    private final AppHost host = new AppHost();

    @Before
    public void noPlaylistInMemory() {
        // The playlist is kept in a static field, so without this reset one test would see the
        // list loaded by another.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds the activity through its lifecycle, then runs the services it started, e.g. the
     * playlist work, until nothing is left.
     */
    private Audioplayer_1609831280_d6e711ecfd start() throws Exception {
        final Audioplayer_1609831280_d6e711ecfd activity =
                Robolectric.buildActivity(Audioplayer_1609831280_d6e711ecfd.class).setup().get();
        host.runAll();
        return activity;
    }

    @Test
    public void listsTheTracksOnTheFirstAndOnALaterStart() throws Exception {
        final Audioplayer_1609831280_d6e711ecfd first = start();
        assertEquals(TITLES, AppHost.listedTitles(StartApp.trackList(first)));
        // The first start expands the playlist and saves it, so the manager's last status is
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));

        // A later start, in a new process, loads the saved file instead of expanding.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        final Audioplayer_1609831280_d6e711ecfd later = start();
        assertEquals(TITLES, AppHost.listedTitles(StartApp.trackList(later)));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(later));
    }

    private void tap(Audioplayer_1609831280_d6e711ecfd activity, int track) throws Exception {
        // The click starts the activity's TrackInfoFetcher; the test waits up to 10 s for its
        // thread to end, then idles the main looper so the work it posted runs.
        StartApp.trackList(activity).getChildAt(track).performClick();
        activity.trackInfoFetcher.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingATrackShowsItsTags() throws Exception {
        // Only the first track gets tags; the evening track has none, and the night track throws.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        final Audioplayer_1609831280_d6e711ecfd activity = start();
        tap(activity, 0);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Mix", shadowOf(dialog).getTitle().toString());
        // The message holds one line for each tag the track has, then its URL on the last line.
        assertEquals("Artist: DJ Sunrise\nAlbum: Daybreak\nGenre: House\nURL: " + MORNING,
                shadowOf(dialog).getMessage().toString());
        assertTrue(activity.trackInfoShown);
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndUrlOnly() throws Exception {
        final Audioplayer_1609831280_d6e711ecfd activity = start();
        tap(activity, 1);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Evening Mix", shadowOf(dialog).getTitle().toString());
        // With no tags the message is just the URL line.
        assertEquals("URL: http://localhost:8080/tracks/evening.mp3", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aTrackWhoseInfoFailsShowsTheToastAndKeepsItsUrl() throws Exception {
        // A RuntimeException from the retriever makes the fetcher report status -1 and then null
        // info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(NIGHT), new RuntimeException("no media"));
        final Audioplayer_1609831280_d6e711ecfd activity = start();
        tap(activity, 2);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(NIGHT, activity.failedInfoUrl);
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-large-land-mdpi")
    public void aLargeLandscapeScreenGetsTheSpanCountNearestToThePortraitColumnWidth() throws Exception {
        // The qualifiers give an 1800 by 1200 pixel screen at mdpi, so its portrait width is 1200.
        final RecyclerView list = StartApp.trackList(start());
        // Screen 1200 wide in portrait, base 1: columns near 1200, so 1800 takes 2.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Attached again, the list keeps its columns.
        final ViewGroup content = (ViewGroup) list.getParent();
        content.removeView(list);
        content.addView(list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aBoundCheckboxPreferenceWrapsItsTitle() {
        final Context context = RuntimeEnvironment.getApplication();
        final LinearLayout row = new LinearLayout(context);
        final TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setId(android.R.id.checkbox);
        row.addView(checkBox);

        // Binding has to undo the title's single-line setting, so the title wraps with no line
        // limit.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

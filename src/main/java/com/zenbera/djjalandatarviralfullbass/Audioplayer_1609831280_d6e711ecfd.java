/*
 * Shows a single-column list of track titles and, when one is tapped, a progress dialog while that
 * track's info is fetched on another thread. On start it registers for the playlist manager's
 * local broadcasts and asks it to load the playlist file; a not-loaded reply triggers an expand
 * request built from resource arrays, and a loaded or expanded reply rebuilds the list from the
 * manager's current playlist. The fetcher reports back through onTrackLoaded, which picks one of
 * three UI-thread runnables. The info fields feed applyTrackInfo, whose text onPrepareDialog puts
 * into dialog 2.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen. It lists its playlist's tracks, loading the playlist from its file or, when
 * there is none yet, expanding it from the app's string arrays and saving it. Tapping a track
 * fetches the track's info behind dialog 3 and shows it in dialog 2.
 */
public class Audioplayer_1609831280_d6e711ecfd extends Activity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;
    /**
     * The url of the last track whose info could not be fetched.
     */
    String failedInfoUrl;
    /**
     * At most one fetch runs at a time: showTrackInfo cancels the previous one before storing a
     * new one.
     */
    TrackInfoFetcher trackInfoFetcher;
    /**
     * Backs TrackAdapter; changed only by showPlaylist, which refreshes the list afterwards.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    private RecyclerView trackList;
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, LOADED or EXPANDED, shows the manager's current playlist.
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        // A column count of 1 gives a plain vertical list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Unregisters and cancels any running fetch before the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoRequest();
        super.onDestroy();
    }

    private void expandPlaylist() {
        // The bare playlist, with only its id and title, is set as current before the expand
        // request is sent.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        // Asks the manager to save the expanded playlist to the same file the load read, so a
        // later start can load it.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // A null playlist, or one without files, yields an empty list.
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                // Expects titles to have at least as many entries as files.
                items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
            }
        }
        refreshControls();
    }

    private void showTrackInfo(AudioItem item) {
        // Shows the progress dialog first, then cancels any earlier fetch so its result cannot
        // replace this one.
        showDialog(3);
        stopTrackInfoRequest();
        trackInfoFetcher = new TrackInfoFetcher(item.url, new AudioItemTrackListener(this, item));
        trackInfoFetcher.start();
    }

    /**
     * Called on the fetcher's thread; the dialogs change on the UI thread.
     */
    void onTrackLoaded(final AudioItem item, final TrackInfo info) {
        // A null info means the fetch failed; info without artist, album and genre takes the item
        // path; otherwise the details go to the dialog callback.
        if (info == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (info.artist == null && info.album == null && info.genre == null) {
            runOnUiThread(new ShowAudioItemRunnable(this, item));
        } else {
            final DialogCallback callback = new AudioItemDialogCallback(this, item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread with the final info captured above.
                    callback.onTrackDetails(info);
                }
            });
        }
    }

    void stopTrackInfoRequest() {
        if (trackInfoFetcher != null) {
            trackInfoFetcher.cancel();
            trackInfoFetcher = null;
        }
    }

    /**
     * Puts the info fields into dialog 2's text, one line for each field that has a value.
     */
    void applyTrackInfo() {
        final StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_url, infoUrl);
        // trim drops the last newline; with only an artist the text is one line, and with no
        // values it is empty.
        trackInfoText = text.toString().trim();
    }

    private void appendInfo(StringBuilder text, int labelId, String value) {
        if (value != null && value.length() > 0) {
            // The label string is formatted with the value as its argument.
            text.append(getString(labelId, value)).append('\n');
        }
    }

    void refreshControls() {
        trackList.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is created once and reused; onPrepareDialog refreshes its title and text each
        // time it is shown.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            dialog.setTitle(infoTitle);
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            // 16 dp in pixels; at density 2.0 this is 32.
            final int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(18);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            final TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // The listener is set on every bind because a recycled view still carries the listener
            // for its previous item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

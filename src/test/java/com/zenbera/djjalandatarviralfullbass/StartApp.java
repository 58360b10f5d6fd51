package com.zenbera.djjalandatarviralfullbass;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as its launcher does, twice, and prints the titles that its screen
 * lists each time. Not a test: run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        for (String start : new String[] {"First start", "Second start"}) {
            final ActivityController<Audioplayer_1609831280_d6e711ecfd> controller =
                    Robolectric.buildActivity(Audioplayer_1609831280_d6e711ecfd.class).setup();
            host.runAll();
            System.out.println(start + " (playlist " + AudioplayerPlaylistManager.readStatus(controller.get()) + "):");
            for (String title : AppHost.listedTitles(trackList(controller.get()))) {
                System.out.println("  " + title);
            }
            controller.pause().stop().destroy();
            // As a new process would, the second start finds only the saved file.
            AudioplayerPlaylistManager.setCurrentPlaylist(null);
        }
    }

    static RecyclerView trackList(Audioplayer_1609831280_d6e711ecfd activity) {
        return (RecyclerView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}

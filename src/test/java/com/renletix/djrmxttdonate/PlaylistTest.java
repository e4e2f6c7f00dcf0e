/*
 * Tests the 1586188830 playlist manager by sending it explicit intents and recording the local
 * broadcasts it answers with. setUp registers one receiver that appends every matching broadcast,
 * in arrival order, to broadcasts. The send helper starts one request, then calls host.run() and
 * returns the newest recorded broadcast. Results are checked three ways: through the STATUS extra
 * of a broadcast, through the status the manager stores and readStatus returns, and through the
 * titles shown by a started activity.
 */
package com.renletix.djrmxttdonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passed to setClassName so that each request intent names the manager component directly
     * instead of relying on intent resolution.
     */
    private static final String MANAGER = Audioplayer_1586188830_28fdd2588b_PlaylistManager.class.getName();
    private static final String PREFIX = Audioplayer_1586188830_28fdd2588b_PlaylistManager.getActionPrefix();
    /**
     * Key prefix for the extras, written out here rather than taken from the manager; the tests
     * use FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.";

    private Host host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        host.bind(AudioCacheService.class);
        // The filter takes only ERROR, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED from this
        // manager, plus ERROR from the 1586188829 manager, which the last test uses. A successful
        // load sends none of these, so it is never recorded.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audioplayer_1586188829_7d12ea2902_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // An Android filter matches an intent only if it holds every category the intent carries,
        // so adding the default category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * getChildCount counts only the rows the RecyclerView has laid out, so this reads what is on
     * screen and not the adapter; three short tracks all fit.
     */
    private List<String> shownTitles(Audioplayer_1586188830_28fdd2588b activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsTheSavedFile() {
        ActivityController<Audioplayer_1586188830_28fdd2588b> first =
                Robolectric.buildActivity(Audioplayer_1586188830_28fdd2588b.class).setup();
        host.run();
        assertEquals(List.of("Morning", "Evening", "Chime"), shownTitles(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586188830_28fdd2588b_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(Audioplayer_1586188830_28fdd2588b.PLAYLIST_FILE).exists());
        // Reads AudioService's static playlist field by reflection and expects the manager's
        // current playlist to be that same instance, not a copy.
        assertSame(Audioplayer_1586188830_28fdd2588b_PlaylistManager.getCurrentPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        first.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second activity start without it, so the
        // titles it shows must come from the saved file. broadcasts is emptied so that only this
        // start is checked.
        Audioplayer_1586188830_28fdd2588b_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        ActivityController<Audioplayer_1586188830_28fdd2588b> second =
                Robolectric.buildActivity(Audioplayer_1586188830_28fdd2588b.class).setup();
        host.run();
        assertEquals(List.of("Morning", "Evening", "Chime"), shownTitles(second.get()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586188830_28fdd2588b_PlaylistManager.readStatus(host.app));
        // Stays empty because a successful load sends none of the broadcasts the filter accepts.
        assertTrue(broadcasts.isEmpty());
    }

    /**
     * A null filename leaves the FILENAME extra out, which is how a request without its input is
     * sent.
     */
    private Intent send(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action).setClassName(host.app, MANAGER);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        host.start(intent);
        host.run();
        // broadcasts is never cleared here, so a request that sends nothing returns the previous
        // call's broadcast; it is null only if nothing has arrived since setUp.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void requestsWithoutTheirInputEndInErrors() {
        Intent load = send("LOAD", null);
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("ERROR_LOADING", status(load));
        // A filename is given, yet EXPAND still ends in ERROR_EXPANDING, so a filename alone is
        // not the input it needs.
        assertEquals("ERROR_EXPANDING", status(send("EXPAND", "list.json")));
        assertEquals("ERROR_SAVING", status(send("SAVE", "list.json")));
        // The stored status is the last failure, ERROR_SAVING from the SAVE request.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1586188830_28fdd2588b_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAMissingOneNotFound() throws Exception {
        Playlist playlist = new Playlist("id", "name");
        new Playlist.PlaylistStore(playlist).save(host.app, "list.json");
        // The file is at least 20 ms old when loaded, so with a max age of 10 ms it counts as
        // stale: 20 > 10.
        Thread.sleep(20);
        Intent load = new Intent(PREFIX + "action.LOAD").setClassName(host.app, MANAGER)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        host.start(load);
        host.run();
        Intent notLoaded = broadcasts.get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", status(notLoaded));
        // No max age is given here. other.json was never saved, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", status(send("LOAD", "other.json")));
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() throws Exception {
        new Playlist.PlaylistStore(new Playlist("id", "name")).save(host.app, "list.json");
        // CANCEL on its own sends none of the recorded broadcasts, so send returns null.
        Intent error = send("CANCEL", null);
        assertEquals(null, error);
        // The file exists, yet the next LOAD still ends as CANCELLED_LOADING, so the earlier
        // cancel applies to this later request.
        error = send("LOAD", "list.json");
        assertNotNull(error);
        assertEquals("CANCELLED_LOADING", status(error));
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() {
        String manager = Audioplayer_1586188829_7d12ea2902_PlaylistManager.class.getName();
        String prefix = Audioplayer_1586188829_7d12ea2902_PlaylistManager.getActionPrefix();
        Audioplayer_1586188829_7d12ea2902_PlaylistManager.setPlaylist(new Playlist("id", "name"));
        // Both intents are started before a single host.run(), so the cancel is already pending
        // when EXPAND is handled.
        host.start(new Intent(prefix + "action.CANCEL").setClassName(host.app, manager));
        host.start(new Intent(prefix + "action.EXPAND").setClassName(host.app, manager));
        host.run();
        // Among the actions the filter accepts, exactly one broadcast arrives, and the manager
        // also stores the cancelled status.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                Audioplayer_1586188829_7d12ea2902_PlaylistManager.getStatus(host.app));
    }
}

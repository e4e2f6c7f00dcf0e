/*
 * Tests the 1586188830 activity's screen against a TrackServer serving stubs/tracks from a free
 * loopback port (port 0). setUp writes the server's URL to the default preferences under
 * TRACK_SERVER before the activity is built, binds AudioCacheService, then starts the activity and
 * runs the host. The tests tap rows and their download and info buttons and check the results: the
 * MediaPlayer's data source through its Robolectric shadow, the downloaded cache file, the info
 * dialog or the failure toast, and the grid's column count.
 */
package com.renletix.djrmxttdonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubs.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private TrackServer server;
    private Audioplayer_1586188830_28fdd2588b activity;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(new File("stubs/tracks"), 0);
        host = new Host();
        // commit() writes the preference synchronously, so the URL is stored before buildActivity
        // runs.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Audioplayer_1586188830_28fdd2588b.TRACK_SERVER, server.url()).commit();
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1586188830_28fdd2588b.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The child index equals the track's position only while every row is laid out from the top,
     * as it is for these three tracks.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(position);
    }

    private void click(int position, int button) {
        row(position).findViewById(button).performClick();
        host.run();
    }

    @Test
    public void aTapPlaysTheUrlAndOnceDownloadedTheCachedFile() {
        String url = server.url() + "morning.mp3";
        // ShadowMediaPlayer needs media info registered for a data source before it can play it.
        // MediaInfo(1000, 0) gives a 1000 ms track with no preparation delay, so the player
        // reaches STARTED within host.run().
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(0).performClick();
        host.run();
        AudioService audio = host.get(AudioService.class);
        assertEquals(DataSource.toDataSource(url), shadowOf(audio.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());

        click(0, R.id.download);
        // The download target for the same URL is registered as a second data source. The second
        // tap is then expected to play this file instead of the URL.
        String path = activity.cacheService.getFilePath(url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(0).performClick();
        host.run();
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void aDownloadedTrackSaysSoInItsRow() {
        // Row 1 is the Evening track, served as evening.mp3; downloading it should both relabel
        // the row and create its cache file.
        click(1, R.id.download);
        assertEquals("DOWNLOADED", ((TextView) row(1).findViewById(R.id.track_status)).getText().toString());
        assertTrue(new File(activity.cacheService.getFilePath(server.url() + "evening.mp3")).exists());
    }

    @Test
    public void trackInfoShowsTheTagsOrForAWavItsDescription() throws Exception {
        // Tags are registered against one fixed file in the cache directory, so the activity is
        // expected to fetch the track into TRACK_INFO_FILE and read its tags from there.
        String path = new File(activity.getCacheDir(), Audioplayer_1586188830_28fdd2588b.TRACK_INFO_FILE).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        click(0, R.id.info);
        // The dialog is built asynchronously, so the test waits on trackInfoReady before reading
        // it.
        host.await(() -> activity.trackInfoReady);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: Sample Artist\nAlbum: Sample Album\nYear: 2019\n\nA short morning mix",
                shadowOf(dialog).getMessage().toString());

        click(2, R.id.info);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chime", shadowOf(dialog).getTitle().toString());
        // For the Chime row the three labels still appear, with empty values, ahead of the
        // description.
        assertEquals("Artist: \nAlbum: \nYear: \n\nA door chime", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trackInfoFromAFailingServerShowsTheToast() throws Exception {
        // With the server stopped, the info request fails; the test then expects the
        // unable_to_get_track_info toast and trackInfoReady left false.
        server.close();
        click(0, R.id.info);
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.trackInfoReady);
    }

    @Test
    @Config(qualifiers = "w900dp-h480dp-land")
    public void inLandscapeAWideListHasSeveralColumns() {
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void theColumnCountIsTheOneClosestToTheIdealWidth() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        list.setLayoutManager(manager);
        // A width of 1800 px split into the expected 6 columns gives 300 px per column.
        list.layout(0, 0, 1800, 100);
        manager.onAttachedToWindow(list);
        assertEquals(6, manager.getSpanCount());
        // Detaching and attaching again must leave the count at 6.
        manager.onDetachedFromWindow(list, null);
        manager.onAttachedToWindow(list);
        assertEquals(6, manager.getSpanCount());
    }
}

/*
 * Runs Audio275498_PlaylistManager's jobs by calling handleIntent directly and reads each outcome
 * from the last broadcast. Playlists pass between the test and the manager through its static
 * cached playlist: EXPAND works on the cached shell and leaves the expanded list there, while LOAD
 * replaces it with one read from the JSON file. A CANCEL delivered through onStartCommand before
 * handleIntent makes the pending job end with an error status. A file saved by one job is read
 * back by a later LOAD in the same test.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.List;

/** The playlist manager's jobs, run as the screens start them: LOAD, EXPAND with SAVE, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String MANAGER = "com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.";
    private static final String EXTRA = "com.welviro.ringtonesmotorola.PlaylistManager.extra.";
    private static final String FILE = "Audio275498_playlist.json";
    private static final String KEY = "Audio275498/playlist_759630_417767_275498";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every job intent targets the manager class, with the action MANAGER + "action." + the job's
     * name.
     */
    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio275498_PlaylistManager.class);
    }

    private Intent load(String fileName) {
        // LOAD names the file and a maximum age of 86,400,000 ms, which is one day.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private static IntentServiceController<Audio275498_PlaylistManager> service(Intent intent) {
        // create() alone does not run the job; it runs on handleIntent, which leaves room to
        // deliver a CANCEL first.
        return Robolectric.buildIntentService(Audio275498_PlaylistManager.class, intent).create();
    }

    /** The last broadcast's action (after the manager prefix) and its STATUS extra. */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expects at least one broadcast; the STATUS extra appears as "null" when the broadcast
        // carries none.
        Intent last = sent.get(sent.size() - 1);
        return last.getAction().replace(MANAGER + "broadcast.", "") + " "
                + last.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadWithoutAFileIsNotFound() {
        service(load(FILE)).handleIntent();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
    }

    @Test
    public void expandSavesTheListAndALaterLoadReadsItBack() throws Exception {
        // As the screen's expandPlaylist does: a shell playlist, then EXPAND from the four arrays.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        // The id set here comes back as the PLAYLIST_ID of the expanded broadcast.
        shell.playlistId = KEY;
        Audio275498_PlaylistManager.setCachedPlaylist(shell.build());
        service(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio275498_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio275498_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio275498_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio275498_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The first broadcast is the expansion and the last is the save, so saving follows
        // expanding.
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        // The saved status can also be read back through readStatus.
        assertEquals(PlaylistStatus.SAVED, Audio275498_PlaylistManager.readStatus(app));
        Playlist expanded = Audio275498_PlaylistManager.getCachedPlaylist();
        // Two tracks, one for each entry in the resource arrays.
        assertEquals(2, expanded.size());

        // The file saved just before is well within the one-day limit, so it loads.
        service(load(FILE)).handleIntent();
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        Playlist loaded = Audio275498_PlaylistManager.getCachedPlaylist();
        // The loaded list is a new object that isSameAs the expanded one, and its tracks match
        // item by item.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertTrue(loaded.getItem(i).matches(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            // Each track opens as the asset the screens play: folder + "/" + uri.
            app.getAssets().openFd(loaded.folder + "/" + loaded.getItem(i).uri).close();
        }
    }

    @Test
    public void anExpandAfterACancelEndsCancelled() {
        Audio275498_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistBuilder(app).build());
        // Only the files array is given, because the cancel is delivered before the job starts.
        IntentServiceController<Audio275498_PlaylistManager> manager = service(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio275498_track_files));
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        manager.handleIntent();
        // Exactly one broadcast is sent: the cancel error, with no PLAYLIST_EXPANDED before it.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
    }

    @Test
    public void loadReportsAnOldFileACancelAndAnEmptyName() throws Exception {
        // Only the header is needed to find a file from 1970 stale.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"header\":{\"timestamp\":1000}}".getBytes("UTF-8"));
        }
        // A timestamp of 1000 is far older than the one-day limit, so the file is reported STALE
        // rather than loaded.
        service(load(FILE)).handleIntent();
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        IntentServiceController<Audio275498_PlaylistManager> manager = service(load(FILE));
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        manager.handleIntent();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());

        // An empty file name is reported as ERROR_LOADING rather than NOT_FOUND.
        service(load("")).handleIntent();
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());
    }
}

package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio275508's own track info dialogs, where its code differs from the other screens on purpose:
 * a track whose file the app does not ship gets a dialog naming the track's kind, and the progress
 * dialog opened with no track to look up says there is no info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio275508Test {

    @Test
    public void aMissingFileAndAMissingTrackEachShowTheirDialog() throws Exception {
        // A playlist saved earlier names a file that is no longer among the assets.
        Application app = RuntimeEnvironment.getApplication();
        String id = "Audio275508/playlist_759630_417767_275508";
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(id, id).addTracks(new String[] { "gone.wav" },
                new String[] { "Gone" }, new String[] { "" }, new String[] { "LOCAL_AUDIO" }).build())
                .save(app, "Audio275508_playlist.json");
        Host host = new Host();
        Audio275508 screen = MainActivityTest.open(Audio275508.class).get();
        host.run();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getLayoutManager().findViewByPosition(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        host.run();
        assertDialog("File not found", "The audio file of this item was not found.");

        // The progress dialog again, with no track to look up.
        screen.showDialog(3);
        host.run();
        assertDialog("No info", "The stream gave no track info.");
    }

    private static void assertDialog(String title, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Runs the same Robolectric tests once for each audio screen class listed in screens(), with the
 * runner building a new ScreenTest for each class. Every test first opens the screen through
 * MainActivityTest.open and lets Host run what the open started. It then drives the live activity
 * through its views, the toolbar menu, the context-menu dialogs and the activity results. Outcomes
 * are read back from the broadcasts recorded on the application, toasts, started intents, shared
 * preferences, the default sound URIs and the in-memory rows of
 * SetRingtoneServiceTest.MediaProvider. Helpers that replace the activity, such as recreate,
 * reassign the activity field, so later view lookups reach the new instance.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welviro.ringtonesmotorola.AudioService.PlaybackState;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every audio screen offers, each tried as a user would: the app starts on the main
 * screen, the screen is tapped there, and Host runs the services the screen starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The {0} pattern puts the screen class into each run's name, so a failure shows which screen
     * broke; each inner array is the argument list for one constructor call.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio275498.class },
                { Audio275500.class },
                { Audio275501.class },
                { Audio275502.class },
                { Audio275503.class },
                { Audio275504.class },
                { Audio275505.class },
                { Audio275506.class },
                { Audio275507.class },
                { Audio275508.class },
                { Audio275509.class },
                { Audio275510.class },
                { Audio275512.class },
                { Audio275513.class },
        });
    }

    /** Screens whose own code always blanks the tags, so the info dialog hides artist, album and year. */
    private static final List<Class<?>> TAGS_BLANKED = Arrays.asList(Audio275503.class, Audio275504.class,
            Audio275507.class, Audio275508.class, Audio275510.class);

    /**
     * Set once per run; tracks, managerBroadcasts and tagFirstTrack build resource names, action
     * prefixes and asset folders from its simple name.
     */
    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<? extends Activity> controller;
    /**
     * Replaced on every recreate, so helpers always look views up through this field rather than
     * through a saved reference.
     */
    private Activity activity;
    /**
     * Read from the screen's own titles array; rows, the title view, shares and sound titles are
     * all compared against it by index.
     */
    private String[] titles;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Starts the app and opens the screen from the main screen; a fresh open plays track 0. */
    @Before
    public void openScreen() throws Exception {
        // Host is made before the screen opens and run after it, so whatever the open started is
        // handled before any test step reads state.
        host = new Host();
        controller = MainActivityTest.open(screen);
        activity = controller.get();
        host.run();
        titles = tracks("titles");
    }

    @Test
    public void listFillsThroughItsManagerAndReloadsTheSavedPlaylistOnReturn() {
        // The first three manager broadcasts come from the open: nothing was loaded yet, so the
        // playlist was expanded and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts());
        assertRowsShowTheTracks();

        // Stopping and restarting keeps the same activity; the broadcasts sent after that must
        // show a load of the saved list and no new expansion.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        // Skips the three broadcasts from the open; the list covers every broadcast since the test
        // began.
        List<String> sinceReturn = managerBroadcasts().subList(3, managerBroadcasts().size());
        assertTrue(sinceReturn.toString(), sinceReturn.contains("PLAYLIST_LOADED"));
        assertFalse(sinceReturn.contains("PLAYLIST_EXPANDED"));
        assertRowsShowTheTracks();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsWork() {
        // Counts the state broadcasts sent so far, so only the states that follow the tap are
        // compared.
        int before = states().size();
        row(1).performClick();
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states().subList(before, states().size()));
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertShowsPause(true);

        // After Host's clock moves by 1000, the current time reads 0:01, so the amount passed is
        // in milliseconds.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; progress 500 becomes player
        // position 500, which still reads 0:00 because it is under one second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run();
        assertEquals(500, host.player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.player.getState());
        assertShowsPause(false);
        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.player.getState());
        assertShowsPause(true);

        click(R.id.next);
        // The modulo keeps the index in range on a screen with two tracks, where next from track 1
        // wraps to track 0 (2 % 2 = 0).
        assertEquals(titles[2 % titles.length], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(PlaybackState.Playing, host.player.getState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShownAgainAfterRecreation() {
        // Each indicator tap moves to the next mode and names it in a toast; repeat goes through
        // one track, all, and then off.
        assertEquals("Shuffle is on", clickForToast(R.id.indicator_shuffle));
        assertEquals(ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals("Repeating the current song", clickForToast(R.id.indicator_repeat));
        assertEquals("Repeating all songs", clickForToast(R.id.indicator_repeat));
        assertEquals("Repeat is off", clickForToast(R.id.indicator_repeat));
        assertEquals(RepeatMode.OFF, host.player.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.player.getRepeatMode());

        // After recreation, the menu checks, the repeat icon and the shuffle tint must come back
        // from the kept modes; the shuffle indicator sharing the play button's color filter means
        // shuffle is on.
        recreate();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(colorOf(R.id.play), colorOf(R.id.indicator_shuffle));

        menu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
        assertNotEquals(colorOf(R.id.play), colorOf(R.id.indicator_shuffle));
        // The modes are kept in preferences named after AudioActivity, stored under their enum
        // names.
        SharedPreferences modes = app.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToText() {
        menu(R.id.share);
        // The toolbar share uses the playing track, which is track 0 after a fresh open, while the
        // row menu shares the row that was pressed.
        assertEquals("Listening to " + titles[0], sharedText());
        longPress(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[1], sharedText());
    }

    @Test
    public void withPermissionsEachSoundIsSetToTheTrack() {
        // The media store is registered before the presses because the sound is copied into it.
        SetRingtoneServiceTest.MediaProvider media = mediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < labels.length; i++) {
            // Rows 0, 1 and 2 get the ringtone, the notification and the alarm; on a two-track
            // screen the modulo sends the alarm to row 0, and the expected title uses the same
            // index.
            longPress(i % titles.length, labels[i]);
            host.run();
            assertEquals(titles[i % titles.length], soundTitle(media, types[i]));
        }
    }

    @Test
    public void withoutPermissionsTheScreenAsksAndOnlyAGrantSetsTheSound() {
        SetRingtoneServiceTest.MediaProvider media = mediaStore();
        // With write-settings denied, the screen first asks in a dialog and then opens the system
        // page for this package, waiting for a result.
        allowWriteSettings(false);
        longPress(0, R.string.audio_context_menu_ringtone);
        answer("To set a sound, the app must change system settings. Allow it?");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // The grant is made before the result arrives, as it would be on that system page.
        allowWriteSettings(true);
        // Turned while the settings screen shows, the screen still goes on with the request.
        recreate();
        // The result goes to the recreated activity, which then requests storage; the request is
        // denied here, so no sound is set and no row is written.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(soundTitle(media, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());

        // Asked again with a reason, the alarm sound is set once storage is allowed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With a rationale due, the storage question is shown first, unlike the first attempt,
        // where the request followed the settings result directly.
        longPress(0, R.string.audio_context_menu_alarm_sound);
        answer("To set a sound, the app must save it to storage. Allow it?");
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(titles[0], soundTitle(media, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsProgressThenTheTitleDescriptionAndTags() throws Exception {
        // The tags must be registered before the press because the info work reads them from the
        // asset when Host runs it.
        tagFirstTrack();
        longPress(0, R.string.audio_context_menu_track_info);
        // The progress dialog shows at once and closes only after Host runs the info work, which
        // then shows the info dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();
        assertFalse(progress.isShowing());
        assertInfoDialogShowsTheFirstTrack();
    }

    @Test
    public void refreshReExpandsThePlaylistAndStopStops() {
        // While the refresh works, its item shows an expanded action view; running Host finishes
        // the work and collapses the view.
        menu(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        // The refresh adds a second expand and save after the three broadcasts from the open, with
        // no load in between.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertRowsShowTheTracks();

        menu(R.id.stop);
        host.run();
        assertEquals(PlaybackState.Stopped, host.player.getState());
        assertShowsPause(false);
    }

    @Test
    public void recreatingKeepsTheTrackTitleAndTheOpenTrackInfo() throws Exception {
        // The tags are registered so that the reopened dialog can be checked against the same
        // expected fields.
        tagFirstTrack();
        longPress(0, R.string.audio_context_menu_track_info);
        host.run();
        // No new state broadcast across the recreation means playback was neither restarted nor
        // stopped.
        int before = states().size();
        recreate();
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(before, states().size());
        assertEquals(PlaybackState.Playing, host.player.getState());
        assertInfoDialogShowsTheFirstTrack();
    }

    // Helpers

    /** The screen's track array of the given kind: files, titles, descriptions or types. */
    private String[] tracks(String kind) {
        // For example, Audio275498 and "titles" look up the array Audio275498_track_titles in the
        // app's package.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName()));
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows that the layout manager has laid out return a view; a position that is not
        // laid out gives null.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void assertRowsShowTheTracks() {
        // The adapter must hold exactly one item per title, and each laid-out row must show its
        // title in order.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_title)).getText().toString());
        }
    }

    /** Long-presses a row and picks the entry of its context menu with the given label. */
    private void longPress(int position, int label) {
        // The long press must be handled, and its context menu is taken as the latest alert
        // dialog; entries are matched by their shown text, not by their position.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(app.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(label));
    }

    /** The options menu as the toolbar holds it, prepared as when the user opens it. */
    private Menu menu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called by hand so that the check marks reflect the current modes
        // before they are read.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps an options menu entry, in a submenu too. */
    private void menu(int id) {
        // performIdentifierAction runs the entry without showing the menu, so the test does not
        // depend on the menu being drawn.
        menu().performIdentifierAction(id, 0);
    }

    private void click(int id) {
        // Asserts that the view handled the click, then runs Host so the effects of the click are
        // visible to the next reads.
        assertTrue(activity.findViewById(id).performClick());
        host.run();
    }

    private String clickForToast(int id) {
        click(id);
        // Gives the latest toast shown, so it is this click's toast only if the click showed one.
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShowsPause(boolean pause) {
        // Exactly one of pause and play is visible, and the other is GONE rather than INVISIBLE.
        assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private int drawableOf(int id) {
        // Gives the resource id the drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Object colorOf(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private void recreate() {
        // Recreation swaps in a new activity, so the field is reassigned before Host runs what the
        // new instance started.
        controller.recreate();
        activity = controller.get();
        host.run();
    }

    /** The suffixes of the broadcasts the screen's playlist manager sent, in order. */
    private List<String> managerBroadcasts() {
        // For Audio275498, an action ending in .broadcast.PLAYLIST_SAVED adds PLAYLIST_SAVED;
        // broadcasts from other screens and services are skipped.
        String prefix = "com.welviro.ringtonesmotorola." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                sent.add(intent.getAction().substring(prefix.length()));
            }
        }
        return sent;
    }

    /** The player states AudioService broadcast, in order. */
    private List<String> states() {
        // The states come from the string extra of STATE_CHANGED broadcasts, in the order they
        // were sent, so a slice taken after a saved size shows only the new states.
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE"));
            }
        }
        return states;
    }

    private String sharedText() {
        // Takes the next started activity off Robolectric's queue, so two calls in a row read two
        // successive shares.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid; MODE_ERRORED makes the screen see the
        // permission as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the showing dialog asks the question and says yes to it. */
    private void answer(String question) {
        // The question dialog is the support-library AlertDialog, so the cast fails if the latest
        // dialog is of another kind.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // AlertDialog.BUTTON_POSITIVE is the DialogInterface constant, which the support dialog
        // uses too.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The device's media store, on storage that is mounted. */
    private SetRingtoneServiceTest.MediaProvider mediaStore() {
        // Storage is marked mounted, and the provider is registered under the media store
        // authority so that the app's writes reach its rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The title of the track set as the default sound of the type, or null when none is set. */
    private String soundTitle(SetRingtoneServiceTest.MediaProvider media, int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The URI's id is the 1-based row number that MediaProvider hands out, so id 2 reads
        // rows.get(1).
        return (sound == null) ? null
                : media.rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.TITLE);
    }

    /** Answers the storage permission request the screen made, as the system's dialog does. */
    private void answerStorageRequest(int result) {
        // The screen's permission request shows up as an activity started for result; its names
        // extra must list WRITE_EXTERNAL_STORAGE alone.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissions);
        // A grant is recorded on the application before the result is delivered, so a permission
        // check made while handling the result sees it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permissions);
        }
        // The result carries the names together with one result per name, in the same order.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
        host.run();
    }

    /**
     * Gives the first track's asset the tags the device would read from it. An asset's data
     * source is known by its offset in the app's package, whichever descriptor opens it.
     */
    private void tagFirstTrack() throws Exception {
        // Each descriptor becomes a key built from its offset alone, so the descriptor opened here
        // and the one the app opens later give the same data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The folder is the screen name, then a fixed part, then the name without its first five
        // characters; for Audio275498 that gives Audio275498/playlist_759630_417767_275498.
        String folder = screen.getSimpleName() + "/playlist_759630_417767_" + screen.getSimpleName().substring(5);
        AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + tracks("files")[0]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The descriptor is closed once its offset and length have gone into the data source.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Welviro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    }

    private void assertInfoDialogShowsTheFirstTrack() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The expected values follow the order of views: title, artist, album, year, description.
        String[] expected = { titles[0], "Welviro", "Tones", "2016", tracks("descriptions")[0] };
        int[] views = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text };
        for (int i = 0; i < views.length; i++) {
            TextView view = info.findViewById(views[i]);
            // Indexes 1 to 3 are artist, album and year; on the TAGS_BLANKED screens these views
            // must be GONE whatever tags the asset holds.
            if (TAGS_BLANKED.contains(screen) && i >= 1 && i <= 3) {
                assertEquals(View.GONE, view.getVisibility());
            } else {
                assertEquals(expected[i], view.getText().toString());
            }
        }
    }
}

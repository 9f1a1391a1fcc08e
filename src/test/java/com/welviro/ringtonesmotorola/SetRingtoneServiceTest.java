/*
 * Tests SetRingtoneService by building the intent a screen sends and running the service's handler
 * directly on the test thread. Each outcome is read from the last broadcast, the latest toast, the
 * default sound URIs and the rows of MediaProvider. MediaProvider is registered under the media
 * store authority before each test, so the service's queries, inserts, updates and file writes
 * land in its list and in files under the app's files folder. Rows are numbered from 1 in
 * insertion order, and the tests turn a default sound URI back into its row through that number.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started by the intent Audio275498.setRingtone sends, writing into a media
 * store that keeps its rows in memory and their files in the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Both the extras and the broadcast actions of the service start with this prefix.
     */
    private static final String PREFIX = "com.welviro.ringtonesmotorola.SetRingtoneService.";
    /**
     * The asset folder of the first screen; the tests read tone_1.wav from it and expect
     * tone_9.wav to be missing.
     */
    private static final String FOLDER = "Audio275498/playlist_759630_417767_275498";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    @Before
    public void registerMediaStore() {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Runs the service on the track file as a screen starts it; returns the action it broadcast. */
    private String set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item's title Tone 1 shows up in the display name, the title column and the toast;
        // its description is empty.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Tone 1", "", MediaType.LOCAL_AUDIO));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously; idling the main looper then runs
        // whatever the work posted to the main thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is returned; the recorded list holds every broadcast since the
        // test began.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void eachTypeGetsTheCopiedTrackAsItsDefault() throws IOException {
        // The asset bytes are the reference: each default sound must open to exactly these bytes.
        byte[] track = readAll(app.getAssets().open(FOLDER + "/tone_1.wav"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
        String[] names = { "Ringtone", "Notification sound", "Alarm sound" };

        // Each type adds a new row, so after the loop rows 1, 2 and 3 hold the ringtone,
        // notification and alarm copies, each in its own folder with its own flag set to 1.
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("tone_1.wav", types[i]));
            assertEquals("Tone 1 set as " + names[i], ShadowToast.getTextOfLatestToast());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(track, readAll(app.getContentResolver().openInputStream(sound)));
            ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("Tone 1.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Tone 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(1, (int) row.getAsInteger(flags[i]));
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        }

        // Set again, the track keeps its row.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, types[0]);
        // Setting the same track as the ringtone again reuses row 1, so the default URI is
        // unchanged and the row count stays at 3.
        assertEquals(PREFIX + "RINGTONE_SET", set("tone_1.wav", types[0]));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, types[0]));
        assertEquals(3, media.rows.size());
    }

    @Test
    public void aMissingAssetOrAnUnknownTypeEndsInError() {
        // A missing asset ends in ERROR, names the cause in the toast and leaves the ringtone
        // default unset.
        assertEquals(PREFIX + "ERROR", set("tone_9.wav", RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set Tone 1: its sound file was not found",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Type 3 is none of ringtone, notification or alarm, so the service names it by number;
        // zero rows also shows that the failed set before it wrote nothing.
        assertEquals(PREFIX + "ERROR", set("tone_1.wav", 3));
        assertEquals("Unable to set Tone 1: unknown sound type 3", ShadowToast.getTextOfLatestToast());
        assertEquals(0, media.rows.size());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads in chunks of 4096 bytes until read returns -1; try-with-resources closes the
        // stream even if a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The device's media store: row n is rows.get(n - 1); a query selects by "column=? AND ..." in
     * order of its arguments; a row's file lives in the app's files folder.
     */
    public static class MediaProvider extends ContentProvider {

        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Splits on "=?" with an optional " AND ", so "a=? AND b=?" gives columns a and b,
            // matched against the arguments in order and compared as strings for equality.
            String[] columns = selection.split("=\\?( AND )?");
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ids start at 1 to agree with insert; each match adds a row holding only its id, so
            // the projection must name a single column.
            for (int id = 1; id <= rows.size(); id++) {
                boolean matches = true;
                for (int i = 0; i < columns.length; i++) {
                    matches &= args[i].equals(rows.get(id - 1).getAsString(columns[i]));
                }
                if (matches) {
                    cursor.addRow(new Object[] { id });
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied so that later changes by the caller don't reach the stored
            // row; the new id is the list size, 1 for the first insert.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the values into the row named by the URI's id; the selection is ignored, and
            // one updated row is always reported.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row n's file is media_n in the files folder, and the mode string is turned into open
            // flags by parseMode.
            File file = new File(getContext().getFilesDir(), "media_" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

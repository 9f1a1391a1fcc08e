package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the ringtone, the notification sound or the alarm sound. Started with
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a
 * RingtoneManager type: 1, 2 or 4). On its worker thread it copies the asset into shared storage,
 * reusing the media row of an earlier copy of the same file, makes it the default sound of that
 * type, broadcasts RINGTONE_SET or ERROR and shows a toast naming what was set or why not.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.welviro.ringtonesmotorola.SetRingtoneService.";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String result = "ERROR";
        String message;

        if (getDirectory(type) == null) {
            message = getString(R.string.unable_to_set_unknown_type, item.title, type);
        } else {
            InputStream in = null;
            try {
                in = getAssets().open(folder + "/" + item.uri);
            } catch (IOException e) {
                // No such asset: in stays null.
            }

            if (in == null) {
                message = getString(R.string.unable_to_set_file_not_found, item.title);
            } else {
                final String typeName = getTypeName(type);
                try {
                    final Uri row = copyToMediaStore(in, item, type);
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                    message = getString(R.string.ringtone_set, item.title, typeName);
                    result = "RINGTONE_SET";
                } catch (IOException | RuntimeException e) {
                    message = getString(R.string.unable_to_set_sound, item.title, typeName);
                } finally {
                    close(in);
                }
            }
        }

        final Intent resultIntent = new Intent(PREFIX + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.setPackage(getPackageName());
        sendBroadcast(resultIntent);

        final String toastMessage = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes the track into the shared folder of its type as "title.extension" and returns its
     * MediaStore row. A row already there for that file is rewritten, not duplicated.
     */
    private Uri copyToMediaStore(final InputStream in, final AudioItem item, final int type)
            throws IOException {
        final String directory = getDirectory(type);
        final int dot = item.uri.lastIndexOf('.');
        final String extension = dot < 0 ? "" : item.uri.substring(dot + 1);
        final String displayName = extension.length() == 0 ? item.title : item.title + "." + extension;
        final ContentResolver resolver = getContentResolver();
        final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(getFlagColumn(type), 1);

        final Uri row;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final String relativePath = directory + "/";
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            row = saveRow(collection, values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, displayName);
            copy(in, resolver.openOutputStream(row, "wt"));

            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(row, values, null, null);
        } else {
            final File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            final File file = new File(folder, displayName);
            copy(in, new FileOutputStream(file));

            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row = saveRow(collection, values, MediaStore.MediaColumns.DATA + "=?",
                    file.getAbsolutePath());
        }
        return row;
    }

    /**
     * Writes values into the first row of the collection that matches the selection, or into a
     * new row when none does, and returns that row.
     */
    private Uri saveRow(final Uri collection, final ContentValues values, final String selection,
            final String... selectionArgs) throws IOException {
        final ContentResolver resolver = getContentResolver();
        Uri row = null;
        final Cursor cursor = resolver.query(collection,
                new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    row = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        if (row != null) {
            resolver.update(row, values, null, null);
        } else {
            row = resolver.insert(collection, values);
            if (row == null) {
                throw new IOException("No media row for "
                        + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        }
        return row;
    }

    /** Copies in to out and closes out. */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static void close(final InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // Nothing was written through it.
        }
    }

    /** The shared folder a sound of this RingtoneManager type goes to, or null for another type. */
    private static String getDirectory(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    private static String getFlagColumn(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        case RingtoneManager.TYPE_NOTIFICATION:
            return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        default:
            return MediaStore.Audio.AudioColumns.IS_ALARM;
        }
    }

    private String getTypeName(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            return getString(R.string.alarm_sound);
        }
    }
}

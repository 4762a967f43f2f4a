package com.fenralor.Reynmen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Background service that makes a track the device's default ringtone, notification sound or alarm sound: it copies
 * the track into the matching public folder, adds the copy to the media store and sets it as the default sound, then
 * reports with a local broadcast (RINGTONE_SET, or ERROR with an ERROR_MESSAGE extra).
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.fenralor.Reynmen.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.fenralor.Reynmen.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.fenralor.Reynmen.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.fenralor.Reynmen.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.fenralor.Reynmen.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.fenralor.Reynmen.SetRingtoneService.ERROR_MESSAGE";

    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the requested track as the default sound of the requested type and broadcasts the outcome.
     *
     * @param intent Carries the AudioItem, its asset folder and the RingtoneManager type.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may hand a null intent when it restarts the service; then nothing is
        // broadcast.
        if (intent != null) {
            Intent result;
            try {
                // A missing item leads to a NullPointerException in setRingtone, which is reported
                // as an ERROR broadcast.
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                result = new Intent(BROADCAST_RINGTONE_SET);
            } catch (IOException | RuntimeException e) {
                result = new Intent(BROADCAST_ERROR);
                result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
            // An intent matches a filter only if the filter lists all of the intent's categories,
            // so receivers must list CATEGORY_DEFAULT.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Copies the track into the public folder for the type, adds the copy to the media store with the type's flag
     * and makes it the default sound of that type.
     *
     * @param item   The track.
     * @param folder The asset folder of the playlist.
     * @param type   RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any other type value gets the ringtone folder and flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        String lastSegment = Uri.parse(item.uri).getLastPathSegment();
        if (lastSegment == null) {
            lastSegment = "";
        }
        // The last dot is used, so "a.b.mp3" gives extension "mp3" and base "a.b". A name without
        // a dot gets no extension.
        int dot = lastSegment.lastIndexOf('.');
        String extension = dot >= 0 ? lastSegment.substring(dot + 1) : "";
        String title = (item.title != null && item.title.length() > 0) ? item.title
                : (dot >= 0 ? lastSegment.substring(0, dot) : lastSegment);
        // Characters that are not allowed in file names become "_". For example, "AC/DC: Live?"
        // becomes "AC_DC_ Live_".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_")
                + (extension.length() > 0 ? "." + extension : "");
        // Locale.ROOT keeps lowercasing the same in every locale, so "MP3" still maps to its MIME
        // type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // This covers both an empty extension and one MimeTypeMap does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri uri;
        // Opened once for either branch and closed in finally however the copy ends, because copy
        // closes only the output.
        InputStream input = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = insertMedia(input, values, directory, fileName);
            } else {
                uri = insertFile(input, values, directory, fileName);
            }
        } finally {
            input.close();
        }
        // Reached only once the copy is in the media store, so a failed copy never changes the
        // default sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Writes the track into the public folder through the media store (Android 10 and later, where apps may no
     * longer give the media store a file path).
     *
     * @return The media store URI of the copy.
     */
    private Uri insertMedia(InputStream input, ContentValues values, String directory, String fileName)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // This changes the caller's values. RELATIVE_PATH is a bare folder name such as
        // "Ringtones", so the copy lands in that top-level public folder.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Could not add " + fileName + " to the media store");
        }
        try {
            OutputStream output = resolver.openOutputStream(uri);
            if (output == null) {
                throw new IOException("Could not write " + uri);
            }
            copy(input, output);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Copies the track into the public folder, then adds the file to the media store by its path (before Android 10).
     *
     * @return The media store URI of the copy.
     */
    private Uri insertFile(InputStream input, ContentValues values, String directory, String fileName)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored. If the folder can't be made, FileOutputStream throws and the
        // error gets reported.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            // A file of the same name already in the folder is overwritten.
            copy(input, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        // Before Android 10 the media store indexes a file by this path.
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Setting the same track again replaces its earlier entry
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Could not add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * Opens the track: an asset of the playlist's folder, or the file at its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The URI is relative to the playlist folder. For example, folder "jazz" and URI
            // "a.mp3" give "jazz/a.mp3".
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // The read timeout limits each wait for data, not the whole download.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Copies a stream into another, then closes the output.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Only the output is closed here, even on failure. The caller owns the input.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
        }
    }
}

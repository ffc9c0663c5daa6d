/*
 * onHandleIntent runs on the IntentService worker thread, reads the item, its asset folder and a
 * ringtone type from the intent, and hands them to save. save builds the media store values, then
 * takes one of two paths: from Q on it inserts the row first and writes through the content
 * resolver, before Q it writes a file and inserts afterwards. Both paths stream the bytes through
 * copy, which gets its source from open, either a download or an app asset. Whatever fails along
 * the way surfaces as an exception that onHandleIntent turns into the ERROR broadcast.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.brireno.carinsuranceclaim.SetRingtoneService.";
    /**
     * Used both to read the requested type and to echo it back in the RINGTONE_SET broadcast, so
     * receivers can tell which default changed.
     */
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;

        try
        {
            Uri uri = save(item, folder, type);
            // The default is changed only after save has returned a uri; any earlier failure skips
            // this call and leaves the current default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = new Intent(PREFIX + "RINGTONE_SET")
                    .putExtra(RINGTONE_TYPE, type)
                    .putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (Exception e)
        {
            // Some exceptions carry no message, so the exception's toString stands in; a
            // NullPointerException from a missing item extra, for instance, still yields readable
            // text.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();

            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", message);
        }

        // Receivers only match this broadcast if their filter lists CATEGORY_DEFAULT, as
        // AppHost.record does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Anything other than the notification and alarm types, including unknown values, goes to the
     * ringtones folder.
     */
    private static String directoryOf(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** A remote file is downloaded; anything else is an asset under the playlist's folder. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.hasLink())
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Fifteen seconds to connect and thirty between reads, so a stalled server ends as an
            // IOException instead of holding the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            int code = connection.getResponseCode();

            // Any 4xx or 5xx status becomes an IOException naming the code and URI, which
            // onHandleIntent then reports as ERROR.
            if (code >= 400)
            {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + item.uri);
            }

            return connection.getInputStream();
        }

        // With an empty or null folder the item's uri is an asset path by itself; with folder
        // "tracks" and uri "a.mp3" the asset opened is "tracks/a.mp3".
        return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
    }

    /**
     * Copies the track into the shared folder of its type and adds it to the media store. From Q on
     * the media store makes the file there and the copy goes through it.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException
    {
        String name = AudioItem.getFileName(item.uri);
        String mimeType = URLConnection.guessContentTypeFromName(name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag matching the requested type is true; for a type outside the three known
        // ones all three stay false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type) + "/");

            // The row exists before any bytes are written, so a failed copy must remove it again,
            // which the catch below does before rethrowing.
            Uri uri = insert(values);

            try
            {
                copy(item, folder, getContentResolver().openOutputStream(uri));
            }
            catch (IOException | RuntimeException e)
            {
                getContentResolver().delete(uri, null, null);
                throw e;
            }

            return uri;
        }

        // Before Q the file goes straight into the public folder; mkdirs' result is ignored,
        // because an existing folder is fine and a missing one makes the FileOutputStream fail.
        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        directory.mkdirs();

        // A file of the same name already in the folder is truncated and overwritten.
        File file = new File(directory, name);

        try
        {
            copy(item, folder, new FileOutputStream(file));
        }
        catch (IOException e)
        {
            // A partly written file is removed so no broken sound is left behind.
            file.delete();
            throw e;
        }

        // Before Q the media store is told where the file lives through the DATA column, and only
        // then is the row inserted.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

        return insert(values);
    }

    private Uri insert(ContentValues values) throws IOException
    {
        // A null result from the resolver becomes an IOException, so onHandleIntent reports it
        // like any other failure.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null)
            throw new IOException("insert failed");

        return uri;
    }

    /** Writes the track to out and closes both streams. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException
    {
        // The outer finally closes out even when open throws, and the inner one closes in before
        // out is closed.
        try
        {
            InputStream in = open(item, folder);

            try
            {
                byte[] buffer = new byte[8192];
                int n;

                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            out.close();
        }
    }
}

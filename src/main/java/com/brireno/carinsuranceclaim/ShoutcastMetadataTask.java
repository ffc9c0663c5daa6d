package com.brireno.carinsuranceclaim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast server's status page (7.html) for a live stream.
 */
final class ShoutcastMetadataTask extends TrackInfoTask<String, StreamMetadata>
{
    /**
     * Non-greedy and DOTALL so a body spanning several lines is captured up to the first closing
     * tag.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String streamUri;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes background
     * writes visible to onPostExecute.
     */
    private int errorCode;

    ShoutcastMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        // Only the first parameter is used; it is also the text passed to onStatus on failure.
        streamUri = params[0];

        String page;

        try
        {
            URL url = new URL(streamUri);

            page = fetch(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
        }
        catch (IOException e)
        {
            // -1 marks a failed connection or HTTP error, -3 below an answer that could not be
            // parsed.
            errorCode = -1;
            return null;
        }

        StreamMetadata metadata = parse(page);

        if (metadata == null)
            errorCode = -3;

        return metadata;
    }

    // Not called when the task was cancelled, so nothing is reported then.
    @Override
    protected void onPostExecute(StreamMetadata result)
    {
        if (result == null)
        {
            listener.onStatus(streamUri, errorCode);
            // The listener hears the failure first and then still gets onTrackInfo, with the
            // shared empty instance in place of null.
            result = StreamMetadata.empty();
        }

        listener.onTrackInfo(result);
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try
        {
            // Servers answer plain clients with the stream itself, so look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int code = connection.getResponseCode();

            if (code >= 400)
                throw new IOException("HTTP " + code);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;

            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);

            // The input stream is closed only after a full read; on an exception the finally below
            // disconnects the connection.
            in.close();

            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle"; returns null when the numbers are missing or malformed.
     */
    private static StreamMetadata parse(String page)
    {
        Matcher matcher = BODY.matcher(page);
        // A page without a body element is parsed whole.
        String text = (matcher.find() ? matcher.group(1) : page).trim();

        // The title may itself contain commas, so it keeps all that follows the 6th one.
        String[] fields = text.split(",", 7);

        // Exactly six fields is accepted and gives an empty title.
        if (fields.length < 6)
            return null;

        int[] numbers = new int[6];

        try
        {
            // All six leading fields must be integers, though the fifth, uniquelisteners, is
            // parsed and then not stored.
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata(fields.length == 7 ? decode(fields[6]) : "");

        metadata.currentListeners = numbers[0];
        metadata.status = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        // listenerLimit is taken from the same maxlisteners field as maxListeners.
        metadata.listenerLimit = numbers[3];
        metadata.bitrate = numbers[5];

        return metadata;
    }

    // &amp; goes last so that "&amp;lt;" becomes "&lt;" and not "<".
    private static String decode(String text)
    {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                   .replace("&#39;", "'").replace("&amp;", "&");
    }
}

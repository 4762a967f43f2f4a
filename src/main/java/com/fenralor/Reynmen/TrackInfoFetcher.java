package com.fenralor.Reynmen;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the statistics and current song title of a Shoutcast stream from its server's /7.html page, whose body is
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the song title may contain commas).
 */
public class TrackInfoFetcher extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is a single short line; stop reading if the server sends something else (such as the stream itself)
    private static final int MAX_PAGE_LENGTH = 8192;
    // Shoutcast servers answer /7.html with the stream instead of the page unless the client looks like a browser
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/120.0 Mobile Safari/537.36";

    public TrackInfoFetcher(TrackInfoCallback callback) {
        super(callback);
    }

    /**
     * Fetches and parses the 7.html page of the server of the stream.
     *
     * @param params The stream URL.
     * @return The stream's metadata, or {@link StreamMetadata#empty()} on any failure.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Every failure returns the shared empty instance, because callers compare with it by
        // reference.
        StreamMetadata metadata = StreamMetadata.empty();
        if (params != null && params.length > 0 && params[0] != null) {
            source = params[0];
            try {
                String page = fetchPage(source);
                // The page is null on any status other than 200. A cancelled task skips parsing.
                if (page != null && !isCancelled()) {
                    metadata = parsePage(page);
                }
            } catch (IOException | RuntimeException e) {
                metadata = StreamMetadata.empty();
            }
        }
        return metadata;
    }

    /**
     * Reads the /7.html page of the server at the stream URL's scheme, host and port.
     *
     * @param streamUrl The stream URL.
     * @return The page, or null if the server answered with an HTTP error.
     */
    private String fetchPage(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        URL pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Only 200 counts as success. Redirects are not followed as a page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the page can reach 8192 + 1023
                // characters. Cancelling the task stops reading.
                while (page.length() < MAX_PAGE_LENGTH && !isCancelled() && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the comma-separated statistics of a 7.html page.
     *
     * @param page The page's HTML.
     * @return The metadata, or {@link StreamMetadata#empty()} if the page does not hold the seven fields.
     */
    private static StreamMetadata parsePage(String page) {
        // Tags are removed first and entities decoded after. For example,
        // "<body>12,1,30,100,9,128,A &amp; B</body>" becomes "12,1,30,100,9,128,A & B".
        String text = Html.fromHtml(page.replaceAll("<[^>]*>", "")).toString().trim();
        // The limit of 7 keeps commas inside the title. For example, "…,128,A, B" gives fields[6]
        // = "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        // A non-numeric field throws NumberFormatException, which doInBackground turns into the
        // empty metadata.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}

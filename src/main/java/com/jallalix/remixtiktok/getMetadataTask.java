/*
 * doInBackground turns the stream URL into the status page on the same host and port, downloads it
 * with a browser user agent and hands the text to parse. Parse does all the interpreting and is
 * static, so it works on any string. Network failures and pages that cannot be parsed both end as
 * a null result.
 */
package com.jallalix.remixtiktok;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live-stream task: reads the stream server's status page /7.html into a ResultItem. The
 * result is null when the page cannot be read or parsed.
 */
public class getMetadataTask extends CancellableTask<String> {

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * Non-greedy and DOTALL, so only the first body is taken, even when its text spans several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public getMetadataTask(CancellableTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // The stream's path and query are dropped, so host:8000/stream becomes
            // host:8000/7.html; a URL without a port keeps -1, which means the protocol's default
            // port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StringBuilder html = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line).append('\n');
                }
            }
            return parse(html.toString());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body holds one line: currentListeners,status,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle. The title is everything after the sixth comma. Returns
     * null for anything else.
     */
    static ResultItem parse(String html) {
        Matcher body = html != null ? BODY.matcher(html) : null;
        if (body == null || !body.find()) {
            return null;
        }
        // The limit of 7 keeps later commas in the title: "12,1,40,100,30,128,Artist - Song, Live"
        // gives fields[6] "Artist - Song, Live".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ResultItem result = new ResultItem();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // Only the title is not trimmed, so a space after the sixth comma stays in it; the
            // earlier trim of the body already removed trailing whitespace.
            result.songTitle = fields[6];
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

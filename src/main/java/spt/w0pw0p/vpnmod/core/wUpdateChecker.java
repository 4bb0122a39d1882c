/*
 * Fetches a JSON document over HTTP in the background and hands the parsed tree and its raw text
 * to a callback on the main thread. The text is kept in a field, so onPostExecute can pass the
 * body on success and the failure message otherwise.
 */
package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import spt.w0pw0p.vpnmod.interfaces.UpdateResponse;

/**
 * GETs the URL; its JSON goes to onUpdateResponse(json, text, source, 0), a failure to onUpdateResponse(null, message, 5, source).
 */
public class wUpdateChecker extends AsyncTask<Void, Void, JsonNode> {
    private final ObjectMapper objectMapper;
    private final URL url;
    private final String clientId;
    private final UpdateResponse response;
    private final int source;
    private final boolean noCache;
    /**
     * Written by doInBackground and read in onPostExecute; it holds either the response body or a
     * failure message.
     */
    private String text;

    public wUpdateChecker(Context context, ObjectMapper objectMapper, URL url, String clientId, UpdateResponse response, int source, boolean noCache) {
        this.objectMapper = objectMapper;
        this.url = url;
        this.clientId = clientId;
        this.response = response;
        this.source = source;
        this.noCache = noCache;
    }

    @Override
    protected JsonNode doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(!noCache);
            // Fifteen-second limits on connecting and on reading, so a stalled server ends as a
            // failure instead of holding the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The header is sent only for a non-empty id.
            if (clientId != null && !clientId.isEmpty())
                connection.setRequestProperty("Client-Id", clientId);
            int code = connection.getResponseCode();
            // Any status other than 200 is a failure, with text such as "Request failed with code
            // 404".
            if (code != HttpURLConnection.HTTP_OK) {
                text = "Request failed with code " + code;
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter matches only at the input's start, so next() returns the whole
                // body as one token; an empty body throws and falls into the catch.
                text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // Invalid JSON throws here and is reported the same way as a network error.
            return objectMapper.readTree(text);
        } catch (Exception e) {
            text = "Request failed: " + e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonNode json) {
        if (json != null)
            response.onUpdateResponse(json, text, source, 0);
        else
            response.onUpdateResponse(null, text, 5, source);
    }
}

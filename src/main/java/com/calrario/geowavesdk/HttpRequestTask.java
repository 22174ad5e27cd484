/*
 * Sends form-encoded POST requests and keeps failed ones for later. Each constructor call adds its
 * URL and body to a shared static list and starts a task on the serial executor. Each task then
 * tries every request still in the list and removes only those answered with HTTP 200. A request
 * that fails or throws stays queued and is retried by the next task, so each new request also
 * flushes older pending ones. A null argument or malformed URL queues nothing and starts no task.
 */
package com.calrario.geowavesdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestTask extends AsyncTask<Void, Void, Void> {
    /**
     * Static, so requests from all instances share one queue; each add and remove is synchronized
     * because adds come from the caller's thread and removals from the background run.
     */
    static private List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    protected HttpRequestTask(String inputUrl, HashMap<String, String> inputBody) {
        if (inputUrl == null || inputBody == null) {
            if (inputUrl == null) {
                Geowave.logMessageWithLevel("HttpRequestTask: Construction aborted due to NULL Url argument", Log.INFO);
            }
            if (inputBody == null) {
                Geowave.logMessageWithLevel("HttpRequestTask: Construction aborted due to NULL Body argument", Log.INFO);
            }
            return;
        }

        try{
            URL newUrl = new URL(inputUrl);

            requests.add(new Request(newUrl, inputBody));

            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        catch(MalformedURLException exception)
        {
            Geowave.logMessageWithLevel("HttpRequestTask: Exception while Creating New Url -> Exception: "+exception, Log.ERROR);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Iterates over a copy so removing sent requests inside the loop cannot throw
        // ConcurrentModificationException; requests added meanwhile wait for the next task.
        for (Request request : new ArrayList<>(requests)) {
            URL url = request.url;
            HashMap<String, String> body = request.body;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) url.openConnection();

                // Ten-second limits for connect and read; a timeout lands in the catch and leaves
                // the request queued.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                Writer writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(getDataString(body));
                writer.flush();
                writer.close();

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Only 200 counts as sent; other success codes such as 201 or 204 keep the
                    // request queued.
                    requests.remove(request);
                } else {
                    Geowave.logMessageWithLevel("HttpRequestTask: Request Failed", Log.INFO);
                }
            } catch (Exception exception) {
                Geowave.logMessageWithLevel("HttpRequestTask: Exception while Sending HTTP Request -> Exception"+exception, Log.ERROR);
            } finally {
                // Disconnect runs after success, failure and exceptions alike.
                if (connection != null) connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Builds key=value pairs joined by '&', each side URL-encoded as UTF-8, in HashMap iteration
     * order; e.g. {a="1 2"} gives "a=1+2".
     */
    private String getDataString(HashMap<String, String> params){
        StringBuilder result = new StringBuilder();

        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            // Entries with null values are skipped entirely, and the first flag puts '&' only
            // between written pairs, so no stray separator is left.
            if (entry.getValue() != null) {
                if (first)
                    first = false;
                else
                    result.append('&');

                try {
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException exception) {
                    Geowave.logMessageWithLevel("HttpRequestTask: Exception while Getting Data String -> Exception: "+exception, Log.INFO);
                }
            }
        }

        return result.toString();
    }

    protected class Request {
        private URL url;
        private HashMap<String, String> body;

        private Request(URL url, HashMap<String, String> body)
        {
            this.url = url;
            this.body = body;
        }
    }
}

/*
 * Posts an e-mail address and an app ID as a URL-encoded form to a given URL on a background
 * thread, and hands back the server's whole reply as trimmed text. A non-200 status and any
 * exception both end in an empty string, so callers can't tell a failure from an empty reply.
 */
package com.calrario.freshstamp.utilities;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class DataFromWeb
{
    /**
     * Asks the stamps server how many stamps an e-mail holds for this app.
     * execute(url, email, appId): the server's answer, trimmed, or "" on any failure.
     */
    public static class URLTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                // Both timeouts are 10 000 ms. A silent server throws a timeout exception, which
                // the catch below turns into "".
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write("EMail=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&AppID=" + URLEncoder.encode(params[2], "UTF-8"));
                // Closing the writer sends the form body. That has to happen before
                // getResponseCode, which completes the request and reads the status.
                writer.close();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "";

                try (InputStream is = connection.getInputStream();
                     Scanner scanner = new Scanner(is, "UTF-8"))
                {
                    // The \A delimiter makes the whole stream a single token, so next() returns
                    // the full body. An empty body gives "".
                    return scanner.useDelimiter("\\A").hasNext() ? scanner.next().trim() : "";
                }
            }
            catch (Exception ex)
            {
                Log.e("url", "Stamps request failed", ex);
                return "";
            }
            finally
            {
                if (connection != null) connection.disconnect();
            }
        }
    }
}

/*
 * Reads and writes the SDK's string and boolean settings in one private SharedPreferences file,
 * and reads a whole stream into a UTF-8 string.
 */
package com.calrario.geowavesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's preferences, kept in one preferences file, and stream helpers
 */
public class Utilities {
    private static final String PREFERENCES_FILE = "GeowavePreferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    protected static String getPreferenceString(String key, Context context) {
        // A key never stored gives null; the boolean reader below gives false instead.
        return getPreferences(context).getString(key, null);
    }

    protected static boolean getPreferenceBoolean(String key, Context context) {
        return getPreferences(context).getBoolean(key, false);
    }

    protected static void putPreference(String key, String value, Context context) {
        // commit() writes synchronously and waits until the value is saved, unlike apply().
        getPreferences(context).edit().putString(key, value).commit();
    }

    protected static void putPreference(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    protected static String streamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 at the end of the stream; only the bytes read in each pass are copied,
        // so a last chunk of 100 bytes adds 100, not 4096.
        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        // Closes the caller's stream once it has been fully read.
        inputStream.close();
        // Decoding only after every byte is gathered keeps multi-byte characters that straddle two
        // buffers intact.
        return output.toString("UTF-8");
    }
}

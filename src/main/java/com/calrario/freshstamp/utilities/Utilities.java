package com.calrario.freshstamp.utilities;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Utilities
{
    /**
     * Reads a JSON file of the app's assets, or null when it can't be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName)
    {
        try (InputStream is = context.getAssets().open(fileName);
             Scanner scanner = new Scanner(is, "UTF-8"))
        {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        catch (IOException ex)
        {
            Log.e("json", "Can't read the asset " + fileName, ex);
            return null;
        }
    }

    /**
     * Tells what a URL button's URL is: "EMailURL" (an e-mail address), "MapsURL" (a geo: URI or a
     * maps page), "PhoneNumber" (a phone number, only when phone numbers are accepted) or, for
     * anything else, "WebURL".
     */
    public static String verifyURLTypeIsValidOne(String url, boolean acceptPhoneNumbers)
    {
        String trimmedUrl = url.trim();
        Uri uri = Uri.parse(trimmedUrl);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();

        if (Patterns.EMAIL_ADDRESS.matcher(trimmedUrl).matches())
            return "EMailURL";

        if ("geo".equals(uri.getScheme()) || host.startsWith("maps.") || path.startsWith("/maps"))
            return "MapsURL";

        if (acceptPhoneNumbers && Patterns.PHONE.matcher(trimmedUrl).matches())
            return "PhoneNumber";

        return "WebURL";
    }
}

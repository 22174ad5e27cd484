/*
 * Stand-in for Google Cloud Messaging (stubs/play-services): only the scope of its push tokens.
 */
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {}
}

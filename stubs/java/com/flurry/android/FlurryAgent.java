package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service's agent (not served in this form): only the calls the
 * app makes, and they send nothing anywhere.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }
}

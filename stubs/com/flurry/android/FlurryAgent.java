// Stand-in for the analytics service's agent: sessions are only logged, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.v(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "onEndSession");
    }
}

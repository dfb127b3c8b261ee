/*
 * Sends analytics events to Firebase Analytics: "Error" carries a message under "value", and
 * "Study" carries item id, content type and a numeric value. Each call gets the FirebaseAnalytics
 * instance for the context and builds a new Bundle, so no state is kept between calls.
 */
package com.obviren.erc0127.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LogUtil {

    public static void trackError(Context context, String value) {

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        params.putString("value", value);

        mFirebaseAnalytics.logEvent("Error", params);
    }

    public static void trackStudyTime(Context context, String type, String id, int value) {

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        // Stored as a long, so the value is logged as a number rather than text.
        params.putLong("value", (long) value);

        mFirebaseAnalytics.logEvent("Study", params);
    }
}

/*
 * Reads the app label's string resource id and turns such an id into text.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;

/** The app's name, which the screens share when a track has nothing to say ("Listening to ..."). */
public class AppUtils {

    /** The string resource of the app's label. */
    public static int getStationId(Context context) {
        // Is 0 when the manifest gives the label as literal text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name under nameResId, as got from {@link #getStationId(Context)}. */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}

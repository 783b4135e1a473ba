package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads. The screens hand it
 * their ad container, which it hides, so the list and the music controls take the room.
 */
public class AdManager {

    public static void loadAd(Context context, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}

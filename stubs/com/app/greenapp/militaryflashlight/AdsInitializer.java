// Stand-in for the ad service, which is not rebuilt here: it shows no ads and only logs its call.
package com.app.greenapp.militaryflashlight;

import android.app.Activity;
import android.app.FragmentManager;

public class AdsInitializer {
    public static void init(Activity activity, FragmentManager fragmentManager) {
        DebugUtils.debug("ads: stand-in, no ads are shown");
    }
}

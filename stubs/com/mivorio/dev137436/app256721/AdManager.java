// Stand-in for the ad network behind AdManager: it shows no ad.
package com.mivorio.dev137436.app256721;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}

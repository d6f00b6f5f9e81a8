// Stand-in for Google Mobile Ads' MobileAds: there is no ad network here, so initializing only notes the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}

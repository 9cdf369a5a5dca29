package com.nowheregames.sdanalytics;

import android.util.Log;

/** Analytics state shared by the plug-ins. */
public class CordovaAnalytics {
    static final String TAG = "CordovaAnalytics";

    /** Ad types, as the ad plug-ins name them. */
    public static final String ADType_RewardedVideo = "RewardedVideo";
    public static final String ADType_Banner = "Banner";
    public static final String ADType_Native = "Native";
    public static final String ADType_Interstitial = "Interstitial";
    public static final String ADType_Splash = "Splash";

    /** True once the TrackingIO plug-in has initialized its SDK. */
    public static volatile boolean trackingIOInitialized = false;

    public static void notifyTrackingIOInitialized() {
        trackingIOInitialized = true;
        Log.i(TAG, "TrackingIO initialized");
    }
}

// Stand-in for the TapTap sign-in SDK, which can't be had here: only what TaptapCordova calls.
package com.taptap.sdk.core;

import android.content.Context;

public class TapTapSdk {
    private static TapTapSdkOptions options;

    public static void init(Context context, TapTapSdkOptions sdkOptions) {
        options = sdkOptions;
    }

    /** The options of the last init, null before it. */
    public static TapTapSdkOptions getOptions() {
        return options;
    }
}

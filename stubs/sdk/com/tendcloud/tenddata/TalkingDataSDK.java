// Stand-in for the TalkingData SDK, which can't be had here: only what the plug-ins call.
package com.tendcloud.tenddata;

import android.content.Context;

public class TalkingDataSDK {
    /** No OAID service on this device: always null. */
    public static String getOAID(Context context) {
        return null;
    }
}

/*
 * Looks up this app's own manifest entry with its meta-data to find the distribution channel it
 * was built for.
 */
package com.nowheregames.sdanalytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ACRAApplication {
    /** The distribution channel: the manifest's application meta-data "channel", empty when absent. */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A value that is not a string, such as a number written in the manifest, still comes
            // back as text through String.valueOf.
            if (info.metaData != null && info.metaData.get("channel") != null) {
                return String.valueOf(info.metaData.get("channel"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Reached when the key is absent or the package lookup fails, so callers get an empty
        // string and never null.
        return "";
    }
}

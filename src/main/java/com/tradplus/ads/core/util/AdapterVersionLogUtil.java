/*
 * Logs, once per platform id, an adapter's own version alongside the third-party network version
 * it was built for, in Chinese or English as the log settings choose. A shared set remembers which
 * ids have already been logged, so later calls for the same id do nothing. Any exception is
 * swallowed so that logging never disturbs the caller.
 */
package com.tradplus.ads.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.common.util.CustomLogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AdapterVersionLogUtil {

    /**
     * Holds every platform id seen so far; it is synchronized so that two threads racing on the
     * same id cannot both pass the add check and log twice.
     */
    private static final Set<String> PRINTED_PLATFORM_NAMES =
            Collections.synchronizedSet(new HashSet<String>());

    private AdapterVersionLogUtil() {
    }

    public static void printAdapterVersion(TPBaseAdapter adapter, String platformId) {
        try {
            if (adapter == null || TextUtils.isEmpty(platformId)) {
                return;
            }
            // Each source's versions are logged only once
            if (!PRINTED_PLATFORM_NAMES.add(platformId)) {
                // The id is recorded before the version check below, so an adapter reporting an
                // empty version still suppresses every later log for that id.
                return;
            }
            String adapterVersion = adapter.getAdapterVersion();
            if (TextUtils.isEmpty(adapterVersion)) {
                return;
            }
            String networkVersion = adapter.getNetworkVersion();
            boolean logCNLanguage = CustomLogUtils.getInstance().isLogCNLanguage();
            // An underscore splits the string into adapter and integrated versions, e.g. "1.2_3.4"
            // gives "1.2" and "3.4".
            if (adapterVersion.contains("_")) {
                String[] arrayAdapter = adapterVersion.split("_");
                // The split drops trailing empty pieces, so "1.2_" yields one element and falls
                // back to the plain message rather than reading index 1.
                if (arrayAdapter.length < 2) {
                    String logOne = logCNLanguage ?
                            "当前竞价请求或瀑布流请求的源为"
                            + platformId + "，adapter版本为" + adapterVersion + "，适配三方版本为" :
                            "The currently bidding or loading source is " + platformId
                                    + ", \nthe adapter version is " + adapterVersion
                                    + ", \nthe adapted third-party version is ";
                    Log.i("TradPlusLog", logOne + networkVersion);
                    return;
                }
                String inform = logCNLanguage ?
                        "当前竞价请求或瀑布流请求的源为" + platformId + "，adapter版本为" + arrayAdapter[0] + "，适配三方版本为"
                                + networkVersion + "，当前集成的三方版本为"
                                + arrayAdapter[1] :
                        "The currently bidding or loading source is " + platformId + ", \nthe adapter version is " +
                                arrayAdapter[0] + ", \nthe adapted third-party version is " +
                                networkVersion + ", \nand the currently integrated " +
                                "third-party version is " + arrayAdapter[1];
                Log.i("TradPlusLog", inform);
                return;
            }
            // Without an underscore the whole string is reported as the adapter version, with no
            // integrated version.
            String inform = logCNLanguage ?
                    "当前竞价请求或瀑布流请求的源为"
                            + platformId + "，adapter版本为" + adapterVersion + "，适配三方版本为" :
                    "The currently bidding or loading source is " + platformId
                            + ", \nthe adapter version is " + adapterVersion
                            + ", \nthe adapted third-party version is ";
            Log.i("TradPlusLog", inform + networkVersion);

        } catch (Throwable e) {
            // Version logging is best-effort; failures are ignored
        }
    }
}

// Stand-in for the Reyun tracking SDK, whose server can't be had here: only what
// TrackingIOCordova calls. Each event logs what would be sent; before init it is dropped.
package com.reyun.tracking.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Events go only to the log under the tag Tracking, never to Reyun's server; after an init with an
 * empty or null app key, each event is logged as dropped.
 */
public class Tracking {
    static final String TAG = "Tracking";
    private static boolean initialized = false;

    public static void preInit(Context context, String appKey) {
        Log.i(TAG, "preInit app key " + appKey);
    }

    public static void initWithKeyAndChannelId(Application application, InitParameters parameters) {
        initialized = parameters.appKey != null && !parameters.appKey.isEmpty();
        Log.i(TAG, "init app key " + parameters.appKey + ", channel " + parameters.channelId + (initialized ? "" : ": no app key"));
    }

    public static void setRegisterWithAccountID(String accountId) {
        send("register " + accountId);
    }

    public static void setOrder(String orderId, String currencyType, float currencyAmount) {
        send("order " + orderId + " " + currencyAmount + " " + currencyType);
    }

    public static void setPayment(String orderId, String paymentType, String currencyType, float currencyAmount) {
        send("payment " + orderId + " " + paymentType + " " + currencyAmount + " " + currencyType);
    }

    public static void setAdShow(String adPlatform, String adId, String isSuccess) {
        send("ad show " + adPlatform + " " + adId + " " + isSuccess);
    }

    public static void setAdClick(String adPlatform, String adId) {
        send("ad click " + adPlatform + " " + adId);
    }

    private static void send(String event) {
        Log.i(TAG, (initialized ? "event " : "dropped before init: ") + event);
    }
}

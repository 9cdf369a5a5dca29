// Stand-in for the Reyun tracking SDK, whose server can't be had here: only what
// TrackingIOCordova calls.
package com.reyun.tracking.sdk;

public class InitParameters {
    public String appKey;
    public String channelId;
}

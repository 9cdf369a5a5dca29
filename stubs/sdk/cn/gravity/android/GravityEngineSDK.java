// Stand-in for the GravityEngine analytics SDK, whose server can't be had here: only what
// GravityEngineCordova calls. Each call logs what would be sent.
package cn.gravity.android;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GravityEngineSDK {
    static final String TAG = "GravityEngineSDK";

    public enum AutoTrackEventType { APP_INSTALL, APP_END, APP_CRASH, APP_VIEW_SCREEN, APP_CLICK }

    private final GEConfig config;

    private GravityEngineSDK(GEConfig config) {
        this.config = config;
    }

    public static GravityEngineSDK setupAndStart(GEConfig config) {
        Log.i(TAG, "start, mode " + config.mode);
        return new GravityEngineSDK(config);
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        Log.i(TAG, "auto-track " + eventTypes);
    }

    /** Answers onSuccess when the access token and the client id are set, else onFailed. */
    public void initialize(String accessToken, String clientId, String name, String channel,
                           InitializeCallback callback, boolean... flags) {
        Log.i(TAG, "initialize client " + clientId + ", name " + name + ", channel " + channel + ", flags " + Arrays.toString(flags));
        if (accessToken == null || accessToken.isEmpty()) {
            callback.onFailed("access token is empty", null);
        } else if (clientId == null || clientId.isEmpty()) {
            callback.onFailed("client id is empty", null);
        } else {
            // Both responses are empty objects here, whereas the real SDK passes back what its
            // server answered.
            callback.onSuccess(new JSONObject(), new JSONObject());
        }
    }

    public void trackRegisterEvent() {
        Log.i(TAG, "event register");
    }

    public void trackPayEvent(int payAmount, String payType, String orderId, String payReason, String payMethod) {
        Log.i(TAG, "event pay " + payAmount + " " + payType + ", order " + orderId + ", reason " + payReason + ", method " + payMethod);
    }

    public void trackAdShowEvent(String union, String unionUnitId, String adnUnitId, String adType, String adn, float ecpm) {
        Log.i(TAG, "event ad show " + union + " " + unionUnitId + " " + adnUnitId + " " + adType + " " + adn + " " + ecpm);
    }
}

/*
 * Starts the tracking SDK with an app key from the Cordova preferences and a channel name, then
 * forwards JS role-creation and payment events, plus ad impressions and clicks, to it.
 * pluginInitialize must run first: it initializes Tracking, notifies CordovaAnalytics, and
 * registers this object with ADPluginBase, which then calls onImpression and onClick. Ad networks
 * are turned into the SDK's network labels through a fixed lookup table, and networks outside that
 * table are not reported.
 */
package lantanix.trackingio;

import android.util.ArrayMap;

import com.nowheregames.sdanalytics.ACRAApplication;
import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.reyun.tracking.sdk.InitParameters;
import com.reyun.tracking.sdk.Tracking;

import cordova.plugins.ads.ADPluginBase;

import java.util.Collections;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingIOCordova extends CordovaPlugin implements ADPluginBase.IADAnalyticsListener {
    static final String TAG = "TrackingIOCordova";
    
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Null when the trackingio_app_key preference is absent, and passed on as is.
        String appKey = webView.getPreferences().getString("trackingio_app_key", null);

        InitParameters parameters = new InitParameters();
        parameters.appKey = appKey;
        parameters.channelId = ACRAApplication.getChannelName(cordova.getContext());
        // preInit takes the context and the key; the full init then takes the application and the
        // parameters carrying the same key and the channel.
        Tracking.preInit(cordova.getContext(), appKey);
        Tracking.initWithKeyAndChannelId(cordova.getActivity().getApplication(), parameters);
        // Notified only after both init calls have returned.
        CordovaAnalytics.notifyTrackingIOInitialized();
        // Registered last, so ad callbacks reach this object only after Tracking has been
        // initialized.
        ADPluginBase.RegisterADAnalyticsListener(this);
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "onAppRoleCreate":
                // The account id is read from argument index 1, and index 0 is not used.
                Tracking.setRegisterWithAccountID(args.getString(1));
                return true;
            case "onAppPaySuccess":
                JSONObject jsonObject = args.getJSONObject(1);
                // Without af_receipt_id the action returns false. With it, af_currency and
                // af_revenue must also be present, or getString or getDouble throws JSONException
                // out of execute.
                if (jsonObject.has("af_receipt_id")) {
                    String orderId = jsonObject.getString("af_receipt_id");
                    String currencyType = jsonObject.getString("af_currency");
                    // Revenue is narrowed from double to float before it is sent.
                    float currencyAmount = (float) jsonObject.getDouble("af_revenue");
                    Tracking.setOrder(orderId, currencyType, currencyAmount);
                    // The same orderId links the order and payment records, and the payment type
                    // is the fixed string "alipay".
                    Tracking.setPayment(orderId, "alipay", currencyType, currencyAmount);
                    return true;
                }
                else {
                    return false;
                }
        }
        // Unknown actions return false. No action here sends a result to callbackContext, even on
        // success.
        return false;
    }

    /**
     * Read-only after static init. CSJ and PANGLE map to the same label, "csj".
     */
    private static final Map<ADPluginBase.ADN_ID, String> ADN_ID_MAP;

    static {
        // Holds 15 entries, keyed by network enum.
        Map<ADPluginBase.ADN_ID, String> map = new ArrayMap<>();
        map.put(ADPluginBase.ADN_ID.CSJ, "csj");
        map.put(ADPluginBase.ADN_ID.PANGLE, "csj");
        map.put(ADPluginBase.ADN_ID.TENCENT, "ylh");
        map.put(ADPluginBase.ADN_ID.BAIDU, "bqt");
        map.put(ADPluginBase.ADN_ID.KUAISHOU, "ks");
        map.put(ADPluginBase.ADN_ID.SIGMOB, "sigmob");
        map.put(ADPluginBase.ADN_ID.MINTEGRAL, "mintegral");
        map.put(ADPluginBase.ADN_ID.ONEWAY, "oneway");
        map.put(ADPluginBase.ADN_ID.VUNGLE, "vungle");
        map.put(ADPluginBase.ADN_ID.META, "facebook");
        map.put(ADPluginBase.ADN_ID.ADMOB, "admob");
        map.put(ADPluginBase.ADN_ID.UNITYADS, "unity");
        map.put(ADPluginBase.ADN_ID.IRONSOURCE, "is");
        map.put(ADPluginBase.ADN_ID.ADTIMING, "adtiming");
        map.put(ADPluginBase.ADN_ID.KLEVIN, "klein");
        // Wrapped as unmodifiable, so later code can't change the table.
        ADN_ID_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * This overload, which carries ad type and eCPM, reports nothing. Impressions are sent only
     * from the four-argument overload.
     */
    @Override
    public void onImpression(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId, String adType, double ecpm) {

    }

    @Override
    public void onImpression(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId) {
        // Looked up by the network that showed the ad, not by the mediation platform.
        final String adnName = ADN_ID_MAP.get(adnId);
        // Networks missing from the table send nothing.
        if (adnName != null) {
            // The unit id sent is unionUnitId, not adnUnitId.
            Tracking.setAdShow(adnName, unionUnitId, "1");
        }
    }

    @Override
    public void onClick(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId) {
        final String adnName = ADN_ID_MAP.get(adnId);
        // As with impressions, clicks on networks missing from the table are dropped, and the unit
        // id sent is unionUnitId.
        if (adnName != null) {
            Tracking.setAdClick(adnName, unionUnitId);
        }
    }
}

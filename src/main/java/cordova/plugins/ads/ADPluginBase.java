package cordova.plugins.ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the ad plug-ins share: the ad networks, and the analytics listeners that every shown or
 * clicked ad is handed to.
 */
public class ADPluginBase {
    /** Ad networks and mediation platforms. */
    public enum ADN_ID {
        UNKNOWN,
        CSJ,
        PANGLE,
        TENCENT,
        BAIDU,
        KUAISHOU,
        SIGMOB,
        MINTEGRAL,
        ONEWAY,
        VUNGLE,
        META,
        ADMOB,
        UNITYADS,
        IRONSOURCE,
        ADTIMING,
        KLEVIN,
        CROSS_PROMOTION,
        TOPON,
        GROMORE,
        TRADPLUS
    }

    /** Receives every ad impression and click of the ad plug-ins. */
    public interface IADAnalyticsListener {
        void onImpression(ADN_ID adnId, String adnUnitId, ADN_ID unionId, String unionUnitId);

        void onImpression(ADN_ID adnId, String adnUnitId, ADN_ID unionId, String unionUnitId, String adType, double ecpm);

        void onClick(ADN_ID adnId, String adnUnitId, ADN_ID unionId, String unionUnitId);
    }

    private static final List<IADAnalyticsListener> listeners = new CopyOnWriteArrayList<>();

    public static void RegisterADAnalyticsListener(IADAnalyticsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * An ad was shown: network and its unit, mediation platform and its unit, one of the
     * CordovaAnalytics ADType_* names and the eCPM. Each listener gets it in both forms.
     */
    public static void notifyImpression(ADN_ID adnId, String adnUnitId, ADN_ID unionId, String unionUnitId, String adType, double ecpm) {
        for (IADAnalyticsListener listener : listeners) {
            listener.onImpression(adnId, adnUnitId, unionId, unionUnitId);
            listener.onImpression(adnId, adnUnitId, unionId, unionUnitId, adType, ecpm);
        }
    }

    /** An ad was clicked. */
    public static void notifyClick(ADN_ID adnId, String adnUnitId, ADN_ID unionId, String unionUnitId) {
        for (IADAnalyticsListener listener : listeners) {
            listener.onClick(adnId, adnUnitId, unionId, unionUnitId);
        }
    }
}

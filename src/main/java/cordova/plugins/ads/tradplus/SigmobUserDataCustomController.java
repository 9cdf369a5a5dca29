/*
 * Supplies device identifiers to the Sigmob ad adapter. init reads a stored privacy-agreement flag
 * and registers a controller built with it. The controller looks up the OAID through TalkingData
 * and an IMEI or MEID through the telephony service, caching each non-empty result in a field.
 */
package cordova.plugins.ads.tradplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.tradplus.ads.sigmob.SigmobCustomController;
import com.tradplus.ads.sigmob.SigmobInitManager;

import org.apache.cordova.CordovaPlugin;

public class SigmobUserDataCustomController extends SigmobCustomController {
    CordovaPlugin m_plugin = null;
    String m_oaid = null;
    String m_imei = null;

    static public void init(CordovaPlugin plugin)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(plugin.cordova.getContext());
        // Defaults to false when the preference was never written, so the controller starts as not
        // agreed.
        boolean privacyAgreed = prefs.getBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", false);

        SigmobInitManager.getInstance().setTTCustomController(new SigmobUserDataCustomController(plugin, privacyAgreed));
    }
    public SigmobUserDataCustomController(CordovaPlugin plugin, boolean privacyAgreed)
    {
        super(privacyAgreed, null, null);
        m_plugin = plugin;
    }

    /**
     * TalkingData SDK 获取OAID
     * @return oaid string
     */
    @Override
    public String getDevOaid() {
        // Only a non-empty cached value is reused, so a null or empty OAID is looked up again on
        // every call.
        if(m_oaid != null && m_oaid.length() > 0) return m_oaid;
        m_oaid = TalkingDataSDK.getOAID(m_plugin.cordova.getContext());
        return m_oaid;
    }

    private String GetIMEI()
    {
        if(m_imei != null && m_imei.length() > 0) return m_imei;

        String imei = null;

        TelephonyManager telephonyManager = (TelephonyManager) m_plugin.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // Below API 26 getDeviceId is used, and a SecurityException leaves imei null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {//8.0以下
            try {
                imei = telephonyManager.getDeviceId();
            }catch (SecurityException se){

            }
        } else {
            try {
                imei = telephonyManager.getImei();

                // Falls back to the MEID when no IMEI is returned, and an all-zero MEID counts as
                // none.
                if(imei == null)
                {
                    imei = telephonyManager.getMeid();

                    if ("000000000000000".equals(imei)) {
                        //未授权imei传默认值
                        imei = null;
                    }
                }
            }catch (SecurityException se){

            }
        }
        // A null result is stored too, but the guard above retries it on the next call.
        m_imei = imei;
        return m_imei;
    }

}

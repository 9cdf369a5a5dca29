/*
 * Sends ad impression and click notifications through ADPluginBase's static methods and checks the
 * lines the two analytics plugins log under the GravityEngineSDK and Tracking tags. beforeStart
 * stores the privacy-agreement flag as agreed before the host starts, so both plugins may report.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.slggames.hgsg.cn.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ADPluginBaseTest extends HostTest {
    @Override
    protected void beforeStart() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", true).commit();
    }

    @Test
    public void adEventsReachBothAnalyticsPlugins() {
        // Fetching both plugins makes Cordova's plugin manager create them, so they exist before
        // the static notifications below are sent.
        webView.getPluginManager().getPlugin("GravityEngineCordova");
        webView.getPluginManager().getPlugin("TrackingIOCordova");

        ADPluginBase.notifyImpression(ADPluginBase.ADN_ID.CSJ, "u1", ADPluginBase.ADN_ID.TRADPLUS, "m1", CordovaAnalytics.ADType_RewardedVideo, 12.5);
        assertTrue(logs("GravityEngineSDK").contains("event ad show tradplus m1 u1 reward csj 12.5"));
        assertTrue(logs("Tracking").contains("event ad show csj m1 1"));
        ADPluginBase.notifyClick(ADPluginBase.ADN_ID.CSJ, "u1", ADPluginBase.ADN_ID.TRADPLUS, "m1");
        assertTrue(logs("Tracking").contains("event ad click csj m1"));

        // Counts the Tracking lines so the check below can show that neither of the next two
        // impressions adds one there. One has the second network UNKNOWN and a banner type; the
        // other has the first network UNKNOWN and an unlisted type.
        int tracked = logs("Tracking").size();
        ADPluginBase.notifyImpression(ADPluginBase.ADN_ID.TOPON, "u2", ADPluginBase.ADN_ID.UNKNOWN, "m2", CordovaAnalytics.ADType_Banner, 1);
        ADPluginBase.notifyImpression(ADPluginBase.ADN_ID.UNKNOWN, "u3", ADPluginBase.ADN_ID.GROMORE, "m3", "other type", 2);
        assertEquals(tracked, logs("Tracking").size());
        // With the second network UNKNOWN the logged source reads self. The last check confirms
        // that null is not written in its place.
        assertTrue(logs("GravityEngineSDK").contains("event ad show self m2 u2 banner topon 1.0"));
        assertTrue(logs("GravityEngineSDK").contains("event ad show gromore m3 u3 null other 2.0"));
        assertFalse(logs("GravityEngineSDK").toString().contains("m2 u2 null"));
    }
}

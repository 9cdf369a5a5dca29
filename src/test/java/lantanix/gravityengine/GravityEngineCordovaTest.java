/*
 * Drives the GravityEngineCordova plugin through exec calls and reads back the lines it and the
 * SDK log. beforeStart writes the privacy flag from the agreed field and a fixed Android ID before
 * each host start. A test that changes agreed must therefore call startHost again, as the
 * no-agreement test does. The tests cover the first start-up with the Android ID as account id,
 * its reuse on a later start, the register and pay events, and silence without agreement.
 */
package lantanix.gravityengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.slggames.hgsg.cn.HostTest;
import com.slggames.hgsg.cn.MainActivity;

import java.time.Duration;
import java.util.Collections;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class GravityEngineCordovaTest extends HostTest {
    /**
     * Read by beforeStart; it stays true in every test except the one that sets it false and
     * restarts the host.
     */
    private boolean agreed = true;

    @Override
    protected void beforeStart() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", agreed).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void startUpInitializesWithTheAndroidIdAndReusesIt() throws Exception {
        assertTrue(exec("GravityEngineCordova", "onAppRoleCreate", "[]"));
        // The second SDK line is the automatic-tracking call, and its list begins with the install
        // event.
        assertTrue(logs("GravityEngineSDK").get(1).startsWith("auto-track [APP_INSTALL"));
        // No OAID on this device: the plug-in polls for up to 3 s, then takes the Android ID.
        long deadline = System.currentTimeMillis() + 6000;
        // Runs the main looper in 100 ms steps and sleeps between them so background work can post
        // back. It stops at the success line or after 6 s, twice the plug-in's polling time.
        while (!logs("GravityEngineCordova").contains("Gravity Engine initialize success") && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The Android ID written in beforeStart serves as both client id and name.
        assertTrue(logs("GravityEngineSDK").contains("initialize client a1b2c3d4e5f60718, name a1b2c3d4e5f60718, channel official, flags [false, true]"));
        // The id is kept in its own preference file under the key GravityEngineAccount2.
        assertEquals("a1b2c3d4e5f60718", activity.getSharedPreferences("gesdk_reported_account_ids", Context.MODE_PRIVATE).getString("GravityEngineAccount2", ""));

        // The next start uses the stored id at once.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        // A second activity brings up a second host. Its view with id 100 is cast to reach that
        // host's web view, and getPlugin there creates a new plugin instance.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CordovaWebViewEngine.EngineView) next.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("GravityEngineCordova");
        // Two success lines and two identical initialize lines show that the second start used the
        // stored id, not the new all-f Android ID.
        assertEquals(2, logs("GravityEngineCordova").size());
        assertEquals(2, Collections.frequency(logs("GravityEngineSDK"), "initialize client a1b2c3d4e5f60718, name a1b2c3d4e5f60718, channel official, flags [false, true]"));
    }

    @Test
    public void roleAndPaymentEventsAreSent() throws Exception {
        assertTrue(exec("GravityEngineCordova", "onAppRoleCreate", "[]"));
        assertTrue(logs("GravityEngineSDK").contains("event register"));
        String pay = "{\"af_receipt_id\":\"o1\",\"af_currency\":\"CNY\",\"af_revenue\":0.29,\"af_content_type\":\"gem\"}";
        // The revenue of 0.29 is logged as 29 (0.29 × 100), and the method field is left empty.
        assertTrue(exec("GravityEngineCordova", "onAppPaySuccess", "[\"x\"," + pay + "]"));
        assertTrue(logs("GravityEngineSDK").contains("event pay 29 CNY, order o1, reason gem, method "));
        int sent = logs("GravityEngineSDK").size();
        // Without af_receipt_id, exec still answers true but no SDK line is added.
        assertTrue(exec("GravityEngineCordova", "onAppPaySuccess", "[\"x\"," + pay.replace("\"af_receipt_id\":\"o1\",", "") + "]"));
        assertEquals(sent, logs("GravityEngineSDK").size());
    }

    @Test
    public void withoutPrivacyAgreementNothingIsSent() throws Exception {
        agreed = false;
        startHost();
        // With agreement false, both actions answer false and the SDK logs nothing at all.
        assertFalse(exec("GravityEngineCordova", "onAppRoleCreate", "[]"));
        assertFalse(exec("GravityEngineCordova", "onAppPaySuccess", "[\"x\",{\"af_receipt_id\":\"o1\"}]"));
        assertTrue(logs("GravityEngineSDK").isEmpty());
    }
}

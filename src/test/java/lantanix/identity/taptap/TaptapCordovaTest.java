/*
 * Tests TaptapCordova login, in which a login exec shows an alert dialog and the clicked button
 * decides the answer sent to the callback. The login helper clicks the chosen button and parses
 * the last result's message as JSON. The tests check the token fields on confirm, the error object
 * on cancel, and the error when the client id preference is empty.
 */
package lantanix.identity.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.slggames.hgsg.cn.HostTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TaptapCordovaTest extends HostTest {
    private JSONObject login(int button) throws Exception {
        assertTrue(exec("TaptapCordova", "login", "[]"));
        // Idling before the click lets the dialog show, and idling after it delivers the result
        // before last() is read.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return new JSONObject(last().getMessage());
    }

    @Test
    public void loginConfirmedGivesANewTokenEachTime() throws Exception {
        JSONObject first = login(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PluginResult.Status.OK.ordinal(), last().getStatus());
        assertEquals("hgsg-taptap-client", first.getString("client_id"));
        assertFalse(first.getString("mac_key").isEmpty());
        JSONObject second = login(DialogInterface.BUTTON_POSITIVE);
        // Each confirmed login yields a fresh kid, so two logins in a row never share one.
        assertNotEquals(first.getString("kid"), second.getString("kid"));
    }

    @Test
    public void loginCancelledOrUnconfiguredAnswersErrors() throws Exception {
        JSONObject cancel = login(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());
        assertEquals("{\"errMsg\":\"user cancel login\",\"errCode\":-2}", cancel.toString());
        // Right after a cancelled login, logout is not handled and exec answers false.
        assertFalse(exec("TaptapCordova", "logout", "[]"));
    }

    @Test
    public void loginWithoutClientIdFails() throws Exception {
        // An empty client id makes login answer an error straight away with errCode -1, with no
        // dialog click needed.
        webView.getPreferences().set("taptap_client_id", "");
        assertTrue(exec("TaptapCordova", "login", "[]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());
        JSONObject error = new JSONObject(last().getMessage());
        assertEquals(-1, error.getInt("errCode"));
        assertTrue(error.getString("errMsg").startsWith("login error:"));
    }
}

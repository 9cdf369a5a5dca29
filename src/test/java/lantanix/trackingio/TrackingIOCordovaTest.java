/*
 * Runs TrackingIOCordova through one role-create and two pay calls and compares the exact Tracking
 * log lines. The first call logs pre-init and init with the app key and channel before the
 * register event. A payment adds an order line and a payment line; a payment without a receipt id
 * makes exec answer false and adds no lines.
 */
package lantanix.trackingio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.slggames.hgsg.cn.HostTest;

import java.util.Arrays;

import org.junit.Test;

public class TrackingIOCordovaTest extends HostTest {
    @Test
    public void startUpThenRoleAndPaymentEvents() throws Exception {
        assertTrue(exec("TrackingIOCordova", "onAppRoleCreate", "[\"x\",\"acc1\"]"));
        assertEquals(Arrays.asList("preInit app key hgsg-trackingio-key", "init app key hgsg-trackingio-key, channel official",
                "event register acc1"), logs("Tracking"));
        assertEquals(Arrays.asList("TrackingIO initialized"), logs("CordovaAnalytics"));

        String pay = "{\"af_receipt_id\":\"o2\",\"af_currency\":\"CNY\",\"af_revenue\":6,\"af_content_type\":\"gem\"}";
        assertTrue(exec("TrackingIOCordova", "onAppPaySuccess", "[\"x\"," + pay + "]"));
        // Indices 3 and 4 hold the two payment lines, and the revenue of 6 is logged as 6.0.
        assertEquals(Arrays.asList("event order o2 6.0 CNY", "event payment o2 alipay 6.0 CNY"), logs("Tracking").subList(3, 5));
        assertFalse(exec("TrackingIOCordova", "onAppPaySuccess", "[\"x\",{\"af_currency\":\"CNY\",\"af_revenue\":6}]"));
        assertEquals(5, logs("Tracking").size());
    }
}

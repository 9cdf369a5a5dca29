/*
 * Checks that the started host registers every service name in SERVICES with its plugin manager
 * and that each one yields a plugin instance. It then checks that no dialog is showing once the
 * main looper is idle.
 */
package com.slggames.hgsg.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends HostTest {
    @Test
    public void startsTheHostWithEveryPlugin() {
        List<String> services = new ArrayList<>();
        // Gathers the service names of all registered entries, so each expected name can be
        // checked for membership regardless of entry order.
        for (PluginEntry entry : webView.getPluginManager().getPluginEntries()) {
            services.add(entry.service);
        }
        for (String service : SERVICES) {
            assertEquals(service, true, services.contains(service));
            assertNotNull(service, webView.getPluginManager().getPlugin(service));
        }
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    static final String[] SERVICES = {"PlatformCoreCordova", "TaptapCordova", "GravityEngineCordova", "TrackingIOCordova", "AntiAddiction"};
}

package com.slggames.hgsg.cn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** Brings up MainActivity in the Cordova host and calls plug-ins as PluginManager.exec does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected MainActivity activity;
    protected CordovaWebView webView;
    /** Every result the plug-ins sent, in order. */
    protected final List<PluginResult> results = new CopyOnWriteArrayList<>();
    private static final HandlerThread BRIDGE = new HandlerThread("JavaBridge");

    static {
        BRIDGE.start();
    }

    @Before
    public void startHost() {
        beforeStart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        webView.stopLoading();
    }

    /** Runs before MainActivity is created. */
    protected void beforeStart() {
    }

    /** The plug-in's answer to exec; false makes the host answer INVALID_ACTION. */
    protected boolean exec(String service, String action, String args) throws Exception {
        // The JS bridge calls plug-ins on the WebView's JavaBridge thread.
        FutureTask<Boolean> call = new FutureTask<>(() -> webView.getPluginManager().getPlugin(service).execute(action, args,
                new CallbackContext(service + results.size(), webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                }));
        new Handler(BRIDGE.getLooper()).post(call);
        while (!call.isDone()) {
            idle();
        }
        return call.get();
    }

    protected PluginResult last() {
        return results.get(results.size() - 1);
    }

    /** The messages logged under a tag, as the SDK stand-ins log what they would send. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}

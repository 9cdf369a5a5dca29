/*
 * Drives the app from a text script. main starts a local anti-addiction HTTP server, passes its
 * URL and the script path to the JUnit run through system properties, and exits with 0 or 1 by the
 * outcome. play builds MainActivity under Robolectric, seeds an Android ID and two share targets,
 * performs the cordova.js handshake through onJsPrompt, and then runs each line either as a UI or
 * setup command or as a plug-in call on a JavaBridge thread. After every step and every idle tick,
 * report prints new logs, bridge messages, chooser launches, dialogs, toasts and overlay panels,
 * using counters so each item prints once.
 */
package com.slggames.hgsg.cn.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import antiaddiction.server.AntiAddictionServer;

import com.slggames.hgsg.cn.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test): brings up MainActivity in the Cordova host under Robolectric
 * and plays a steps file, one step a line, standing for the game's pages and the player's fingers.
 * See the README for the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StepPlayer {
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    /** Android's and the host's own chatter. */
    private static final List<String> QUIET_TAGS = Arrays.asList("LifecycleMonitor", "WindowOnBackDispatcher", "CordovaLog", "OverlayConfig");

    private Activity activity;
    private WebView webView;
    /**
     * The bridge secret returned by gap_init; every gap_poll must carry it.
     */
    private String secret;
    /**
     * Counts every plug-in call, so each callback id is the service name plus a running number;
     * the third call overall, made to service X, gets X3.
     */
    private int callbackCount = 0;
    /**
     * These three count how much of Robolectric's growing dialog list, toast count and log list is
     * already printed, so report prints only what lies past them.
     */
    private int dialogsSeen = 0;
    private int toastsSeen = 0;
    private int logsSeen = 0;
    /**
     * The last printed text of each overlay view, used to tell a changed panel from an unchanged
     * one.
     */
    private final Map<View, String> panelsSeen = new HashMap<>();
    /**
     * The latest activity started for a result, which the result step answers; a result step
     * before any such launch fails with a NullPointerException that is printed as an error.
     */
    private ShadowActivity.IntentForResult pendingChooser;

    public static void main(String[] args) throws Exception {
        System.setProperty("steps", args[0]);
        // The stand-in anti-addiction server, which the app is pointed at.
        HttpServer server = AntiAddictionServer.start(0);
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        System.setProperty("antiaddiction.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Running through JUnitCore gives play its Robolectric runner; each failure's trace is
        // printed, and the exit code is 0 only on success.
        org.junit.runner.Result result = new JUnitCore().run(StepPlayer.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8);
        // Built but not yet set up, so the Android ID and share targets below are in place before
        // onCreate runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // A device has an Android ID; Robolectric's is null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // Two installed apps that take shared images.
        for (String app : new String[] {"com.example.chat", "com.example.photos"}) {
            ComponentName share = new ComponentName(app, app + ".ShareActivity");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/*");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        // setup drives the activity through create, start and resume, so MainActivity.onCreate
        // loads the launch URL here.
        controller.setup();
        CordovaWebView cordovaWebView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        // Robolectric's WebView never reports the page loaded; stop Cordova's load timer.
        cordovaWebView.stopLoading();
        // Points the app at the local server from main; like the set step, it only affects
        // plug-ins that read this preference after this point.
        cordovaWebView.getPreferences().set("lantanix_anti_addiction_url", System.getProperty("antiaddiction.url"));
        webView = (WebView) cordovaWebView.getView();
        // The page's cordova.js bridge handshake.
        secret = prompt("", "gap_init:0");
        System.out.println("started " + activity.getClass().getSimpleName() + ", services: "
                + cordovaWebView.getPluginManager().getPluginEntries().size());

        // A single thread serves every step, so plug-in calls run off the main looper as real
        // bridge calls do.
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        Handler bridge = new Handler(bridgeThread.getLooper());
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits into at most three parts, so the third, such as a JSON argument array, may
            // contain spaces.
            String[] parts = line.split(" ", 3);
            try {
                switch (parts[0]) {
                    case "sleep":
                        // Waits in 20 ms slices, advancing the main looper and printing what
                        // appears after each; sleep 1.5 gives about 75 slices.
                        long end = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
                        while (System.currentTimeMillis() < end) {
                            idle(20);
                        }
                        break;
                    case "click":
                        // Uses the whole rest of the line after "click", so button texts with
                        // spaces still match by id name or exact text.
                        find(line.substring(6).trim(), View.class).performClick();
                        break;
                    case "type":
                        // A type step with no text clears the field.
                        find(parts[1], EditText.class).setText(parts.length > 2 ? parts[2] : "");
                        break;
                    case "pref":
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean(parts[1], Boolean.parseBoolean(parts[2])).apply();
                        break;
                    case "set":
                        // A config.xml setting, before the plug-in that reads it is first created.
                        cordovaWebView.getPreferences().set(parts[1], parts.length > 2 ? parts[2] : "");
                        break;
                    case "result":
                        // The player picks a target in the chooser ("ok") or backs out of it.
                        shadowOf(activity).receiveResult(pendingChooser.intent,
                                "ok".equals(parts[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        break;
                    default:
                        // Any other first word is taken as a service name, with parts[1] as the
                        // action and parts[2] as the JSON arguments, defaulting to an empty array.
                        String callbackId = parts[0] + (++callbackCount);
                        // The JS bridge calls exec on the WebView's JavaBridge thread.
                        CountDownLatch done = new CountDownLatch(1);
                        bridge.post(() -> {
                            try {
                                cordovaWebView.getPluginManager().exec(parts[0], parts[1], callbackId,
                                        parts.length > 2 ? parts[2] : "[]");
                            } catch (RuntimeException e) {
                                // A plug-in's runtime exception is printed instead of ending the
                                // run, and finally still releases the latch.
                                System.out.println("! " + e);
                            } finally {
                                done.countDown();
                            }
                        });
                        // Keeps the main looper turning while waiting, so work the plug-in posts
                        // to the main thread can run while the call is still pending.
                        while (!done.await(10, TimeUnit.MILLISECONDS)) {
                            idle(0);
                        }
                }
            } catch (Exception e) {
                // A failing step, such as a missing view or a bad number, is printed and the
                // script carries on.
                System.out.println("! " + e);
            }
            idle(0);
            // Passing true lets report reprint panels whose text changed during the step.
            report(true);
        }
    }

    /** Lets time pass on the main looper and prints what the player would now see or the page receive. */
    private void idle(long millis) throws Exception {
        // A real sleep gives background threads time, then the main looper's clock advances by the
        // same amount.
        if (millis > 0) {
            Thread.sleep(millis);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        report(false);
    }

    private void report(boolean stepEnd) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Quiet tags are skipped but still counted, so they are never looked at again.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem log = logs.get(logsSeen);
            if (!QUIET_TAGS.contains(log.tag)) {
                System.out.println("  log " + log.tag + ": " + log.msg + (log.throwable == null ? "" : " " + log.throwable));
            }
        }
        // Polls until the bridge returns nothing; each reply can hold several messages, each
        // written as its length, a space and the message, so "5 hello3 abc" splits into "hello"
        // and "abc".
        for (String messages = prompt("", "gap_poll:" + secret); !messages.isEmpty();
                messages = prompt("", "gap_poll:" + secret)) {
            while (!messages.isEmpty()) {
                int space = messages.indexOf(' ');
                int length = Integer.parseInt(messages.substring(0, space));
                System.out.println("< " + describe(messages.substring(space + 1, space + 1 + length)));
                messages = messages.substring(space + 1 + length);
            }
        }
        // Each launch for a result is handed back only once, and the latest one becomes what the
        // result step answers.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            pendingChooser = started;
            Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Parcelable[] more = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            System.out.println("[chooser] " + started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE)
                    + " | " + target.getAction() + " " + target.getType()
                    + " text=" + target.getStringExtra(Intent.EXTRA_TEXT)
                    + " stream=" + target.getParcelableExtra(Intent.EXTRA_STREAM)
                    + " package=" + target.getPackage()
                    + " more=" + (more == null ? 0 : more.length));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            System.out.println("[dialog] " + texts(dialogs.get(dialogsSeen).getWindow().getDecorView()));
        }
        // Only the latest toast's text is printed, so several toasts shown within one tick print
        // once, as the last.
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // Views laid over the game: printed when they appear, change by a step's end, or go.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The Cordova engine view is left out; a panel already seen is reprinted only at a
            // step's end and only if its text changed.
            if (!(child instanceof CordovaWebViewEngine.EngineView)
                    && (!panelsSeen.containsKey(child) || (stepEnd && !texts(child).equals(panelsSeen.get(child))))) {
                panelsSeen.put(child, texts(child));
                System.out.println("[panel] " + texts(child));
            }
        }
        // Iterates over a copy because entries are removed inside the loop; a panel with no parent
        // has been taken off the screen.
        for (View panel : new ArrayList<>(panelsSeen.keySet())) {
            if (panel.getParent() == null) {
                panelsSeen.remove(panel);
                System.out.println("[panel removed]");
            }
        }
    }

    private String prompt(String message, String defaultValue) {
        // The result's confirm callback does nothing; only the string set on it is read back.
        JsPromptResult result = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        // A null answer becomes an empty string, which ends the poll loop in report.
        return result.getStringResult() == null ? "" : result.getStringResult();
    }

    /** The bridge's encoding of one plug-in result, as the page's cordova.js decodes it. */
    private static String describe(String message) {
        // The second character is the keep-callback flag, the digits from index 2 to the first
        // space are the Status ordinal, and then come the callback id, a space and the payload;
        // "S01 Foo3 sok" reads as Foo3 OK "ok".
        int space = message.indexOf(' ');
        int status = Integer.parseInt(message.substring(2, space));
        String rest = message.substring(space + 1);
        int idEnd = rest.indexOf(' ');
        return rest.substring(0, idEnd) + " " + PluginResult.Status.values()[status] + " "
                + payload(rest.substring(idEnd + 1)) + (message.charAt(1) == '1' ? " (keep-callback)" : "");
    }

    private static String payload(String encoded) {
        // The first letter picks the type: t, f and N are literals, n is number text, s is a
        // string quoted again as JSON, and M is a list of length-prefixed parts decoded
        // recursively, so "M1 t3 n42" gives [true,42]; anything else prints as it is.
        switch (encoded.isEmpty() ? ' ' : encoded.charAt(0)) {
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            case 'n':
                return encoded.substring(1);
            case 's':
                return JSONObject.quote(encoded.substring(1));
            case 'M':
                StringBuilder parts = new StringBuilder("[");
                String rest = encoded.substring(1);
                while (!rest.isEmpty()) {
                    int space = rest.indexOf(' ');
                    int length = Integer.parseInt(rest.substring(0, space));
                    // A length above 1 means something already follows the opening bracket, so a
                    // comma is needed.
                    parts.append(parts.length() > 1 ? "," : "").append(payload(rest.substring(space + 1, space + 1 + length)));
                    rest = rest.substring(space + 1 + length);
                }
                return parts.append("]").toString();
            default:
                return encoded;
        }
    }

    /** The visible texts of a window, buttons in brackets. */
    private static String texts(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (text.isEmpty()) {
                return "";
            }
            // Button extends TextView, so buttons land in this branch and get brackets; every
            // piece ends with a space.
            return view instanceof android.widget.Button ? "[" + text + "] " : text + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** A view of the topmost window (a showing dialog, else the activity) by id name or text. */
    private <T extends View> T find(String name, Class<T> type) {
        View root = activity.getWindow().getDecorView();
        // The last showing dialog in Robolectric's shown list takes the place of the activity
        // window.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                root = dialog.getWindow().getDecorView();
            }
        }
        // getIdentifier returns 0 when name is not an id in this package, and then only text can
        // match.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View found = find(root, id, name);
        // The first match in depth-first order is final, so a match of the wrong type fails
        // instead of the search going on.
        if (found == null || !type.isInstance(found)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " '" + name + "' on screen");
        }
        return type.cast(found);
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Id 0 is excluded so views without an id never match an unknown name.
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Tests the AntiAddiction plugin against a MockWebServer that plays the anti-addiction service.
 * The local DatabaseHelper opens the same database so tests can seed and read account rows. Before
 * each test the server answers OK on the behavior upload path, and the plugin is pointed at it and
 * initialised. After each test the timer is paused and the server stopped. Tests log in adults,
 * minors and guests, then wait for timer ticks, tip dialogs, the float view, reports, purchase
 * checks and real-name checks.
 */
package org.lantanix.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.slggames.hgsg.cn.HostTest;
import com.slggames.hgsg.cn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AntiAddictionTest extends HostTest {
    /** A valid ID card number of a 1990 birth, and one of a 2015 birth. */
    static final String ADULT_ID = "110101199003071233";
    static final String MINOR_ID = "11010120150307123X";

    /**
     * JUnit makes a new instance for each test, so each test has its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    /** The anti-addiction server's next answer on each path. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Opened on anti_bd, the file whose seeded rows the plugin's timer and limits act on.
     */
    private DatabaseHelper db;

    @Before
    public void startServer() throws Exception {
        answers.put("/behavior/upload", "{\"errmsg\":\"OK\"}");
        // Each request path is looked up in answers, which is a concurrent map because the server
        // thread reads it while tests change it. A path with no answer gets HTTP 500.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String answer = answers.get(request.getPath());
                return answer == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(answer);
            }
        });
        server.start();
        // The URL is stored without its trailing slash, so paths such as /behavior/upload follow
        // it directly.
        webView.getPreferences().set("lantanix_anti_addiction_url", server.url("").toString().replaceAll("/$", ""));
        // The first argument shows up as gameId 1 in the reports checked in the pause test.
        assertTrue(exec("AntiAddiction", "initAntiAddiction", "[\"1\",\"2\",\"app1\"]"));
        db = new DatabaseHelper(activity, "anti_bd", null, 1);
        db.initAntiDB(db.getWritableDatabase());
    }

    @After
    public void stopTimer() throws Exception {
        // Pausing stops the play timer so it does not keep ticking past the test; the exec answer
        // is not checked here.
        exec("AntiAddiction", "pauseAntiTime", "[]");
        server.shutdown();
    }

    private void login(String user, int state, String birthDay) throws Exception {
        // The arguments are user, verify state (-1 for a guest, 0 for verified), birthday in
        // yyyyMMdd, pi, and an empty last field. The pi is pi- followed by the user.
        assertTrue(exec("AntiAddiction", "loginAntiAddiction", "[\"" + user + "\",\"" + state + "\",\"" + birthDay + "\",\"pi-" + user + "\",\"\"]"));
    }

    /** An account as a former run left it. */
    private void seed(String user, int onLineTime, int expTime) {
        // The login row is written first, then the online and trial seconds are set on it. For
        // example, 5399 is one second short of 1.5 hours.
        AntiUserInfo info = new AntiUserInfo();
        info.loadUserNumberInfo(user);
        db.updateUserLoginInfo(info);
        info.userOnLineTime = onLineTime;
        info.userExpTime = expTime;
        db.updateOnLineTime(info);
    }

    private HashMap row(String user) {
        return db.getAntiUserInfo(user);
    }

    /**
     * Polls for up to 4 s, running the main looper and sleeping 20 ms between tries so timer
     * threads can post. It idles once more and returns the final reading for the caller to assert.
     */
    private static boolean waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 4000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Returns the showing dialog that contains the given view, which is how dialog layouts are
     * told apart; null when there is none.
     */
    private static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The showing tips dialog whose text has the given part. */
    private static Dialog tips(String part) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.textTips) != null && text(dialog, R.id.textTips).contains(part)) {
                return dialog;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * A second child of the content frame is taken as the float view; a single child means none is
     * shown.
     */
    private View floatView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 1 ? content.getChildAt(1) : null;
    }

    /**
     * Joins the status name and both message parts with spaces, for example OK 0 "可以购买", where the
     * second part is a JSON-quoted string.
     */
    private String purchase(String amount) throws Exception {
        assertTrue(exec("AntiAddiction", "userPurchaseCheck", "[\"" + amount + "\"]"));
        PluginResult result = last();
        return PluginResult.Status.values()[result.getStatus()] + " " + result.getMultipartMessage(0).getMessage()
                + " " + result.getMultipartMessage(1).getMessage();
    }

    /**
     * Going one day further back means the birthday has already passed. yearsAgo(14) gives a date
     * 14 years and one day ago, a full 14 years of age.
     */
    private static String yearsAgo(int years) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -years);
        day.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /**
     * Curfew runs from 22:00 to before 8:00 local time. Tests compare against this rather than
     * assume the time of day.
     */
    private static boolean curfewNow() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 8;
    }

    @Test
    public void adultPlaysWithoutLimits() throws Exception {
        login("adult1", 0, "19900101");
        // At least one recorded second shows that the timer runs for adults, while no float view
        // or dialog appears.
        assertTrue(waitFor(() -> (Integer) row("adult1").get("userOnLineTime") >= 1));
        assertNull(floatView());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals("OK 0 \"可以购买\"", purchase("1000"));

        // The anti log count taken after a short settle must not grow over the next 1.5 s, showing
        // that destroying the plugins stopped the timer.
        webView.getPluginManager().onDestroy();
        Thread.sleep(200);
        int ticks = logs("anti").size();
        Thread.sleep(1500);
        assertEquals(ticks, logs("anti").size());
    }

    @Test
    public void withoutAnAppNameReportsGoWithAnEmptyOne() throws Exception {
        // The fresh AntiAddiction entry replaces the running plugin and runs without
        // lantanix_app_name, so its login report carries an empty header.
        webView.getPreferences().getAll().remove("lantanix_app_name");
        webView.getPluginManager().addService(new PluginEntry("AntiAddiction", new AntiAddiction()));
        assertTrue(exec("AntiAddiction", "initAntiAddiction", "[\"1\",\"2\",\"app1\"]"));
        login("adult4", 0, "19900101");
        assertEquals("", server.takeRequest(5, TimeUnit.SECONDS).getHeader("lantanix-app-name"));
    }

    @Test
    public void creatingTheDatabaseClosesItsCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records every cursor the helper makes while building a new database.
        // Creation opens two, and both must end up closed.
        new DatabaseHelper(activity, "anti_new", (database, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }, 1).getWritableDatabase();
        assertEquals(2, cursors.size());
        assertTrue(cursors.get(0).isClosed() && cursors.get(1).isClosed());
    }

    @Test
    public void minorReachesTheDayLimitWithoutOk() throws Exception {
        // Starting one second before 5400 s (1.5 h) makes the day-limit tip come within about a
        // tick of login.
        seed("kid1", 5399, 0);
        login("kid1", 0, yearsAgo(14));
        assertTrue(waitFor(() -> tips("1.5小时") != null));
        assertEquals("您账号今日在线时长已达到1.5小时，请明再来", text(tips("1.5小时"), R.id.textTips));
        // The day-limit tip hides its OK button.
        assertEquals(View.GONE, tips("1.5小时").findViewById(R.id.buttonTipsOk).getVisibility());
        assertTrue(waitFor(() -> (Integer) row("kid1").get("userOnLineTime") >= 5400));
    }

    @Test
    public void minorHourReminderClosesAndCurfewFollowsTheClock() throws Exception {
        // 3599 s is one second before the one-hour reminder. A curfew tip shows as well only when
        // the local hour falls in the curfew window.
        seed("kid2", 3599, 0);
        login("kid2", 0, yearsAgo(14));
        assertTrue(waitFor(() -> tips("1小时") != null));
        assertEquals(curfewNow(), tips("22:00-8:00") != null);
        Dialog reminder = tips("1小时");
        assertEquals("您账号今日在线时长已达到1小时，累计达到1.5小时无法正常游戏", text(reminder, R.id.textTips));
        // Unlike the day-limit tip, this reminder's OK button closes it.
        reminder.findViewById(R.id.buttonTipsOk).performClick();
        idle();
        assertFalse(reminder.isShowing());
    }

    @Test
    public void holidayRemindersComeFromTheHolidayList() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String year = today.substring(0, 4);
        // The holiday list for this year starts today and lasts one day. It is a JSON string
        // inside the JSON argument array, hence the double escaping.
        assertTrue(exec("AntiAddiction", "updateFestival", "[\"{\\\"" + year + "\\\":[{\\\"startDay\\\":\\\"" + today + "\\\",\\\"lastDay\\\":1}]}\"]"));
        // Text that is not JSON is answered with ERROR, and the list set just before stays in
        // force for the login below.
        assertTrue(exec("AntiAddiction", "updateFestival", "[\"not json\"]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());
        // 10799 s is one second short of 3 hours, the holiday limit, so the tip reads 3 hours
        // instead of 1.5.
        seed("kid3", 10799, 0);
        login("kid3", 0, yearsAgo(14));
        assertTrue(waitFor(() -> tips("小时") != null));
        assertEquals("您账号今日在线时长已达到3小时，请明日再来", text(tips("小时"), R.id.textTips));
    }

    @Test
    public void guestTrialCountsDownThenAsksForRealName() throws Exception {
        login("guest1", -1, "");
        // A guest's trial clock counts down from one hour, so 00:59:5x means a few seconds have
        // passed.
        assertTrue(waitFor(() -> floatView() != null
                && ((TextView) floatView().findViewById(R.id.float_text_time_main)).getText().toString().startsWith("00:59:5")));
        floatView().findViewById(R.id.float_button).performClick();
        idle();
        // The float button opens a prompt that shows the next trial date, 15 days ahead.
        Dialog asked = dialogWith(R.id.text_expday_day);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 15);
        assertEquals("下次体验时间:" + new SimpleDateFormat("yyyy/MM/dd").format(next.getTime()), text(asked, R.id.text_expday_day));
        asked.findViewById(R.id.buttonfailClose).performClick();

        // A guest seeded with 3599 s of trial time runs out on the next tick. The prompt then
        // shows with buttonfail invisible and buttonfailClose not shown.
        seed("guest2", 0, 3599);
        login("guest2", -1, "");
        assertTrue(waitFor(() -> dialogWith(R.id.text_expday_day) != null));
        Dialog trialOver = dialogWith(R.id.text_expday_day);
        assertEquals(View.INVISIBLE, trialOver.findViewById(R.id.buttonfail).getVisibility());
        assertFalse(trialOver.findViewById(R.id.buttonfailClose).isShown());
    }

    @Test
    public void purchasesFollowAgeAndWeeklyLimits() throws Exception {
        // Before any login, a purchase check answers OK and recording a purchase of 50 is
        // accepted.
        assertEquals("OK 0 \"可以购买\"", purchase("1000"));
        assertTrue(exec("AntiAddiction", "userBuyAntiAddiction", "[\"50\"]"));
        login("guest3", -1, "");
        // A guest is refused with code 1000, and a dialog with its close button shown appears.
        assertEquals("ERROR 1000 \"没有实名认证\"", purchase("6"));
        idle();
        assertTrue(dialogWith(R.id.buttonfailClose).findViewById(R.id.buttonfailClose).isShown());

        // A ten-year-old gets 1001 and a toast for 60 in one purchase. Five recorded purchases of
        // 50 make totalConsumer 250, so a further 10 passes the weekly limit and gets 1002.
        login("kid4", 0, yearsAgo(10));
        assertEquals("ERROR 1001 \"单笔超过上限\"", purchase("60"));
        idle();
        assertEquals("单笔充值超过上限", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            assertTrue(exec("AntiAddiction", "userBuyAntiAddiction", "[\"50\"]"));
        }
        assertEquals(250f, (Float) row("kid4").get("totalConsumer"), 0);
        assertEquals("ERROR 1002 \"本周累计超过上限\"", purchase("10"));

        // A seven-year-old is refused even a purchase of 1, while an adult logged in afterwards
        // may buy 1000.
        login("kid5", 0, yearsAgo(7));
        assertEquals("ERROR 1001 \"单笔超过上限\"", purchase("1"));
        login("adult2", 0, "19900101");
        assertEquals("OK 0 \"可以购买\"", purchase("1000"));
    }

    @Test
    public void pausedPlayTimeStandsStillAndEachSwitchIsReported() throws Exception {
        login("kid6", 0, yearsAgo(14));
        // The login report is the first request, and its collections list is empty.
        assertTrue(waitFor(() -> server.getRequestCount() == 1));
        JSONObject loginReport = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(0, loginReport.getJSONArray("collections").length());

        // Pausing sends one record with bt 0 and the login pi. After that, the stored online
        // seconds do not move across 1.5 s.
        assertTrue(exec("AntiAddiction", "pauseAntiTime", "[]"));
        RecordedRequest pause = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("hgsg", pause.getHeader("lantanix-app-name"));
        JSONObject off = new JSONObject(pause.getBody().readUtf8()).getJSONArray("collections").getJSONObject(0);
        assertEquals(0, off.getInt("bt"));
        assertEquals("pi-kid6", off.getString("pi"));
        int paused = (Integer) row("kid6").get("userOnLineTime");
        Thread.sleep(1500);
        idle();
        assertEquals(paused, (int) (Integer) row("kid6").get("userOnLineTime"));

        // Resuming sends bt 1 under a session id different from the paused record's, and the row's
        // antiOnOffState becomes 1.
        assertTrue(exec("AntiAddiction", "resumeAntiTime", "[]"));
        JSONObject report = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(1, report.getInt("gameId"));
        JSONObject on = report.getJSONArray("collections").getJSONObject(0);
        assertEquals(1, on.getInt("no"));
        assertEquals(1, on.getInt("bt"));
        assertFalse(on.getString("si").equals(off.getString("si")));
        assertEquals(1, row("kid6").get("antiOnOffState"));
    }

    @Test
    public void unansweredRecordsGoAgainAndAnUnendedSessionIsClosed() throws Exception {
        // The seeded row holds an unended session named old-session. Because the server answers
        // busy, that upload is not accepted.
        seed("adult3", 0, 0);
        db.updateLogOnOffInfo("adult3", 100, 1, "old-session");
        answers.put("/behavior/upload", "{\"errmsg\":\"busy\"}");
        login("adult3", 0, "19900101");
        // The first upload after login closes the old session with bt 0.
        JSONObject first = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getJSONArray("collections").getJSONObject(0);
        assertEquals("old-session", first.getString("si"));
        assertEquals(0, first.getInt("bt"));

        answers.put("/behavior/upload", "{\"errmsg\":\"OK\"}");
        // After the busy answer, the old record goes again together with the pause record, two in
        // all. Once the queue string shows empty collections, a resume sends just one.
        assertTrue(exec("AntiAddiction", "pauseAntiTime", "[]"));
        assertEquals(2, new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getJSONArray("collections").length());
        AntiAddiction plugin = (AntiAddiction) webView.getPluginManager().getPlugin("AntiAddiction");
        assertTrue(waitFor(() -> plugin.antiAddictionLogMA.getOffOnInfoString().endsWith("\"collections\":[]}")));
        assertTrue(exec("AntiAddiction", "resumeAntiTime", "[]"));
        assertEquals(1, new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getJSONArray("collections").length());
    }

    /** A guest on the float view, its login report taken, and the server's answer to its next check. */
    private void guestAwaitingCheck(String user, String checkAnswer) throws Exception {
        login(user, -1, "");
        assertTrue(waitFor(() -> floatView() != null));
        // Taking the login report off the queue means the next takeRequest returns the check
        // request.
        server.takeRequest(5, TimeUnit.SECONDS);
        answers.put("/idcard/check", checkAnswer);
    }

    /** The guest opens the real-name check from the float view and sends a name and an ID card number. */
    private RecordedRequest checkRealName(String name, String idCard) throws Exception {
        floatView().findViewById(R.id.float_button).performClick();
        idle();
        // In the prompt, OK opens the form that holds the name and card fields.
        dialogWith(R.id.text_expday_day).findViewById(R.id.buttonOk).performClick();
        idle();
        Dialog form = dialogWith(R.id.editCard);
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editCard)).setText(idCard);
        // The request count and toasts are reset first, so a request from this click can be
        // detected and the wait ends on the toast it shows.
        int before = server.getRequestCount();
        ShadowToast.reset();
        form.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Gives null when the click sent no request, as when an empty name is refused on the
        // device.
        return server.getRequestCount() > before ? server.takeRequest(5, TimeUnit.SECONDS) : null;
    }

    @Test
    public void realNameCheckMakesTheGuestAnAdult() throws Exception {
        // Status 0 counts as a pass here, and status 2 as a failure in the failure test.
        guestAwaitingCheck("guest4", "{\"errmsg\":\"OK\",\"status\":\"0\",\"pi\":\"pi-checked\"}");
        RecordedRequest check = checkRealName("张三", ADULT_ID);
        assertEquals("/idcard/check", check.getPath());
        assertEquals("hgsg", check.getHeader("lantanix-app-name"));
        JSONObject sent = new JSONObject(check.getBody().readUtf8());
        assertEquals("guest4", sent.getString("accountID"));
        assertEquals("张三", sent.getString("realName"));
        assertEquals(ADULT_ID, sent.getString("idCard"));
        // aiCard is derived from the ID number, so the test recomputes it with
        // AntiUtil.createUserAiCard instead of fixing a value.
        assertEquals(AntiUtil.createUserAiCard(ADULT_ID), sent.getString("aiCard"));
        // On success the float view goes away, the verify state becomes 0 as for a verified login,
        // and a purchase of 1000 is allowed.
        assertTrue(waitFor(() -> floatView() == null));
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, row("guest4").get("userVerifyState"));
        assertEquals("OK 0 \"可以购买\"", purchase("1000"));
    }

    @Test
    public void realNameCheckOfAMinorGivesMinorLimits() throws Exception {
        guestAwaitingCheck("guest5", "{\"errmsg\":\"OK\",\"status\":\"0\",\"pi\":\"pi-minor\"}");
        // The minor card puts the same guest under minor purchase limits, so 60 is refused with
        // 1001.
        checkRealName("李四", MINOR_ID);
        assertTrue(waitFor(() -> floatView() == null));
        assertEquals("ERROR 1001 \"单笔超过上限\"", purchase("60"));
    }

    @Test
    public void realNameCheckFailures() throws Exception {
        guestAwaitingCheck("guest6", "{\"errmsg\":\"OK\",\"status\":\"2\",\"pi\":\"\"}");
        // With status 2 the request is sent, but the guest stays at verify state -1 and keeps the
        // float view.
        assertTrue(checkRealName("张三", "110101199003071232") != null);
        assertEquals("实名认证失败", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, row("guest6").get("userVerifyState"));
        assertTrue(floatView() != null);

        // An empty name is refused with a toast before any request is sent.
        assertNull(checkRealName("", ADULT_ID));
        assertEquals("姓名和身份证号不能为空", ShadowToast.getTextOfLatestToast());
        dialogWith(R.id.editCard).findViewById(R.id.buttonfailClose).performClick();

        // With no answer for the check path the dispatcher returns 500, and with the server shut
        // down the request cannot reach it. Both end in the failure toast.
        answers.remove("/idcard/check");
        checkRealName("张三", ADULT_ID);
        assertEquals("实名认证失败", ShadowToast.getTextOfLatestToast());

        server.shutdown();
        checkRealName("张三", ADULT_ID);
        assertEquals("实名认证失败", ShadowToast.getTextOfLatestToast());
    }
}

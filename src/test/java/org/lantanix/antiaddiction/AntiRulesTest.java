/*
 * Tests pin down the anti-addiction rules: age from a yyyyMMdd birthday or an ID card number,
 * daily play seconds by age and holiday map, which reminder and spending tier apply, player and
 * session ids, daily, trial and weekly resets, and the JSON report of online and offline records.
 * Every date is built from the current clock by the two helpers, so the expectations hold on any
 * day. Some calls rely on static state in AntiUtil: getCanOnLineTime runs before the reminder
 * lookup, and initAntiUtilUID and initAntiUtilInfo run before ids and reports are built.
 */
package org.lantanix.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the anti-addiction plug-in rests on. */
public class AntiRulesTest {
    /**
     * Today moved by amount units of field, as yyyyMMdd; day(DAY_OF_MONTH, -1) is yesterday.
     */
    private static String day(int field, int amount) {
        Calendar day = Calendar.getInstance();
        day.add(field, amount);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /**
     * A birthday exactly years before today, then moved by days; (18, 1) is someone whose 18th
     * birthday is tomorrow.
     */
    private static String yearsAgoPlusDays(int years, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -years);
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    @Test
    public void ageInFullYearsAndZeroWhenUnknown() {
        // Age counts full years, so a birthday one day short of 18 years gives 17.
        assertEquals(18, AntiUtil.getUserRealAge(yearsAgoPlusDays(18, 0)));
        assertEquals(17, AntiUtil.getUserRealAge(yearsAgoPlusDays(18, 1)));
        // An empty birthday and one with month 13 both give 0.
        assertEquals(0, AntiUtil.getUserRealAge(""));
        assertEquals(0, AntiUtil.getUserRealAge("20001301"));
        // Of an 18-digit number, the 7th to 14th characters are the birthday; a 15-digit number
        // gives an empty string.
        assertEquals("19900307", AntiUtil.getBirthDayByIdCard("110101199003071233"));
        assertEquals("", AntiUtil.getBirthDayByIdCard("110101900307123"));
    }

    @Test
    public void playTimeDependsOnAgeAndHolidays() throws Exception {
        String minor = yearsAgoPlusDays(10, 0);
        Map<String, Integer> holidays = AntiUtil.getFestivalMap(new JSONArray()
                .put(new JSONObject().put("startDay", day(Calendar.DAY_OF_MONTH, -1)).put("lastDay", 2)));
        // A 1990 birthday is an adult, who gets -1.
        assertEquals(-1, AntiUtil.getCanOnLineTime("19900101", holidays));
        // Map keys are holiday start days and values their length in days: starting yesterday for
        // 2 days covers today, so a minor gets 10800 seconds.
        assertEquals(10800, AntiUtil.getCanOnLineTime(minor, holidays));
        // One day from yesterday ends before today, so the ordinary 5400 applies.
        holidays.put(day(Calendar.DAY_OF_MONTH, -1), 1);
        assertEquals(5400, AntiUtil.getCanOnLineTime(minor, holidays));
        // A holiday starting tomorrow doesn't cover today either.
        assertEquals(5400, AntiUtil.getCanOnLineTime(minor, Collections.singletonMap(day(Calendar.DAY_OF_MONTH, 1), 3)));
    }

    @Test
    public void remindersOfTodaysKindAndTheLimitOnceReached() {
        ArrayList<AntiAddOnLineTipsBean> list = new ArrayList<>();
        list.add(new AntiAddOnLineTipsBean(3600, "h1", "holiday", 1, 0));
        list.add(new AntiAddOnLineTipsBean(3600, "o1", "ordinary", 0, 0));
        list.add(new AntiAddOnLineTipsBean(5400, "o2", "limit", 0, 1));
        // The result is discarded; the call is made so that the lookups below use an ordinary
        // day's reminders.
        AntiUtil.getCanOnLineTime("", new HashMap<>());
        assertEquals("o1，ordinary", AntiUtil.getTimeOutTips(AntiUtil.getAntiAddOnLineTipsBean(3600, list)));
        // Reminders match the exact second: 3601 finds nothing.
        assertNull(AntiUtil.getAntiAddOnLineTipsBean(3601, list));
        // 7000 seconds, past 5400, still yields o2, the bean whose last argument is 1.
        assertEquals("o2", AntiUtil.getAntiAddOnLineTipsBean(7000, list).tip);
    }

    @Test
    public void spendingLimitsByAge() {
        ArrayList<AntiAddBuyBean> list = new ArrayList<>();
        list.add(new AntiAddBuyBean(8, 0, 0));
        list.add(new AntiAddBuyBean(16, 50, 200));
        list.add(new AntiAddBuyBean(18, 100, 400));
        // The expectations match picking the first tier whose age exceeds the player's: 7 gives
        // tier 8, 8 gives 16, 16 gives 18, 18 gives none.
        assertEquals(8, AntiUtil.getAntiAddBuyBean(yearsAgoPlusDays(8, 1), list).age);
        assertEquals(16, AntiUtil.getAntiAddBuyBean(yearsAgoPlusDays(8, 0), list).age);
        assertEquals(18, AntiUtil.getAntiAddBuyBean(yearsAgoPlusDays(16, 0), list).age);
        assertNull(AntiUtil.getAntiAddBuyBean(yearsAgoPlusDays(18, 0), list));
    }

    @Test
    public void idsOfThePlayerAndTheSession() {
        AntiUtil.initAntiUtilUID("app1");
        assertEquals("8d9a9d65d4998cece0f8989f7c972ebf", AntiUtil.createUserAiCard("110101199003071233"));
        String session = AntiUtil.createNewSessionStr();
        assertEquals(32, session.length());
        assertEquals(session, AntiUtil.getSession());
        // Each call makes a new session, which becomes the current one.
        assertEquals(false, session.equals(AntiUtil.createNewSessionStr()));
    }

    @Test
    public void accountRollsOverByDayTrialPeriodAndWeek() {
        AntiUserInfo info = new AntiUserInfo();
        info.loadUserNumberInfo("u1");
        info.userOnLineTime = 100;
        info.userExpTime = 200;
        info.updateUserConsumer(30);
        // On the same day, week and trial period nothing is reset.
        info.updateOnLineTime();
        assertEquals(100, info.userOnLineTime);
        assertEquals(200, info.userExpTime);
        assertEquals(30f, info.totalConsumer, 0);

        // Modulo and plus one always give a day of year other than today's (366 becomes 1),
        // forcing the daily reset.
        info.userOnLineDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 366 + 1;
        // Fifteen days ago is treated as a finished trial period, so the trial time resets.
        info.userExpDay = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000;
        info.consumerWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) % 53 + 1;
        info.updateOnLineTime();
        assertEquals(0, info.userOnLineTime);
        assertEquals(0, info.userExpTime);
        assertEquals(0f, info.totalConsumer, 0);

        // With the week stale again, a purchase still leaves exactly its amount as the total.
        info.consumerWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) % 53 + 1;
        info.updateUserConsumer(50);
        assertEquals(50f, info.totalConsumer, 0);
    }

    @Test
    public void reportHoldsNumberedRecordsAndClosesAnUnendedSession() throws Exception {
        AntiUtil.initAntiUtilInfo(7, 9);
        AntiAddictionLogMA log = new AntiAddictionLogMA();
        AntiUserInfo info = new AntiUserInfo();
        info.updateOnOffInfo(100, 0, "s0");
        log.addUnReportInfo(info);
        // A record with state 0 produces no entry in collections.
        assertEquals("{\"gameId\":7,\"channelId\":9,\"collections\":[]}", log.getOffOnInfoString());
        info.updateOnOffInfo(100, 1, "s1");
        info.updateUserRealName("pi1", 0);
        log.addUnReportInfo(info);
        log.addLoginoutInfoToList("s2", 1, 300, 2, "");
        JSONArray records = new JSONObject(log.getOffOnInfoString()).getJSONArray("collections");
        // The open session s1 is reported closed with bt 0; ot depends on the clock, so it is read
        // back before comparing.
        assertEquals("{\"no\":1,\"si\":\"s1\",\"bt\":0,\"ot\":" + records.getJSONObject(0).getLong("ot") + ",\"ct\":0,\"pi\":\"pi1\"}",
                records.getJSONObject(0).toString());
        assertEquals("{\"no\":2,\"si\":\"s2\",\"bt\":1,\"ot\":300,\"ct\":2,\"pi\":\"\"}", records.getJSONObject(1).toString());
        // Clearing empties collections, while the game and channel ids stay.
        log.clearArrayList();
        assertEquals(0, new JSONObject(log.getOffOnInfoString()).getJSONArray("collections").length());
    }
}

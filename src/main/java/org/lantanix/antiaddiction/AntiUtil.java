/*
 * Applies the anti-addiction rules to birthday and holiday data. It works out age from an
 * 18-character ID number, the allowed daily play time, which online reminder is due and which
 * recharge limit applies. It also creates the ai hash and the session ids used in reports. All
 * state is static: gameId and channelId, set by initAntiUtilInfo, go into AntiAddictionLogMA's
 * report, and appId from initAntiUtilUID salts the ai hash. festivalToday is refreshed only by
 * getCanOnLineTime, so that must run before getAntiAddOnLineTipsBean for the reminder to match
 * today.
 */
package org.lantanix.antiaddiction;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 防沉迷规则
public class AntiUtil {
    /**
     * Package-private so AntiAddictionLogMA can put them in its report.
     */
    static int gameId = 0;
    static int channelId = 0;
    private static String appId = "";
    private static String session = "";
    private static int festivalToday = 0;                  // 今天是否节假日 1是 0否

    public static void initAntiUtilInfo(int gameid, int channelid){
        gameId = gameid;
        channelId = channelid;
    }

    public static void initAntiUtilUID(String appid){
        appId = appid;
    }

    // 节假日: 开始日期 -> 持续天数
    public static HashMap<String, Integer> getFestivalMap(JSONArray festivals) throws JSONException {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < festivals.length(); i++){
            JSONObject festival = festivals.getJSONObject(i);
            map.put(festival.getString("startDay"), festival.getInt("lastDay"));
        }
        return map;
    }

    // 身份证号第7到14位为生日
    public static String getBirthDayByIdCard(String idCard){
        // Only an 18-character value is accepted; a 15-digit number gives an empty birthday and so
        // age 0.
        if (idCard == null || idCard.length() != 18){
            return "";
        }
        // substring(6, 14) takes the eight yyyyMMdd characters starting at index 6.
        return idCard.substring(6, 14);
    }

    // 周岁, 生日为空或格式不对时为0
    public static int getUserRealAge(String birthDay){
        Date birth = parseDay(birthDay);
        if (birth == null){
            return 0;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // Subtracts a year while this year's birthday is still ahead: a birthday on month 6 day 15
        // gives 13 on month 6 day 14 of the year 14 later, and 14 on day 15.
        if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))){
            age--;
        }
        // Clamped so a birthday in the future gives 0 rather than a negative age.
        return Math.max(age, 0);
    }

    // 可以游戏的时长(秒), 成年人-1不限制
    public static int getCanOnLineTime(String birthDay, Map<String, Integer> festivalMap){
        // Sets festivalToday even for adults, because getAntiAddOnLineTipsBean reads it later.
        festivalToday = isFestival(festivalMap) ? 1 : 0;
        // An unparseable birthday gives age 0, so such users get the minor limits.
        if (getUserRealAge(birthDay) >= 18){
            return -1;
        }
        // 3 × 60 × 60 = 10800 s on a holiday, 90 × 60 = 5400 s otherwise.
        return festivalToday == 1 ? 3 * 60 * 60 : 90 * 60;
    }

    private static boolean isFestival(Map<String, Integer> festivalMap){
        // Formatting and then parsing drops the time of day, so today sits at midnight like the
        // parsed start dates.
        Date today = parseDay(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        for (Map.Entry<String, Integer> festival : festivalMap.entrySet()){
            Date start = parseDay(festival.getKey());
            // Malformed keys are skipped instead of failing the whole check.
            if (start == null){
                continue;
            }
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            // end is exclusive: lastDay 3 covers the start day and the next two, and lastDay 0
            // covers nothing.
            end.add(Calendar.DAY_OF_MONTH, festival.getValue());
            if (!today.before(start) && today.before(end.getTime())){
                return true;
            }
        }
        return false;
    }

    private static Date parseDay(String day){
        // The regex demands exactly eight digits, and setLenient(false) makes impossible values
        // such as month 13 or day 32 fail instead of rolling over.
        if (day == null || !day.matches("\\d{8}")){
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            return format.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    // 今天的提醒: 在线时长正好到提醒时间, 或已到当天上限
    public static AntiAddOnLineTipsBean getAntiAddOnLineTipsBean(int onLineTime, ArrayList<AntiAddOnLineTipsBean> tipsList){
        for (AntiAddOnLineTipsBean bean : tipsList){
            // An entry with maxTime 0 fires only at exactly its second, while a maxTime 1 entry
            // fires at any time from its second on; if several match, the first in list order
            // wins.
            if (bean.festival == festivalToday && (bean.time == onLineTime || (bean.maxTime == 1 && onLineTime >= bean.time))){
                return bean;
            }
        }
        return null;
    }

    public static String getTimeOutTips(AntiAddOnLineTipsBean bean){
        // The two parts are joined with a full-width comma.
        return bean.tip + "，" + bean.tip2;
    }

    // 按年龄取充值限额, 成年人为null
    public static AntiAddBuyBean getAntiAddBuyBean(String birthDay, ArrayList<AntiAddBuyBean> buyList){
        int age = getUserRealAge(birthDay);
        // Tiers are expected in ascending age so the tightest one wins: with tiers 8, 16 and 18, a
        // 12-year-old gets the 16 tier, and an age at or above every tier gets null.
        for (AntiAddBuyBean bean : buyList){
            if (age < bean.age){
                return bean;
            }
        }
        return null;
    }

    // 计时写数据库的间隔(秒)
    public static int getAntiRunTaskTime(){
        return 15;
    }

    // ai: md5(appId + 身份证号)
    public static String createUserAiCard(String idCard){
        try {
            // Gives the MD5 of appId followed by the ID number in UTF-8 as lowercase hex; %032x
            // zero-pads, so a digest with leading zero bytes still gives 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest((appId + idCard).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String createNewSessionStr(){
        // A random UUID with its dashes removed, 32 hex characters; getSession returns it until
        // the next call.
        session = UUID.randomUUID().toString().replace("-", "");
        return session;
    }

    public static String getSession(){
        return session;
    }
}

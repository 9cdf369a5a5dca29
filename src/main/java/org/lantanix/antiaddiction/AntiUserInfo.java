/*
 * Holds one account's anti-addiction state and rolls its counters over by the calendar. Online
 * time resets when the day changes, the experience period restarts after 15 days, and spending
 * resets when the week changes. loadUserNumberInfo starts a fresh account and loadAntiUserInfo
 * restores one from a map of stored columns. updateOnLineTime applies all three rollovers, while
 * updateUserConsumer applies only the weekly one before adding.
 */
package org.lantanix.antiaddiction;

import java.util.Calendar;
import java.util.HashMap;

// 防沉迷用户信息, 与数据库tableUserInfo的字段对应
public class AntiUserInfo {
    /**
     * 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms.
     */
    static final long EXP_PERIOD = 15L * 24 * 60 * 60 * 1000;  // 体验周期15天

    public String userNumber = "";                 // 用户账号
    public int userVerifyState = -1;               // -1未实名 0已实名 1认证中 2认证失败
    public int userOnLineTime = 0;                 // 当天在线时长(秒)
    public int userOnLineDay = 0;                  // 在线时长所属的日期(一年中的第几天)
    public int userExpTime = 0;                    // 体验期已用时长(秒)
    public long userExpDay = 0;                    // 体验期开始时间(毫秒)
    public long antiOnOffTime = 0;                 // 上下线时间(秒)
    public int antiOnOffState = 0;                 // 1上线 0下线
    public String antiSession = "";                // 上下线的Session
    public float totalConsumer = 0;                // 本周累计消费
    public int consumerWeek = 0;                   // 消费所属的周(一年中的第几周)
    public String userBirthDay = "";
    public String userPiCard = "";
    public String userAiCard = "";
    public String userIdCard = "";

    // 新账户
    public void loadUserNumberInfo(String number){
        Calendar now = Calendar.getInstance();
        userNumber = number;
        userOnLineTime = 0;
        userOnLineDay = now.get(Calendar.DAY_OF_YEAR);
        userExpTime = 0;
        userExpDay = now.getTimeInMillis();
        antiOnOffTime = 0;
        antiOnOffState = 0;
        antiSession = "";
        totalConsumer = 0;
        consumerWeek = now.get(Calendar.WEEK_OF_YEAR);
    }

    // 数据库中的账户(DatabaseHelper.getAntiUserInfo)
    public void loadAntiUserInfo(HashMap userInfo){
        userNumber = (String) userInfo.get("userNumber");
        userVerifyState = (Integer) userInfo.get("userVerifyState");
        userOnLineTime = (Integer) userInfo.get("userOnLineTime");
        userOnLineDay = (Integer) userInfo.get("userOnLineDay");
        userExpTime = (Integer) userInfo.get("userExpTime");
        userExpDay = (Long) userInfo.get("userExpDay");
        antiOnOffTime = (Long) userInfo.get("antiOnOffTime");
        antiOnOffState = (Integer) userInfo.get("antiOnOffState");
        antiSession = (String) userInfo.get("antiSession");
        totalConsumer = (Float) userInfo.get("totalConsumer");
        consumerWeek = (Integer) userInfo.get("consumerWeek");
    }

    // 跨天清零在线时长, 体验期满15天重新开始, 跨周清零消费
    public void updateOnLineTime(){
        Calendar now = Calendar.getInstance();
        // Only the day-of-year number is compared, so a move from day 45 to day 46 zeroes today's
        // seconds.
        if (userOnLineDay != now.get(Calendar.DAY_OF_YEAR)){
            userOnLineDay = now.get(Calendar.DAY_OF_YEAR);
            userOnLineTime = 0;
        }
        // For example, a period started at T and checked at exactly T plus 15 days gives a
        // difference equal to EXP_PERIOD, so the period restarts at now with userExpTime 0.
        if (now.getTimeInMillis() - userExpDay >= EXP_PERIOD){
            userExpDay = now.getTimeInMillis();
            userExpTime = 0;
        }
        updateConsumerWeek();
    }

    public void updateUserConsumer(float consumer){
        updateConsumerWeek();
        // Rolling the week first means the first purchase of a new week starts from 0 rather than
        // from last week's total.
        totalConsumer += consumer;
    }

    private void updateConsumerWeek(){
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        if (consumerWeek != week){
            consumerWeek = week;
            totalConsumer = 0;
        }
    }

    public void updateOnOffInfo(long time, int state, String session){
        antiOnOffTime = time;
        antiOnOffState = state;
        antiSession = session;
    }

    /**
     * This overload leaves userVerifyState unchanged, while the (piCard, verifyState) overload
     * below leaves userAiCard unchanged.
     */
    public void updateUserRealName(String aiCard, String piCard){
        userAiCard = aiCard;
        userPiCard = piCard;
    }

    public void updateUserRealName(String piCard, int verifyState){
        userPiCard = piCard;
        userVerifyState = verifyState;
    }
}

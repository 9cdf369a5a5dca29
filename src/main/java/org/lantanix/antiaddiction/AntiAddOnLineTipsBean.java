/*
 * Holds one online-time reminder, which AntiUtil.getAntiAddOnLineTipsBean selects by festival and
 * time and getTimeOutTips turns into text.
 */
package org.lantanix.antiaddiction;

// 在线时长提醒: 当天在线time秒时提醒, festival 1节假日 0平日, maxTime 1为当天上限
public class AntiAddOnLineTipsBean {
    public int time;
    public String tip;
    public String tip2;
    public int festival;
    public int maxTime;

    public AntiAddOnLineTipsBean(int time, String tip, String tip2, int festival, int maxTime){
        this.time = time;
        this.tip = tip;
        this.tip2 = tip2;
        this.festival = festival;
        this.maxTime = maxTime;
    }
}

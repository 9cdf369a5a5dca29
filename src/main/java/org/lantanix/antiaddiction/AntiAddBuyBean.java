/*
 * Holds one recharge-limit tier for minors, which AntiUtil.getAntiAddBuyBean selects by comparing
 * the user's age against age.
 */
package org.lantanix.antiaddiction;

// 未成年人充值限额: 年龄小于age的用户, 单笔不超过oneConsumer, 本周累计不超过totalConsumer
public class AntiAddBuyBean {
    public int age;
    public int oneConsumer;
    public int totalConsumer;

    public AntiAddBuyBean(int age, int oneConsumer, int totalConsumer){
        this.age = age;
        this.oneConsumer = oneConsumer;
        this.totalConsumer = totalConsumer;
    }
}

/*
 * Carries reward and cash-out settings: gift duration, cash-out minimum and rate, interest start,
 * sign-in, share and invite coins, recharge and daily read caps, store deduction, annual rate and
 * exchange rate. It is a plain holder of private fields with a getter and setter for each and no
 * logic, so an unset value reads as 0 or 0.0. Sign-in, share and invite coins and the cash-out and
 * exchange rates are int. Duration, cash-out minimum, interest start, the recharge cap and the
 * daily read cap are long, and the store deduction and annual rate are double. Each getter and
 * setter uses its field's type, so changing a type means changing both.
 */
package com.drabelix.reader.internal.entity;

public class SysConfig
{
    /**赠送时长*/
    private long duration;

    /**最小提现金额*/
    private long encash_min;

    /**利息开始金额*/
    private long interest_start_coin;

    /**
     * The base value and its cap are stored independently; nothing here keeps the base below the
     * cap or either of them positive.
     */
    private int signin_coins;   //每日签到基础分值
    private int signin_coins_max;//每日签到加分 上限

    /**
     * 提现汇率
     */
    private int encash_rate;

    /**
     * 分享得币
     */
    private int share_coins;
    /**
     * 分享得币最大次数
     */
    private int share_coins_max;
    /**
     * 邀请得币
     */
    private int invite_coins;
    /**
     * 被邀请得币
     */
    private int invited_coins;
    /**
     * 充值币数量 上限
     */
    private long recharge_max;
    /**
     * 应用商店扣除比例
     */
    private double app_store_rate;
    /**
     * 年化率
     */
    private double annual_rate;
    /**
     * 阅读币，每日上限
     */
    private long read_coins_max;
    /**
     * 兑换比例
     */
    private int exchange_rate;

    public int getSignin_coins() {
        return signin_coins;
    }

    public void setSignin_coins(int signin_coins) {
        this.signin_coins = signin_coins;
    }

    public int getShare_coins_max() {
        return share_coins_max;
    }

    public void setShare_coins_max(int share_coins_max) {
        this.share_coins_max = share_coins_max;
    }

    public int getEncash_rate() {
        return encash_rate;
    }

    public void setEncash_rate(int encash_rate) {
        this.encash_rate = encash_rate;
    }

    /**
     * An int, so this exchange rate can only hold whole numbers, unlike the double annual and
     * store rates.
     */
    public int getExchange_rate() {
        return exchange_rate;
    }

    public void setExchange_rate(int exchange_rate) {
        this.exchange_rate = exchange_rate;
    }

    /**
     * Returned exactly as stored; this class does not fix whether the value is a fraction or a
     * percentage.
     */
    public double getAnnual_rate() {
        return annual_rate;
    }

    public void setAnnual_rate(double annual_rate) {
        this.annual_rate = annual_rate;
    }

    public long getRead_coins_max() {
        return read_coins_max;
    }

    public void setRead_coins_max(long read_coins_max) {
        this.read_coins_max = read_coins_max;
    }

    public int getSignin_coins_max() {
        return signin_coins_max;
    }

    public void setSignin_coins_max(int signin_coins_max) {
        this.signin_coins_max = signin_coins_max;
    }

    public double getApp_store_rate() {
        return app_store_rate;
    }

    public void setApp_store_rate(double app_store_rate) {
        this.app_store_rate = app_store_rate;
    }

    /**
     * A long like the other amount caps, so values beyond the int range fit.
     */
    public long getRecharge_max() {
        return recharge_max;
    }

    public void setRecharge_max(long recharge_max) {
        this.recharge_max = recharge_max;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getEncash_min() {
        return encash_min;
    }

    public void setEncash_min(long encash_min) {
        this.encash_min = encash_min;
    }

    public long getInterest_start_coin() {
        return interest_start_coin;
    }

    public void setInterest_start_coin(long interest_start_coin) {
        this.interest_start_coin = interest_start_coin;
    }

    public int getShare_coins() {
        return share_coins;
    }

    public void setShare_coins(int share_coins) {
        this.share_coins = share_coins;
    }

    public int getInvite_coins() {
        return invite_coins;
    }

    public void setInvite_coins(int invite_coins) {
        this.invite_coins = invite_coins;
    }

    public int getInvited_coins() {
        return invited_coins;
    }

    public void setInvited_coins(int invited_coins) {
        this.invited_coins = invited_coins;
    }
}

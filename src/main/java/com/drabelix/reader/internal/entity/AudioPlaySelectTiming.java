/*
 * Holds an expire time, a selected time and an on/off switch for audio play, with no logic tying
 * the three together.
 */
package com.drabelix.reader.internal.entity;

public class AudioPlaySelectTiming {
	//到期时间
   private long expireTime;
	//选择的时间
   private int   selectTime;
   /**
    * Defaults to false until set.
    */
   private boolean switchState;
   
public long getExpireTime() {
	return expireTime;
}
public void setExpireTime(long expireTime) {
	this.expireTime = expireTime;
}
public int getSelectTime() {
	return selectTime;
}
public void setSelectTime(int selectTime) {
	this.selectTime = selectTime;
}
public boolean isSwitchState() {
	return switchState;
}
public void setSwitchState(boolean switchState) {
	this.switchState = switchState;
}
   
}

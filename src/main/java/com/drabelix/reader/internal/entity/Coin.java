/*
 * Book coin balance for one user: recharged, given and spent counts, with the balance derived
 * rather than stored.
 */
package com.drabelix.reader.internal.entity;

public class Coin {
	//主键唯一表示
  private String id;
	//用户ID
  private int  userId;
  //充值的书币
  private int  rechargeCoins;
  //赠送的书币
  private int  giveCoins;
  //消费的书币
  private int  costCoins;
public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public int getUserId() {
	return userId;
}
public void setUserId(int userId) {
	this.userId = userId;
}
public int getRechargeCoins() {
	return rechargeCoins;
}
public void setRechargeCoins(int rechargeCoins) {
	this.rechargeCoins = rechargeCoins;
}
public int getGiveCoins() {
	return giveCoins;
}
public void setGiveCoins(int giveCoins) {
	this.giveCoins = giveCoins;
}
public int getCostCoins() {
	return costCoins;
}
public void setCostCoins(int costCoins) {
	this.costCoins = costCoins;
}
/**
 * Adds recharged and given coins and subtracts spent ones, so 100 + 20 - 30 gives 90; the result
 * goes negative when spending exceeds the other two.
 */
public int getMyCoins(){
	return rechargeCoins+giveCoins-costCoins;
}
}

package com.quavatra.starts.model;

/**
 * Tomorrow's horoscope. Scores (all, health, love, money, work) are 0 to 100 as text.
 */
public class TomorrowStars {
	public String all;
	public String color;
	public String health;
	public String love;
	public String loveSummary;
	public String money;
	public String moneySummary;
	public String summary;
	public String QFriend;
	public String work;
	public int number;
}

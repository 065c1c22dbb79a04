package com.quavatra.starts.model;

/**
 * This month's horoscope texts.
 */
public class MonthStars {
	public String all;
	public String health;
	public String love;
	public String money;
	public String work;
}

package com.quavatra.starts.model;

/**
 * Next week's horoscope, read with fastjson from the reply {"resultcode":"200", "name", "date",
 * "health", "love", "money", "work"}.
 */
public class NextWeekStars {
	public String resultcode;
	public String name;
	public String date;
	public String health;
	public String love;
	public String money;
	public String work;
}
